/*
 * Loads the merchant list from the backend each time the fragment resumes while visible, and shows
 * it in a two-column grid. Each JSON entry is parsed into a PaymentRecord and kept in the full
 * list, and the records that pass the favourites filter also go into the visible list. Toggling
 * the activity's favourites layout flips the filter and rebuilds the visible list from the full
 * list without a new request. showMerchants then either puts the visible list in the grid or shows
 * the error text. Tapping a merchant opens OffersActivity with the record and the screen position
 * of its logo.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.activities.OffersActivity;
import com.norbeto.android.youthapp.activities.SettingsActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import adapters.MerchantAdapter;

import app.callback.ResponseCallback;
import app.contacts.AspectRatioDecoration;
import app.contacts.ModelParser;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.PaymentRecord;

import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantsFragment extends Fragment implements View.OnClickListener, MerchantAdapter.OnMerchantClickListener {

    private RecyclerView recyclerView;
    private TextView errorMessage;
    private CustomProgressView progressView;

    /**
     * Cast from the host in onCreateView; updateFavoriteIcon, onResume and onStop use its views,
     * so they depend on onCreateView having run first.
     */
    private MainActivity activity;
    private MerchantAdapter adapter;

    /**
     * Holds every record from the last successful load. The adapter shows visibleMerchants, the
     * subset kept by the filter. Both stay null until the first successful response.
     */
    private List<PaymentRecord> merchants;
    private List<PaymentRecord> visibleMerchants;
    /**
     * Starts off, so the first load shows every record; the value persists across reloads for as
     * long as this instance lives.
     */
    private boolean favoritesOnly = false;

    /**
     * The callback sends the response to onMerchantsResponse, which hides the progress view that
     * is shown just before the request runs. An exception thrown while building or executing the
     * request is reported in a snackbar.
     */
    private void loadMerchants() {
        try {

            String url = "https://backend.example/api/merchants";
            HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.GET);
            ApiCall api = new ApiCall(getActivity(), request, new ResponseCallback(){
                @Override
                public void onResponse(HttpResponse response) {
                    onMerchantsResponse(response);
                }
            });

            progressView.show();
            api.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), ex);
        }
    }

    /**
     * Handles three outcomes: an HTTP failure, a body whose success flag is false, and a list to
     * show. The progress view is hidden after all three, since the hide call comes after the whole
     * if/else.
     */
    private void onMerchantsResponse(HttpResponse httpResponse) {
        if (httpResponse.isSuccessful()) {
            try {
                JSONObject obj = new JSONObject(httpResponse.getMessage());
                // If the key is missing or not a boolean, getBoolean throws; the catch below then
                // reports it in a snackbar.
                boolean success = obj.getBoolean("success");
                if (success) {
                    JSONArray merchantsJson = obj.getJSONArray("data");
                    int size = merchantsJson.length();
                    // Each load replaces both lists, so records from an earlier load are dropped
                    // rather than merged.
                    merchants = new ArrayList<>();
                    visibleMerchants = new ArrayList<>();
                    for (int i = 0; i < size; i ++) {
                        JSONObject merchantJson = merchantsJson.getJSONObject(i);
                        PaymentRecord record = ModelParser.parseMerchant(merchantJson);
                        merchants.add(record);
                        // After a load the visible list keeps the favourites filter the icon shows.
                        if (!favoritesOnly || record.isPaid()) {
                            visibleMerchants.add(record);
                        }
                    }
                    showMerchants();
                } else {
                    // The records from any earlier load remain in the fields; only the display
                    // switches to the error text.
                    recyclerView.setVisibility(View.GONE);
                    errorMessage.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), ex);
            }
        } else {
            // On an HTTP error the fields and the current display are left unchanged.
            SnackbarHelper.getInstance().showError(getActivity(), httpResponse);
        }
        progressView.hide();
    }

    // Switches the filter and rebuilds the visible list from all loaded merchants
    private void toggleFavorites() {
        try {
            // Example: five loaded records, two of them paid. Turning the filter on leaves two
            // visible records, and turning it off again restores all five.
            visibleMerchants = new ArrayList<>();
            // The flag flips before filtering, so the loop applies the new state. When it is off,
            // every record passes. Before the first load there is nothing to filter; that load then
            // filters by the flag.
            favoritesOnly = !favoritesOnly;
            if (merchants != null) {
                for (PaymentRecord record : merchants) {
                    if (!favoritesOnly || record.isPaid()) {
                        visibleMerchants.add(record);
                    }
                }
            }
            updateFavoriteIcon();
            showMerchants();
        } catch (Exception ex) {
        }
    }

    private void updateFavoriteIcon() {
        if (favoritesOnly) {
            activity.favIcon.setImageResource(R.drawable.favorite_selected);
        } else {
            activity.favIcon.setImageResource(R.drawable.favorite_normal);
        }
    }

    /**
     * A new adapter is built on every call rather than the old one being updated. A null or empty
     * visible list shows the error text instead; this covers a favourites toggle before the first
     * load and a filter that keeps no record.
     */
    private void showMerchants() {
        if (visibleMerchants != null && visibleMerchants.size() > 0) {
            adapter = new MerchantAdapter(getActivity(), visibleMerchants, this);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            errorMessage.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMerchantClick(MerchantAdapter.MerchantViewHolder holder) {
        PaymentRecord plan = adapter.getMerchant(holder.getAdapterPosition());
        // Filled with the logo's x then y position on screen, sent below as the logo.left and
        // logo.top extras.
        int[] location = new int[2];
        holder.logoImage.getLocationOnScreen(location);

        Intent intent = new Intent(getActivity(), OffersActivity.class);
        intent.putExtra("logo.left", location[0]);
        intent.putExtra("logo.top", location[1]);
        // The record travels in the Intent, so PaymentRecord must be a type that putExtra accepts,
        // such as Parcelable or Serializable.
        intent.putExtra("merchant", plan);
        startActivity(intent);
        // Zero for both resources turns off the default window transition for this start.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutSettings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }

        // In this class only the activity's favLayout is given this listener, in onCreateView.
        if (v.getId() == R.id.layoutFav) {
            toggleFavorites();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.offers));
        activity.selectOffersTab();
        View view = inflater.inflate(R.layout.fragment_merchants, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        errorMessage = view.findViewById(R.id.textViewErrorMsg);
        progressView = view.findViewById(R.id.customProgressView);
        // Two columns, with AspectRatioDecoration added to the grid's items.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new AspectRatioDecoration());

        activity.favLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resumed fragment may not be the visible one, so the work below runs only when the
        // visibility hint is set. setUserVisibleHint calls back into this method when the fragment
        // becomes visible while it is already resumed.
        if (!getUserVisibleHint()) {
            return;
        }

        activity.favLayout.setVisibility(View.VISIBLE);
        // Each visible resume refetches the whole list; the favourites filter is then applied
        // during parsing.
        loadMerchants();

        ((App) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The favourites control belongs to the activity, so it is hidden whenever this fragment
        // stops.
        activity.favLayout.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

}
