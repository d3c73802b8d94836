/*
 * Lists the profile's service usages grouped by rank. onCreateView updates the host activity's
 * toolbar and tabs, sets up a vertical RecyclerView and calls loadAddons. loadAddons turns usages
 * into Bills with formatted MB or GB text, wraps each rank's Bills in a BillSummary and hands the
 * groups to SocialGroupAdapter. onResume and onStop toggle the host activity's header layouts so
 * the social media header is shown while this screen is resumed.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;

import adapters.SocialGroupAdapter;

import app.model.Bill;
import app.model.BillSummary;
import app.model.ServiceUsage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mv.com.dhiraagu.youth.R;

public class SocialMediaFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnScrollChangedListener, SocialGroupAdapter.SocialGroupClickListener {

    /**
     * Application object set in onCreateView; loadAddons reads the profile's usage list from it.
     */
    private App app;

    HashMap<String, List<Bill>> itemsByGroup = new HashMap<>();

    // RecyclerView instance that displays the social media addons data in a list
    private RecyclerView recyclerView;

    // Class for managing layouts in RecyclerView
    private LinearLayoutManager layoutManager;

    // Adapter class for initializing the list data
    private SocialGroupAdapter adapter;

    /**
     * Host activity cast in onCreateView; the header toggling in onResume and onStop depends on it
     * being set first.
     */
    private MainActivity mainActivity;

    /**
     * One-decimal pattern for gigabyte figures, so 2560 MB divided by 1024 prints as 2.5.
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.0");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        // Both casts need the host to be MainActivity running an App application; any other host
        // throws ClassCastException here.
        app = (App) getActivity().getApplication();

        mainActivity =  (MainActivity) getActivity();
        mainActivity.setToolbarTitle(getString(R.string.social_media_addons));
        mainActivity.searchLayout.setOnClickListener(this);
        mainActivity.clearTabSelection();

        View rootView = inflater.inflate(R.layout.fragment_social, container, false);

        // Initializing the RecyclerView object
        recyclerView = rootView.findViewById(R.id.recyclerViewSocial);

        // Lays out the addon groups as a vertical list
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Builds the grouped addon data from the profile and shows it in the RecyclerView instance
        loadAddons();

        return rootView;
    }

    /**
     * For each usage, a full second pass collects every usage of the same rank into Bills, and the
     * group is kept only if no group with that rank was added yet. Ranks 2, 2, 5 give two groups
     * in first-seen order, the rank-2 one holding two Bills and titled by the first rank-2 usage's
     * details. Any exception, such as a missing profile, is printed and leaves the list without an
     * adapter.
     */
    private void loadAddons(){
        try {
            // Initializing a list to hold the grouped dataset of social media addons
            List<BillSummary> socialListGroups = new ArrayList<>();

            for(ServiceUsage serviceUsage: app.getProfile().usages) {

                BillSummary billSummary = new BillSummary();
                List<Bill> bills = new ArrayList<>();

                int rank = serviceUsage.getRank();
                String details = serviceUsage.getDetails();

                // Declared per outer usage, so numbering restarts at 1 for each group.
                int count = 1;

                // Collects every usage entry with the same rank into this group
                for (ServiceUsage socialData : app.getProfile().usages) {
                    if(rank == socialData.getRank()) {
                        Bill bill = new Bill();
                        bill.setBillNumber(socialData.getName());
                        bill.setDueDate(String.valueOf(socialData.getRemainingPercent()));

                        // Amounts under 1024 are shown whole with the MB string; larger ones are
                        // divided by 1024 and shown with one decimal and the GB string, so 1536
                        // becomes 1.5.
                        if(socialData.getConsumed() < 1024){
                            bill.setType(String.format(getString(R.string.remaining_data_msg), String.valueOf(socialData.getConsumed()), getString(R.string.mb)));
                        }else{

                            float consumed = socialData.getConsumed() / 1024f;

                            bill.setType(String.format(getString(R.string.remaining_data_msg), amountFormat.format(consumed), getString(R.string.gb)));
                        }

                        // Same MB/GB split for the remaining amount, so 3072 becomes 3.0.
                        if(socialData.getRemaining() < 1024){
                            bill.setStatus(String.format(getString(R.string.used_data_msg), String.valueOf(socialData.getRemaining()), getString(R.string.mb)));
                        }else{

                            float remaining = socialData.getRemaining() / 1024f;

                            bill.setStatus(String.format(getString(R.string.used_data_msg), amountFormat.format(remaining), getString(R.string.gb)));
                        }

                        bill.setRawDate(socialData.getLabel());

                        // Entries get a repeating 1, 2, 3 sequence number
                        if(count == 1) {
                            bill.setCount(1);
                            count++;
                        }else if(count == 2) {
                            bill.setCount(2);
                            count++;
                        }else if(count == 3) {
                            bill.setCount(3);
                            // Resetting after 3 means five entries get 1, 2, 3, 1, 2.
                            count = 1;
                        }

                        bills.add(bill);
                    }
                }

                // The rank is stored in the summary's count field, which the duplicate check below
                // compares against.
                billSummary.setCount(rank);
                billSummary.setTitle(details);
                billSummary.setBills(bills);

                boolean exists = false;

                for (BillSummary groupedSocialData : socialListGroups) {
                    if(rank == (groupedSocialData.getCount())) { exists = true; }
                }

                if(!exists) { socialListGroups.add(billSummary); }
            }

            // The adapter receives this fragment as its group-click listener.
            adapter = new SocialGroupAdapter(getActivity(), socialListGroups, this);
            recyclerView.setAdapter(adapter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onGroupClick(SocialGroupAdapter.SocialGroupViewHolder holder) {

    }

    @Override
    public void onScrollChanged() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // While this screen is resumed the activity shows its social media header in place of the
        // notification and logo layouts.
        mainActivity.notificationLayout.setVisibility(View.GONE);
        mainActivity.socialMediaLayout.setVisibility(View.VISIBLE);
        mainActivity.logoLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Restores the activity's default header when the fragment stops.
        mainActivity.notificationLayout.setVisibility(View.VISIBLE);
        mainActivity.socialMediaLayout.setVisibility(View.GONE);
        mainActivity.logoLayout.setVisibility(View.VISIBLE);
    }
}
