/*
 * Shows the referral leaderboard as a list, with the current user's own entry appended at the end.
 * Loading is chained: onCreateView starts loadMyRank, whose handler parses the user's entry and
 * passes it to loadLeaderboard, whose handler builds the rows and adds that entry last. Each row
 * is a Plan whose rank, code, description and price fields hold the id, name, avatar and referral
 * count. The user's own row also stores its rank in validity and has recurring set to true. The
 * progress view covers both requests and is hidden at the first failure or once the leaderboard
 * has been handled.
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

import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

import adapters.LeaderboardAdapter;
import app.callback.ResponseCallback;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Plan;

/**
 * Passes itself to LeaderboardAdapter as the listener for rank clicks.
 */
public class ReferralLeaderboardFragment extends Fragment implements LeaderboardAdapter.OnRankClickListener {

    private RecyclerView leaderboardView;
    private TextView errorMessageView;
    private CustomProgressView progressView;

    /**
     * Shows no progress view of its own; the one shown in loadMyRank is still visible, and
     * onLeaderboardLoaded hides it.
     */
    private void loadLeaderboard(Plan myRank) {
        try {
            HttpRequest httpRequest = new HttpRequest("https://api.backend.example/api/referrals/leaderboard", HttpRequest.HttpMethod.GET);
            ApiCall apiCall = new ApiCall(getActivity(), httpRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    // The user's row is captured by the callback and passed to the handler
                    // unchanged.
                    onLeaderboardLoaded(httpResponse, myRank);
                }
            });
            apiCall.execute();
        } catch(Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    /**
     * Runs first in the chain; it shows the progress view and, on success, leads to
     * loadLeaderboard.
     */
    private void loadMyRank() {
        try {
            HttpRequest httpRequest = new HttpRequest("https://api.backend.example/api/referrals/leaderboard/myrank", HttpRequest.HttpMethod.GET);
            ApiCall apiCall = new ApiCall(getActivity(), httpRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    onMyRankLoaded(httpResponse);
                }
            });
            progressView.show();
            apiCall.execute();
        } catch(Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    public static ReferralLeaderboardFragment newInstance() {
        Bundle args = new Bundle();
        ReferralLeaderboardFragment fragment = new ReferralLeaderboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ReferralLeaderboardFragment() {
        // Required empty public constructor
    }

    private void onLeaderboardLoaded(HttpResponse httpResponse, Plan myRank) {
        if(httpResponse.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getMessage());
                // Rows are built from the "data" array in the order the server sends them, reading
                // the referrals_count key for each one.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                int length = jsonArray.length();
                List<Plan> rows = new ArrayList<>();
                for(int i = 0; i < length; i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    Plan row = new Plan();
                    row.setRank(entry.getInt("id"));
                    row.setCode(entry.getString("name"));
                    row.setDescription(entry.getString("avatar"));
                    row.setPrice(entry.getInt("referrals_count"));
                    rows.add(row);
                }
                // The user's own row goes after all leaderboard rows.
                rows.add(myRank);
                if (rows.size() > 0) {
                    LeaderboardAdapter adapter = new LeaderboardAdapter(rows, this);
                    leaderboardView.setAdapter(adapter);
                    leaderboardView.setVisibility(View.VISIBLE);
                    errorMessageView.setVisibility(View.GONE);
                } else {
                    leaderboardView.setVisibility(View.GONE);
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            } catch(Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            SnackbarHelper.getInstance().showError(getActivity(), httpResponse);
        }
        // Hidden here whether the leaderboard request succeeds or fails.
        progressView.hide();
    }

    /**
     * Reads the user's entry from the "data" object; this response uses the key referral_count and
     * adds the user's position under "rank".
     */
    private void onMyRankLoaded(HttpResponse httpResponse) {
        if(httpResponse.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getMessage());
                JSONObject data = jsonObject.getJSONObject("data");
                Plan myRank = new Plan();
                myRank.setRank(data.getInt("id"));
                myRank.setCode(data.getString("name"));
                myRank.setDescription(data.getString("avatar"));
                myRank.setPrice(data.getInt("referral_count"));
                // The user's position is stored in validity, alongside the recurring flag set just
                // below.
                myRank.setValidity(data.getInt("rank"));
                myRank.setRecurring(true);
                // The leaderboard is requested only after the user's entry parses. Every failure
                // path in this method hides the progress view itself, because the chain stops
                // here.
                loadLeaderboard(myRank);
            } catch(Exception e) {
                e.printStackTrace();
                progressView.hide();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            progressView.hide();
            SnackbarHelper.getInstance().showError(getActivity(), httpResponse);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_referral_leader_board, container, false);

        leaderboardView = rootView.findViewById(R.id.recyclerView);
        errorMessageView = rootView.findViewById(R.id.textViewErrorMsg);
        progressView = rootView.findViewById(R.id.customProgressView);

        // Rows are laid out as a vertical list.
        leaderboardView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Both requests run again each time the view is created.
        loadMyRank();

        return rootView;
    }
}
