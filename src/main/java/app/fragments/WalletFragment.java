/*
 * Shows the wallet balance above a tab pager of five pages: package builder, take back, add-ons,
 * top up and transfers. The pager is built only once rates are on the App: onActivityCreated
 * builds it at once when the mb, minute and sms rates are set, otherwise fetchRates loads them and
 * handleRatesResponse calls setupPager. fetchUser reloads the wallet, guarded by the loading flag,
 * and handleUserResponse stores it and redraws the balance. onPageSelected drives the host
 * activity's bottom sheet from the builder and take-back selections, and tab touches are swallowed
 * while that sheet is not closed.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.activities.MainActivity.SheetState;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.norbeto.android.youthapp.custom.views.NonSwipeableViewPager;
import com.google.android.material.tabs.TabLayout;

import app.addons.AddOnsFragment;
import app.addons.PackageBuilderFragment;
import app.addons.TakebackFragment;
import app.addons.TopUpFragment;
import app.addons.TransferFragment;
import app.callback.ResponseCallback;
import app.callback2.OnDismissListener;
import app.contacts.ModelParser;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpRequest.HttpMethod;
import app.http.HttpResponse;
import app.model.ChargeSummary;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

public class WalletFragment extends Fragment implements ViewPager.OnPageChangeListener, OnDismissListener, View.OnClickListener {

    private App app;
    private MainActivity mainActivity;

    /**
     * Wrapper around the tabs and pager, made visible by setupPager once the pages exist.
     */
    private RelativeLayout contentLayout;

    private CustomProgressView progressView;

    private TextView balanceText;
    public NonSwipeableViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private ImageView leftButton, rightButton;

    /**
     * Pages in tab order; setupPager fills it only while empty, and its indexes must match the
     * titles in TabPagerAdapter.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Two-decimal balance pattern, so a balance of 12.5 shows as 12.50.
     */
    private DecimalFormat balanceFormat = new DecimalFormat("0.00");

    /**
     * Page to open once the pager is built; -1 means none, and setupPager applies it without
     * clearing it.
     */
    private int pendingPage = -1;

    // The fragment should not be fetching user profile data if the current Wallet instance is already doing so
    private boolean loading = false;

    // Resets the state of the currently displayed builder or takeback fragment
    private void stopCurrentFragment(){
        try {
            // Uses the pager's current position as an index into fragments; before setupPager
            // fills the list this throws and the catch absorbs it.
            Fragment fragment = fragments.get(viewPager.getCurrentItem());

            if (fragment instanceof PackageBuilderFragment) {
                PackageBuilderFragment builderFragment = ((PackageBuilderFragment) fragment);
                builderFragment.resetSelection();

            } else if (fragment instanceof TakebackFragment) {
                TakebackFragment takebackFragment = ((TakebackFragment) fragment);
                takebackFragment.resetSliders();
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * keepStateIntact false is the first load: it shows the progress view and the response builds
     * the pager. True, as from onResume, refreshes the stored rates silently and leaves the pager
     * alone.
     */
    private void fetchRates(final boolean keepStateIntact) {
        try {

            HttpRequest http = new HttpRequest("https://backend.example/api/rates", HttpMethod.GET);

            ResponseCallback callBack = new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleRatesResponse(response, keepStateIntact);
                }
            };

            ApiCall apiCall = new ApiCall(getActivity(), http, callBack);

            if(!keepStateIntact) { progressView.show(); }
            apiCall.execute();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    private void handleUserResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.getMessage());
                // Stores the parsed wallet on the App; on a parse failure setWallet is never
                // reached and the error is printed.
                app.setWallet(ModelParser.parseUser(json));
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        // Runs on failure too, so the balance shown is whatever wallet the App holds, and clearing
        // loading lets the next fetchUser send a request.
        updateBalance();
        loading = false;
    }

    private void handleRatesResponse(HttpResponse response, boolean keepStateIntact) {
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.getMessage());

                // Keys are read in order and getDouble/getInt throw on a missing or non-numeric
                // value, so rates read before the failing key stay stored and setupPager is
                // skipped.
                app.mbRate = json.getDouble("mb");
                app.smsRate = json.getDouble("sms");
                app.minuteRate = json.getDouble("min");
                app.mvrRate = json.getInt("mvr");

                // Only the initial load sets up the pager
                if (!keepStateIntact) { setupPager(); }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Serves the shared fragments list, so count and pages follow it; titles are fixed by position
     * and any position past 4 gets an empty title.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public int getCount() { return fragments.size(); }

        @Override
        public Fragment getItem(int position) { return fragments.get(position); }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: { return "Build"; }
                case 1: { return "Take back"; }
                case 2: { return "Add-ons"; }
                case 3: { return "Top up"; }
                case 4: { return "Transfers"; }
            }
            return "";
        }
    }

    private void setupPager() {
        progressView.hide();

        // Filled only while empty, so repeated calls reuse the same page instances.
        if (fragments.size() == 0) {
            fragments.add(PackageBuilderFragment.newInstance());
            fragments.add(TakebackFragment.newInstance());
            fragments.add(AddOnsFragment.newInstance());
            fragments.add(TopUpFragment.newInstance());
            fragments.add(TransferFragment.newInstance());
        }

        // Uses the child fragment manager, so the pages belong to this fragment rather than the
        // activity.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // The tab_text custom view lets setText fill its android.R.id.text1 view, which
                // tabListener later toggles.
                tab.setCustomView(R.layout.tab_text);
                tab.setText(pagerAdapter.getPageTitle(i));
            }
        }

        tabLayout.addOnTabSelectedListener(tabListener);

        viewPager.setOffscreenPageLimit(0);

        viewPager.addOnPageChangeListener(this);

        contentLayout.setVisibility(View.VISIBLE);

        try {
            // The first child of TabLayout holds one view per tab; each gets touchListener so taps
            // can be blocked while the sheet is open. A failed cast or missing strip is printed
            // and the tabs stay unblocked.
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener(touchListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Applied last, after the adapter is set, so the requested index refers to a real
            // page.
            if (pendingPage > -1)
                viewPager.setCurrentItem(pendingPage);
        } catch (Exception ex) {
        }
    }

    /**
     * Formats the App wallet's balance into the balance text; any failure, such as no wallet yet,
     * is printed and leaves the text unchanged.
     */
    public synchronized void updateBalance() {
        try {
            balanceText.setText(balanceFormat.format(app.getWallet().getBalance()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes effect only at the next setupPager call; once the pager exists this alone does not
     * move it.
     */
    public void setPendingPage(int pendingPage) { this.pendingPage = pendingPage; }

    public void fetchUser() {
        // Drops calls while a request is in flight; handleUserResponse clears the flag.
        if (loading)
            return;

        loading= true;

        try {
            HttpRequest http = new HttpRequest("https://backend.example/api/user", HttpMethod.GET);

            ResponseCallback callBack = new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUserResponse(response);
                }
            };

            ApiCall apiCall = new ApiCall(getActivity(), http, callBack);
            apiCall.execute();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Only a transfer page is refreshed; other pages and a pager not yet built are left as they
     * are, and errors are ignored.
     */
    public void refreshCurrentPage() {
        try {
            if (pagerAdapter != null) {
                Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
                if (fragment instanceof TransferFragment) {
                    TransferFragment transfer = (TransferFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                    transfer.refreshTransfers();
                }
            }
        } catch (Exception ex) { }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A rate of -1 or below counts as not loaded; the mvr rate is not part of this check.
        if (app.mbRate > -1 && app.minuteRate > -1 && app.smsRate > -1) {
            setupPager();
        } else {
            fetchRates(false);
        }
    }

    @Override
    public void onClick(View view) {
        int tabIndex;

        if(view == leftButton){

            // Selecting a tab moves the pager through setupWithViewPager; on the first tab nothing
            // changes.
            tabIndex = viewPager.getCurrentItem();

            if(tabIndex > 0){
                rightButton.setVisibility(View.VISIBLE);

                //Select the previous tab
                tabLayout.getTabAt(tabIndex - 1).select();
            }

        }else if(view == rightButton){

            tabIndex = viewPager.getCurrentItem();

            // On the last tab (index 4 of 5) the next-tab step is skipped, so only the left button
            // is shown.
            if (viewPager.getAdapter().getCount() > tabIndex) {
                leftButton.setVisibility(View.VISIBLE);

                // Select the next tab
                if((tabIndex + 1) != viewPager.getAdapter().getCount()){
                    tabLayout.getTabAt(tabIndex + 1).select();
                }

                if((tabIndex + 2) == viewPager.getAdapter().getCount()){

                }

            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only views are bound here; the pager is built later in onActivityCreated.
        app = (App) getActivity().getApplication();

        mainActivity = (MainActivity) getActivity();
        mainActivity.setToolbarTitle(getString(R.string.treasure_box) );
        mainActivity.resetTabs();

        View rootView = inflater.inflate(R.layout.fragment_wallet, container, false);

        contentLayout = rootView.findViewById(R.id.layoutContent);

        progressView = rootView.findViewById(R.id.customProgress);

        balanceText = rootView.findViewById(R.id.textViewAvailableAmount);

        tabLayout = rootView.findViewById(R.id.tabLayout);
        viewPager = rootView.findViewById(R.id.viewPager);
        leftButton = rootView.findViewById(R.id.imageViewDataLeft);
        rightButton = rootView.findViewById(R.id.imageViewDataRight);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * Consumes tab touches while the activity's sheet is not CLOSED. The timestamp is updated on
     * every blocked event, so a toast shows only after a gap of more than 150 ms: a down after a
     * long pause gives a toast, and a move 60 ms later does not.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private long lastToastTimestamp = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mainActivity.state != SheetState.CLOSED) {
                if ((System.currentTimeMillis() - lastToastTimestamp) > 150) {
                    Toast.makeText(getActivity(), R.string.tab_lock_msg, Toast.LENGTH_SHORT).show();
                }
                lastToastTimestamp = System.currentTimeMillis();
                return true;
            }
            return false;
        }
    };

    /**
     * Toggles the selected state of each tab's text view; it needs the custom view set in
     * setupPager.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            View view = tab.getCustomView();
            TextView text = view.findViewById(android.R.id.text1);
            text.setSelected(true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            View view = tab.getCustomView();
            TextView text = view.findViewById(android.R.id.text1);
            text.setSelected(false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Builder and take-back pages with a pending selection show a transaction summary: if the
     * sheet is closed it is peeked and the amount is the page's total, otherwise amount stays -1.
     * Without a selection, and on any other page, the sheet collapses. Every path ends with
     * fetchUser.
     */
    @Override
    public void onPageSelected(int position) {
        boolean isTransfer = true;
        double amount = -1D;
        ChargeSummary summary;

        if (fragments.get(position) instanceof PackageBuilderFragment) {
            PackageBuilderFragment fragment = (PackageBuilderFragment) fragments.get(position);

            if (!fragment.hasSelection()) {
                mainActivity.collapseToClosed();
                fetchUser();
                return;
            } else {
                isTransfer = true;

                if (mainActivity.state == SheetState.CLOSED) {
                    mainActivity.peekDetails();

                    amount = fragment.getTotalCost();
                }
            }

            summary = fragment.getSelection();
            mainActivity.showTransactionSummary(isTransfer, amount, summary);
            fetchUser();
            return;
        }

        if (fragments.get(position) instanceof TakebackFragment) {
            TakebackFragment fragment = (TakebackFragment) fragments.get(position);

            if (!fragment.hasPendingAmounts()) {
                mainActivity.collapseToClosed();
                fetchUser();
                return;
            } else {
                // Take-back summaries are marked as not a transfer, unlike the builder's.
                isTransfer = false;

                if (mainActivity.state == SheetState.CLOSED) {
                    mainActivity.peekDetails();

                    amount = fragment.getLastTotal();
                }
            }

            summary = fragment.getPendingAmounts();
            mainActivity.showTransactionSummary(isTransfer, amount, summary);
            fetchUser();
            return;
        }

        mainActivity.collapseToClosed();

        fetchUser();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the refresh while hidden inside a parent pager; setUserVisibleHint reruns it when
        // shown.
        if (!getUserVisibleHint())
            return;

        fetchUser();

        // True keeps the current pager and only refreshes the stored rates.
        fetchRates(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered with App only between onStart and onStop.
        app.setBalanceListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        app.setBalanceListener(null);

        // Leaving the screen resets any builder selection or take-back sliders on the current
        // page.
        stopCurrentFragment();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Calls onResume directly so a page that becomes visible while already resumed still
        // refreshes.
        if (isVisibleToUser && isResumed()) { onResume(); }
    }

    /**
     * After a dismissal the wallet is reloaded and a visible transfer list refreshed.
     */
    @Override
    public void onDismiss() {
        fetchUser();

        refreshCurrentPage();
    }
}
