/*
 * Pages chat messages into a ChatAdapter and posts new ones. onCreate shows the loader row and
 * fetches the first page. Each response removes the loader, adds the parsed messages plus the
 * loader again when a next_page_url is given, and stores that url. Scrolling until position 0 is
 * visible fetches the stored url, and the loading flag keeps it to one request at a time. A sent
 * message is appended only after the server answers success.
 */
package com.norbeto.android.youthapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import adapters.ChatAdapter;
import app.callback.ResponseCallback;
import app.contacts.ModelParser;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Reminder;

import base.BaseActivity;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live chat: lists the messages, newest at the bottom, and sends the one typed. Older pages are
 * fetched when the list is scrolled up to the loader row at its top.
 */
public class LiveChatActivity extends BaseActivity implements ChatAdapter.OnMessageClickListener {

    private static final String MESSAGES_URL = "https://backend.example/api/chat/messages";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private EditText messageField;
    private ChatAdapter adapter;

    /**
     * Dated at the epoch, so it always sorts to the top, where removeLoader looks for it.
     */
    private Reminder loader;

    /**
     * Holds the link to the next, older page from the last response; null means no more pages, and
     * it stops the scroll listener from fetching.
     */
    private String nextPageUrl;
    /**
     * Stays true from the start of a page request until its response is handled, so scroll events
     * during the request do not start the same page again.
     */
    private boolean loading;

    private void loadMessages(String url) {
        try {
            HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.GET);
            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onMessagesLoaded(response);
                }
            });
            // Set just before execute, so any scroll event that arrives while the request runs
            // already sees it.
            loading = true;
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    private void onMessagesLoaded(HttpResponse response) {
        loading = false;
        // The loader is removed first on every response, success or not, because firstPage below
        // tests for an empty adapter, and the loader row alone would make it non-empty.
        adapter.removeLoader();
        adapter.notifyDataSetChanged();

        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // The first page is scrolled to its newest message; older pages keep the view.
                boolean firstPage = adapter.getItemCount() == 0;

                List<Reminder> messages = new ArrayList<Reminder>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Reminder message = ModelParser.parseMessage(jsonArray.getJSONObject(i));
                    // A null from parseMessage is skipped rather than added as an empty row.
                    if (message != null)
                        messages.add(message);
                }

                // isNull is true both for a missing key and for a JSON null, so the last page
                // leaves nextPageUrl null and the loader is not put back.
                nextPageUrl = jsonObject.isNull("next_page_url") ? null : jsonObject.getString("next_page_url");
                if (nextPageUrl != null)
                    messages.add(loader);

                // The page and, when there is one, the loader reach the adapter in a single call.
                adapter.addMessages(messages);

                // Only the first page jumps to the last index; for example, 20 messages give
                // position 19.
                if (firstPage)
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(this, e);
            }
        } else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    private void sendMessage() {
        // An empty field sends nothing, but a field of only spaces has a length above zero and is
        // sent.
        if (messageField.getText().length() == 0) {
            return;
        }

        try {
            HttpRequest request = new HttpRequest(MESSAGES_URL, HttpRequest.HttpMethod.POST);
            JSONObject jsonObject = new JSONObject();
            // The body is a JSON object with a single message key holding the typed text.
            jsonObject.put("message", messageField.getText().toString());
            request.setJsonBody(jsonObject);

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onMessageSent(response);
                }
            });
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    private void onMessageSent(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                // A 2xx reply with success false leaves the text in the field and adds nothing; a
                // reply without a success key throws and is shown as an exception.
                if (jsonObject.getBoolean("success")) {
                    // The field is cleared only once the server accepts the message, so a failed
                    // send keeps what was typed.
                    messageField.setText("");

                    Reminder message = ModelParser.parseMessage(jsonObject.getJSONObject("data"));
                    if (message != null) {
                        adapter.addMessage(message);
                        // A sent message always scrolls into view at the bottom, unlike older
                        // pages, which keep the user's place.
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(this, e);
            }
        } else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.layoutBack) {
            finish();
        }

        if (v.getId() == R.id.textViewSend) {
            sendMessage();
        }
    }

    @Override
    public void onMessageClick(RecyclerView.ViewHolder holder) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_chat);

        recyclerView = findViewById(R.id.recyclerView);
        messageField = findViewById(R.id.editTextMessage);

        // Kept in a field because the scroll listener reads findFirstVisibleItemPosition from it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // ChatAdapter picks the loader row by its code.
        loader = new Reminder("loader", new Date(0));

        adapter = new ChatAdapter(this);
        // The loader row shows while the first page loads.
        adapter.addMessage(loader);
        recyclerView.setAdapter(adapter);

        // onScrolled also runs when a layout changes the visible range, not only on drags. So a
        // short page that leaves position 0 in view can fetch the next page without any gesture.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The loader row at the top is in view: fetch the next, older page.
                if (!loading && nextPageUrl != null && layoutManager.findFirstVisibleItemPosition() == 0)
                    loadMessages(nextPageUrl);
            }
        });

        // The first request uses the base url; every later page uses the next_page_url the server
        // returned.
        loadMessages(MESSAGES_URL);
    }
}
