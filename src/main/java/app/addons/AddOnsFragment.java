/*
 * Shows purchasable data add-ons in a two-column grid and lets the user buy one. Creating the view
 * starts a chain: checkPromo requests a promo message, and handlePromoResponse stores it and then
 * calls fetchAddons. handleAddonsResponse flattens the returned bundle groups into AccountInfo
 * items stamped with that message, then sets a new adapter. Clicking an item opens a confirmation
 * dialog, and confirming posts that item's category and system name; handlePurchaseResponse
 * reports the outcome in a snackbar.
 */
package app.addons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import app.http.ApiCall;
import app.callback.ResponseCallback;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.dialog.SocialMediaDialogFragment;
import app.model.AccountInfo;
import app.contacts.SnackbarHelper;
import adapters.AddonAdapter;

import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnsFragment extends Fragment implements AddonAdapter.AddonClickListener {

    private RecyclerView recyclerView;
    /**
     * Replaced with a new instance on every successful add-on response; purchaseAddon reads items
     * from whichever instance is current.
     */
    private AddonAdapter adapter;
    private CustomProgressView progressView;
    private App app;
    /**
     * Host activity cast in onCreateView; its support fragment manager shows the confirmation
     * dialog.
     */
    private MainActivity activity;
    /**
     * Written only by handlePromoResponse and copied into every item's title when the list is
     * parsed.
     */
    private String promoMessage = "";



    /**
     * The progress view shown here is hidden by handleAddonsResponse. Exceptions while building
     * the request are printed and nothing is sent.
     */
    private void fetchAddons() {
        try {
            HttpRequest request = new HttpRequest("https://backend.example/api/user/addons?type=data", HttpRequest.HttpMethod.GET);
            ApiCall apiCall = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleAddonsResponse(response);
                }
            });
            progressView.show();
            apiCall.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Unlike the other requests, this one shows no progress; its handler always continues with
     * fetchAddons.
     */
    private void checkPromo() {
        try {
            HttpRequest request = new HttpRequest("https://backend.example/api/checkpromo", HttpRequest.HttpMethod.GET);
            ApiCall apiCall = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handlePromoResponse(response);
                }
            });
            apiCall.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The item's quota holds its categoryType and its description holds its bundleSystemName, as
     * set in handleAddonsResponse. index is an adapter position.
     */
    private void purchaseAddon(int index) {
        try {
            HttpRequest request = new HttpRequest("https://backend.example/api/user/addons/purchase", HttpRequest.HttpMethod.POST);
            JSONObject json = new JSONObject();
            json.put("type", "data");
            json.put("category_type", adapter.getItem(index).getQuota());
            json.put("bundle_system_name", adapter.getItem(index).getDescription());

            request.setJsonBody(json);
            ApiCall apiCall = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handlePurchaseResponse(response);
                }
            });
            progressView.show();
            apiCall.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    public AddOnsFragment() {
        // empty constructor
    }

    public static AddOnsFragment newInstance() {
        AddOnsFragment fragment = new AddOnsFragment();
        Bundle args = new Bundle();
        // Attaches an empty arguments Bundle, so getArguments returns a non-null bundle with no
        // keys.
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * On success, merges every category in data.bundleGroup into one list, with each inner bundle
     * becoming an AccountInfo that carries its category's name and type. For example, categories
     * holding two and one bundles give three items. A missing key or wrong type stops parsing and
     * leaves the previous adapter in place. On failure the body's error field is shown, or a
     * generic error when that cannot be read. The progress view is hidden in every case.
     */
    private void handleAddonsResponse(HttpResponse response) {
        if (response.isSuccessful()) {

            try {
                JSONObject jsonResponse = new JSONObject(response.getMessage());
                JSONObject dataObj = jsonResponse.getJSONObject("data");
                JSONArray bundles = dataObj.getJSONArray("bundleGroup");

                List<AccountInfo> accountInfoList = new ArrayList<>();

                // Declared outside both loops, so the style keeps cycling across category
                // boundaries: five items get 1, 2, 3, 1, 2.
                int styleIndex = 1;

                for (int i = 0; i < bundles.length(); i++) {
                    JSONObject item = bundles.getJSONObject(i);

                    String categoryName = item.getString("categoryName");
                    int categoryType = item.getInt("categoryType");

                    // extract the list of internal bundles.
                    JSONArray bundlesArray = item.getJSONArray("bundles");

                    for (int b = 0; b < bundlesArray.length(); b++) {
                        JSONObject innerBundle = bundlesArray.getJSONObject(b);

                        AccountInfo accountInfo = new AccountInfo();
                        // AccountInfo fields hold bundle values under other names; purchaseAddon
                        // depends on quota holding categoryType and description holding
                        // bundleSystemName.
                        accountInfo.setRank(innerBundle.getInt("bundleId"));
                        accountInfo.setBalance(innerBundle.getDouble("purchasePrice"));
                        accountInfo.setExpiryDate(innerBundle.getString("grantAmount"));
                        accountInfo.setUsage(innerBundle.getInt("expiresIn"));
                        accountInfo.setAccountNumber(innerBundle.getString("bundleName"));
                        accountInfo.setLimit(innerBundle.getInt("bundleType"));
                        accountInfo.setActive(innerBundle.getBoolean("fundAvailable"));
                        accountInfo.setDescription(innerBundle.getString("bundleSystemName"));
                        accountInfo.setPlanName(categoryName);
                        accountInfo.setQuota(categoryType);
                        // Takes promoMessage as it is at parse time: the add-ons are fetched once
                        // the promo response was handled.
                        accountInfo.setTitle(promoMessage);

                        // cycle the item style through 1, 2, 3
                        if (styleIndex == 1) {
                            accountInfo.setDaysLeft(1);
                            styleIndex++;
                        } else if (styleIndex == 2) {
                            accountInfo.setDaysLeft(2);
                            styleIndex++;
                        } else if (styleIndex == 3) {
                            accountInfo.setDaysLeft(3);
                            styleIndex = 1;
                        }

                        accountInfoList.add(accountInfo);
                    }

                }

                // A new adapter is set rather than updating the old one, with this fragment as the
                // click listener.
                adapter = new AddonAdapter(app, getActivity(), accountInfoList, this);
                recyclerView.setAdapter(adapter);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {

            try {
                JSONObject jsonResponse = new JSONObject(response.getMessage());
                String message = jsonResponse.getString("error");
                SnackbarHelper.getInstance().showMessage(getActivity(), message);
            } catch (Exception ex) {
                ex.printStackTrace();
                SnackbarHelper.getInstance().showError(getActivity(), response);
            }
        }

        progressView.hide();
    }

    /**
     * promoMessage changes only when success is true and data has a message key; otherwise it
     * keeps its previous value. All exceptions are caught, so fetchAddons runs after every promo
     * response, failed or not.
     */
    private void handlePromoResponse(HttpResponse response) {
        if (response.isSuccessful()) {

            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("message")) {
                        promoMessage = data.getString("message");
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {

            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                String error = jsonObject.getString("error");
                SnackbarHelper.getInstance().showMessage(getActivity(), error);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        fetchAddons();
    }

    private void handlePurchaseResponse(HttpResponse response) {
        // Checks the status code directly; any code other than 200 shows the failure message, and
        // the body is never read.
        if (response.getCode() == 200) {
            SnackbarHelper.getInstance().showMessage(getActivity(), "Now you are all set for your Data needs. Keep track of your usage from the Home Tab.");
        } else {
            SnackbarHelper.getInstance().showMessage(getActivity(), "Addon purchase unsuccessful. Please contact our support for more information");
        }
        progressView.hide();
    }

    @Override
    public void onItemClick(AddonAdapter.AddonViewHolder holder) {

        // Taken at click time and captured by the confirm callback, so the purchase uses the
        // clicked position.
        final int position = holder.getAdapterPosition();

        // Init Dialog
        final SocialMediaDialogFragment dialogFragment = new SocialMediaDialogFragment();
        // Dialog texts are copied from the holder's views, so they match what the cell displays.
        dialogFragment.setActivated("Valid for " + holder.date.getText());
        dialogFragment.setData(String.valueOf(holder.data.getText()));
        dialogFragment.setCurrency(String.valueOf(holder.price.getText()));
        dialogFragment.setTitle(String.valueOf(holder.title.getText()));
        dialogFragment.setListener(new SocialMediaDialogFragment.ConfirmationListener() {
            @Override
            public void onConfirm() {
                purchaseAddon(position);
            }

            @Override
            public void onDecline() {

            }
        });
        dialogFragment.show(activity.getSupportFragmentManager(), "ConfirmationDialogFragment");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activity = ((MainActivity) getActivity());
        View view = inflater.inflate(R.layout.fragment_add_ons, container, false);
        // Kept for building the adapter in handleAddonsResponse.
        app = (App) getActivity().getApplication();

        recyclerView = view.findViewById(R.id.recyclerView);
        progressView = view.findViewById(R.id.customProgress);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // Both requests run on every view creation, the add-ons after the promo. Only fetchAddons
        // shows the progress view.
        checkPromo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips analytics while hidden; setUserVisibleHint calls back here when the fragment
        // becomes visible while resumed, so the screen is logged once it is actually shown.
        if (!getUserVisibleHint()) {
            return;
        }

        App appContext = (App) getActivity().getApplication();
        // Both the screen name and the class override are the fragment's simple class name.
        appContext.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }
}
