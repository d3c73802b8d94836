/*
 * Fetches the list of users referred by the current user once per view creation and shows them in
 * a vertical list with dividers. Each JSON entry is mapped onto the fields of a Plan, and
 * ReferralAdapter displays the list. An empty list shows the error text instead. The progress view
 * is shown before the request and hidden after any response.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import adapters.ReferralAdapter;

import app.callback.ResponseCallback;
import app.contacts.ListDividerDecoration;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Plan;

import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferralsFragment extends Fragment implements ReferralAdapter.ReferralClickListener {

    private RecyclerView recyclerView;
    private TextView errorMessage;
    private CustomProgressView progressView;

    /**
     * The callback sends the response to onReferralsResponse, which hides the progress view shown
     * below. Errors raised while building or executing the request appear in a snackbar.
     */
    private void loadReferrals()
    {
        try {

            String url = "https://backend.example/api/referrals/users";
            HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.GET);
            ApiCall api = new ApiCall(getActivity(), request, new ResponseCallback(){
                @Override
                public void onResponse(HttpResponse response) {
                    onReferralsResponse(response);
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
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static ReferralsFragment newInstance() {
        Bundle args = new Bundle();
        ReferralsFragment fragment = new ReferralsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void onReferralsResponse(HttpResponse httpResponse)
    {

        if (httpResponse.isSuccessful()) {

            try {

                JSONObject obj = new JSONObject(httpResponse.getMessage());
                // The entries are read from the referrals array; if that key is missing, the whole
                // response goes to the catch.
                JSONArray arr = obj.getJSONArray("referrals");
                int size = arr.length();

                List<Plan> referrals = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject referralJson = arr.getJSONObject(i);
                    // Fields are mapped as follows: id to rank, referral_type to name,
                    // referees.name to code and referees.avatar to description. A single entry
                    // missing any of these keys throws and aborts the whole list, so nothing is
                    // shown.
                    Plan referral = new Plan();
                    referral.setRank(referralJson.getInt("id"));
                    referral.setName(referralJson.getString("referral_type"));
                    referral.setCode(referralJson.getJSONObject("referees").getString("name"));
                    referral.setDescription(referralJson.getJSONObject("referees").getString("avatar"));
                    referrals.add(referral);
                }

                // Success with an empty array shows the error text instead of an empty list.
                if (referrals.size() > 0) {
                    ReferralAdapter adapter = new ReferralAdapter(referrals, this);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    errorMessage.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), ex);
            }

        } else {
            SnackbarHelper.getInstance().showError(getActivity(), httpResponse);
        }

        // Runs after the success, parse error and HTTP error paths alike.
        progressView.hide();
    }

    @Override
    public void onReferralClick(ReferralAdapter.ReferralViewHolder holder) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_referrals, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        errorMessage = view.findViewById(R.id.textViewErrorMsg);
        progressView = view.findViewById(R.id.customProgressView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));

        // Called after the views are found, because the response handler uses them; every new view
        // for this fragment triggers a fresh request.
        loadReferrals();
        return view;
    }

}
