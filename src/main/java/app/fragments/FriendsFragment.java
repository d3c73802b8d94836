/*
 * The Friends tab, which lists contacts held by the app's contact manager. onCreateView wires the
 * views and calls loadContacts(false); the manager then reports back through ContactListener
 * callbacks, which switch between the progress view, the list and the error layout and re-enable
 * pull-to-refresh. Tapping a linked contact opens FriendDialog, which calls back into onSend or
 * onRequest to open the money dialogs, while an invite tap opens InviteDialog and then the SMS
 * app. The activity's toolbar search field is attached while the page is resumed and visible, and
 * it filters the list through onTextChanged.
 */
package app.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import java.util.ArrayList;
import java.util.List;

import adapters.ContactAdapter;
import app.contacts.ContactManager;
import app.contacts.PreferenceStore;
import app.contacts.SnackbarHelper;
import app.dialog.FriendDialog;
import app.dialog.InviteDialog;
import app.dialog.RequestMoneyDialog;
import app.dialog.SendDialogFragment;
import app.dialog.TermsDialogFragment;
import app.model.Section;

import mv.com.dhiraagu.youth.R;

/**
 * The ContactManager listener role only takes effect once loadContacts registers this fragment
 * with the manager.
 */
public class FriendsFragment extends Fragment implements ContactAdapter.ContactClickListener,
        View.OnClickListener, TextWatcher, ContactManager.ContactListener, FriendDialog.FriendListener, InviteDialog.InviteListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView contactsList;
    private MainActivity activity;
    private LinearLayout errorLayout;
    private TextView messageText;
    private TextView retryButton;
    private App app;
    private CustomProgressView progressView;
    /**
     * Null until showContacts runs; the try in onTextChanged absorbs calls made before then.
     */
    private ContactAdapter adapter;

    /**
     * Case-insensitive substring match on each item's subheading, keeping only ITEM rows, so
     * section rows drop out. Example: "an" keeps "Ana" and "Hassan".
     */
    private void filterContacts(String query) {
        List<Section> newList = new ArrayList<>();


        for (int i = 0, n = app.getContactManager().getItems().size(); i < n; i++) {
            Section m = app.getContactManager().getItems().get(i);
            if (m.getType() == Section.ItemType.ITEM)
                if (m.getSubheading().toLowerCase().contains(query.toLowerCase())) {
                    newList.add(m);
                }
        }


        adapter.setItems(newList);
    }

    /**
     * Hides any earlier error and registers this fragment before starting the load, so the
     * manager's callbacks arrive here. force is passed straight on to the manager.
     */
    private void loadContacts(boolean force) {
        try {
            errorLayout.setVisibility(View.GONE);
            app.getContactManager().setListener(this);
            app.getContactManager().loadContacts(force);
        } catch (Exception e) {
            e.printStackTrace();

            // If setting up the load throws, the same unable-to-read error is shown and
            // pull-to-refresh is turned back on.
            progressView.hide();
            errorLayout.setVisibility(View.VISIBLE);
            messageText.setText(R.string.unable_to_read_contacts);
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * Builds a fresh adapter over the manager's current items on each call, then ends both loading
     * indicators and enables pull-to-refresh, which onCreateView turned off.
     */
    private void showContacts() {
        try {
            adapter = new ContactAdapter(app.getContactManager().getItems(), this);
            contactsList.setAdapter(adapter);
            progressView.hide();
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTermsNotAccepted() {
        // Shown when the manager reports that the terms are not accepted; accepting stores the
        // flag and reloads with force, while rejecting shows the terms error.
        TermsDialogFragment fragment = new TermsDialogFragment();
        fragment.setListener(new TermsDialogFragment.TermsListener() {
            @Override
            public void onAccept() {
                new PreferenceStore(getActivity()).setTermsAccepted(true);
                loadContacts(true);
            }

            @Override
            public void onReject() {
                progressView.hide();
                errorLayout.setVisibility(View.VISIBLE);
                messageText.setText(R.string.terms_error);
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
            }
        });

        fragment.show(getChildFragmentManager(), "TermsDialogFragment");
    }

    @Override
    public void onContactClick(ContactAdapter.ContactViewHolder holder) {
        // The holder's adapter position picks the item from the adapter's current, possibly
        // filtered, list.
        Section item = adapter.getItem(holder.getAdapterPosition());

        // Only contacts with a link open FriendDialog; a tap on any other row does nothing here.
        if (item.hasLink()) {
            FriendDialog dialog = new FriendDialog();
            dialog.setFriend(item);
            dialog.setBlurTarget((ViewGroup) activity.findViewById(android.R.id.content));
            dialog.setListener(this);

            dialog.show(getChildFragmentManager(), "FriendDialogFragment");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Left empty; the list is shown from onEmpty instead.
     */
    @Override
    public void onLoaded() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onEmpty() {
        // Shows the list whenever the manager holds items; the no-contacts message appears only
        // when the list is null or empty.
        if (app.getContactManager().getItems() != null && app.getContactManager().getItems().size() > 0) {
            showContacts();
        } else {
            progressView.hide();
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);

            errorLayout.setVisibility(View.VISIBLE);
            messageText.setText(R.string.no_contacts);
        }
    }

    @Override
    public void onInvite(Section item) {
        try {
            String message = getString(R.string.invite_text);

            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The first item word is used as the SMS recipient, and sms_body prefills the invite
            // text.
            sendIntent.setData(Uri.parse("sms:" + item.getFirstItemWord()));
            sendIntent.putExtra("sms_body", message);
            // Failures such as no app handling the SMS intent are caught and printed.
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInviteClick(ContactAdapter.ContactViewHolder holder) {
        // Unlike onContactClick, this opens the invite dialog for any row, without checking for a
        // link.
        Section item = adapter.getItem(holder.getAdapterPosition());

        InviteDialog dialog = new InviteDialog();
        dialog.setFriend(item);
        dialog.setBlurTarget((ViewGroup) activity.findViewById(android.R.id.content));
        dialog.setListener(this);

        dialog.show(getChildFragmentManager(), "InviteDialogFragment");
    }

    /**
     * Request code 56 is matched by the case in onRequestPermissionsResult.
     */
    @Override
    public void onPermissionMissing() {
        // 56 is the request code for the contacts permission
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 56);
    }

    @Override
    public void onLoading() {
        // The progress view stays hidden during a pull-to-refresh, so only one loading indicator
        // shows.
        if (!refreshLayout.isRefreshing())
            progressView.show();
    }

    @Override
    public void onSend(Section item) {
        double balance = app.getWallet().getBalance();

        // The check is strictly greater than 10: a balance of exactly 10.0 gets the low-balance
        // message, while 10.5 opens the dialog.
        if (balance > 10.0) {
            SendDialogFragment dialog = new SendDialogFragment();
            dialog.setBlurTarget((ViewGroup) activity.findViewById(android.R.id.content));
            dialog.setFriend(item);

            dialog.setListener(new SendDialogFragment.SendListener() {
                @Override
                public void onSendFinished(boolean response) {
                    // Only a false result shows an error; on success the dialog closes itself.
                    if (!response)
                        SnackbarHelper.getInstance().showGenericError(getActivity());
                }
            });

            dialog.show(getChildFragmentManager(), "SendDialogFragment");
        } else {
            SnackbarHelper.getInstance().showMessage(getActivity(), getString(R.string.low_rb_msg));

        }
    }

    @Override
    public void onSyncFailed() {
        // Shows the same unable-to-read error as onError and re-enables pull-to-refresh.
        progressView.hide();
        errorLayout.setVisibility(View.VISIBLE);
        messageText.setText(R.string.unable_to_read_contacts);
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // The search layout belongs to the activity's toolbar and is routed here through the
        // listener set in onCreateView.
        if (v.getId() == R.id.layoutSearch) {
            activity.showSearchBar();
        }

        if (v == retryButton) {
            // Retry always forces a reload.
            loadContacts(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        app = (App) getActivity().getApplication();

        activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.friends));
        activity.searchLayout.setOnClickListener(this);
        // Sets up the activity's title and tab for this page before the view is inflated.
        activity.selectFriendsTab();

        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.data, R.color.text, R.color.voice);
        contactsList = view.findViewById(R.id.recyclerView);

        errorLayout = view.findViewById(R.id.layoutError);
        messageText = view.findViewById(R.id.textViewMessage);
        retryButton = view.findViewById(R.id.textViewRetry);
        retryButton.setOnClickListener(this);

        progressView = view.findViewById(R.id.customProgressView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        contactsList.setLayoutManager(layoutManager);
        contactsList.setHasFixedSize(true);
        contactsList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Pull-to-refresh stays off until showContacts or one of the error paths turns it back on.
        refreshLayout.setEnabled(false);
        // The first load is not forced; the force flag is passed to the manager.
        loadContacts(false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the search and hands the toolbar back to the notification layout, and stops
        // filtering while the page is not in front.
        activity.closeSearch();
        activity.notificationLayout.setVisibility(View.VISIBLE);
        activity.searchLayout.setVisibility(View.GONE);
        activity.searchEditText.removeTextChangedListener(this);
    }

    @Override
    public void onRefresh() {
        // The refreshing state is set first so that onLoading skips the separate progress view.
        refreshLayout.setRefreshing(true);
        loadContacts(true);

        //report screen view
        ((App) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Matches the request code used in onPermissionMissing.
            case 56:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Calls the manager directly; the listener registered by the earlier
                    // loadContacts still receives the result.
                    app.getContactManager().loadContacts(false);

                } else {

                    // permission denied
                    progressView.hide();
                    errorLayout.setVisibility(View.VISIBLE);
                    messageText.setText(getString(R.string.contact_permission_denied));
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages that are resumed but not visible do not take over the toolbar search.
        if (!this.getUserVisibleHint())
            return;

        activity.notificationLayout.setVisibility(View.GONE);
        activity.searchLayout.setVisibility(View.VISIBLE);
        // Added here and removed in onPause or when the page is hidden, so only the visible page
        // filters.
        activity.searchEditText.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            if (s.length() == 0) {
                // An empty query puts back the full item list; other text is filtered by
                // filterContacts, and a null adapter just throws into the ignored catch.
                adapter.setItems(app.getContactManager().getItems());
            } else if (s.length() > 0) {
                filterContacts(s.toString());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError() {
        // Hides the spinner, shows the unable-to-read error and re-enables pull-to-refresh.
        progressView.hide();
        errorLayout.setVisibility(View.VISIBLE);
        messageText.setText(R.string.unable_to_read_contacts);
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible while already resumed does not re-run onResume, so it is called here to
        // set up the toolbar search. Hidden while resumed, the page stops filtering, as in onPause.
        if (isVisibleToUser && isResumed())
            onResume();
        else if (isResumed())
            activity.searchEditText.removeTextChangedListener(this);
    }

    @Override
    public void onRequest(Section item) {
        // Opens the request dialog for the chosen contact; only a false result shows a generic
        // error.
        RequestMoneyDialog dialog = new RequestMoneyDialog();
        dialog.setSelectedContact(item);
        dialog.setBlurTarget((ViewGroup) activity.findViewById(android.R.id.content));

        dialog.setListener(new RequestMoneyDialog.RequestResultListener() {
            @Override
            public void onRequestResult(boolean response) {
                if (!response)
                    SnackbarHelper.getInstance().showGenericError(getActivity());
            }
        });

        dialog.show(getChildFragmentManager(), "RequestDialogFragment");
    }
}
