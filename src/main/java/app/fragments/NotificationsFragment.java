/*
 * Shows the user's notifications as a vertical list that is loaded page by page. The first page is
 * requested in onActivityCreated; later pages are requested from the scroll listener once the last
 * item nears the screen. nextPageUrl holds the next page's address, with an empty string meaning
 * there are no more pages, and the adapter ends with a loader row while a next page exists. The
 * loading flag stops a second scroll-triggered request until the response handler clears it.
 * Tapping an offer or image notification that has a link opens that link in another app.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.activities.SettingsActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import adapters.NotificationAdapter;

import app.callback.ResponseCallback;
import app.contacts.ModelParser;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements View.OnClickListener, NotificationAdapter.OnNotificationClickListener {

    private RecyclerView recyclerView;
    private TextView errorMessage;
    private CustomProgressView progressView;
    private LinearLayoutManager layoutManager;

    private MainActivity activity;
    private NotificationAdapter adapter;

    /**
     * Set by the scroll listener after it requests a page, and cleared at the end of the response
     * handler on every path.
     */
    private boolean loading;
    /**
     * Example: with 10 items, a last visible position of 9 gives 10 <= 9 + 1, so the next page is
     * fetched; at position 8 it is not.
     */
    private int visibleThreshold = 1;
    private int totalItemCount, lastVisiblePosition;

    private String nextPageUrl = "";

    private void loadFirstPage() {
        nextPageUrl = "https://backend.example/api/notifications";
        fetchPage(false);
    }

    /**
     * The first page shows the full progress view, while later pages rely on the loader row at the
     * end of the list. When nextPageUrl is empty, no request is sent.
     */
    private void fetchPage(boolean isNext) {
        try {
            if (nextPageUrl.length() > 0) {
                HttpRequest request = new HttpRequest(nextPageUrl, HttpRequest.HttpMethod.GET);
                ApiCall api = new ApiCall(getActivity(), request, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        onNotificationsResponse(response);
                    }
                });
                if (!isNext) {
                    progressView.show();
                }
                api.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onNotificationsResponse(HttpResponse httpResponse) {
        if (httpResponse.isSuccessful()) {
            try {
                JSONObject obj = new JSONObject(httpResponse.getMessage());
                // A body without a data array throws here and is reported by the catch below.
                JSONArray arr = obj.getJSONArray("data");
                int length = arr.length();
                List<Notification> notifications = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    JSONObject item = arr.getJSONObject(i);
                    Notification notification = ModelParser.parseNotification(item);
                    // Entries the parser returns as null are skipped, so a page whose entries all
                    // parse to null is handled like an empty page.
                    if (notification != null) {
                        notifications.add(notification);
                    }
                }
                if (notifications.size() > 0) {
                    // The old loader row is removed before the new items are appended, which keeps
                    // the loader only at the end.
                    adapter.removeLoader();
                    adapter.addNotifications(notifications);

                    // A loader item at the end marks that another page can be fetched
                    if (obj.has("next_page_url") && !obj.isNull("next_page_url")) {
                        // A present but empty URL adds no loader row, and fetchPage then sends
                        // nothing.
                        nextPageUrl = obj.getString("next_page_url");
                        if (nextPageUrl.length() > 0) {
                            adapter.addNotification(new Notification(Notification.NotificationType.LOADER, new Date()));
                        }
                    } else {
                        // A missing or null next_page_url ends the paging.
                        nextPageUrl = "";
                    }
                } else if (adapter.getItemCount() > 0) {
                    // An empty later page ends the paging: its loader row goes and the notifications
                    // already loaded stay.
                    adapter.removeLoader();
                    adapter.notifyDataSetChanged();
                    nextPageUrl = "";
                } else {
                    // An empty first page hides the list.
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
        // Both lines run after every outcome, including errors, so the scroll listener can request
        // again.
        progressView.hide();
        loading = false;
    }

    // Requests the next page once the end of the list comes into view
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Stored in fields and read only inside this callback.
            totalItemCount = layoutManager.getItemCount();
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            if (!loading && totalItemCount <= (lastVisiblePosition + visibleThreshold)) {
                fetchPage(true);
                loading = true;
            }
        }
    };

    @Override
    public void onNotificationClick(RecyclerView.ViewHolder holder) {
        try {
            Notification n = adapter.getNotification(holder.getAdapterPosition());
            if (n.getType() == Notification.NotificationType.OFFER || n.getType() == Notification.NotificationType.IMAGE) {
                // A missing or empty link, or any other notification type, leaves the tap without
                // effect.
                if (n.getLink() != null && n.getLink().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(n.getLink()));
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        } catch (Exception ex) {
            // This also catches the error startActivity raises when no installed app can handle
            // the link.
            ex.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already created the adapter by this point, and the response handler
        // writes into it.
        loadFirstPage();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutSettings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.notifications));
        activity.clearTabSelection();
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        progressView = view.findViewById(R.id.customProgressView);
        errorMessage = view.findViewById(R.id.textViewErrorMsg);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(scrollListener);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty and is attached before any response arrives, so responses only
        // add to or remove from it.
        adapter = new NotificationAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint()) {
            return;
        }
        // While this screen is visible, the activity's notification control is hidden.
        activity.notificationLayout.setVisibility(View.GONE);
        ((App) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // On stop the control is shown again and the activity refetches the user profile.
        activity.notificationLayout.setVisibility(View.VISIBLE);
        activity.fetchUserProfile();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

}
