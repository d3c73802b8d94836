/*
 * Lets the user pick a friend and an amount from 10 to 200 in steps of 10, then posts a money
 * request to the backend. While open, it blurs a view supplied by the caller. The preselected
 * contact, listener and blur target are set through setters before the dialog is shown.
 * onCreateView builds a horizontal friend list from the app's contact manager, and typing in the
 * search field filters it through the TextWatcher methods. A request click checks the selection,
 * posts JSON with a loading dialog showing, and handleResponse reports success or shows the
 * server's message. The blur is removed on both cancel and dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.util.ArrayList;
import java.util.List;

import adapters.FriendSelectorAdapter;

import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Section;

import jp.wasabeef.blurry.Blurry;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

public class RequestMoneyDialog extends DialogFragment implements View.OnClickListener, TextWatcher, FriendSelectorAdapter.SelectionListener {

    public interface RequestResultListener {
        void onRequestResult(boolean success);
    }

    private App app;

    private RequestResultListener listener;

    private FriendSelectorAdapter contactAdapter;
    private EditText searchInput;
    private RecyclerView contactList;
    private TextView noFriendsView;

    private TextView balanceView;

    private HorizontalPicker amountPicker;

    private TextView cancelButton;

    private TextView requestButton;

    /**
     * onCreateView passes this to the adapter, so it only takes effect if set before the view is
     * created.
     */
    private Section selectedContact;

    private LoadingDialog progressDialog;

    private ViewGroup blurTarget;

    public void setSelectedContact(Section contact) {
        selectedContact = contact;
    }

    public void setListener(RequestResultListener listener) {
        this.listener = listener;
    }

    public void setBlurTarget(ViewGroup blurTarget) {
        this.blurTarget = blurTarget;
    }

    /**
     * Both onCancel and onDismiss call this, so one close can run it twice. Any exception from
     * Blurry is ignored.
     */
    private void clearBlur() {
        try {
            if (blurTarget != null) {
                Blurry.delete(blurTarget);
            }
        }
        catch (Exception e) {
            
        }
    }

    @Override public void afterTextChanged(Editable s) {

    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog exists by this point, so its window attributes can take the popup animation
        // style.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;
    }

    @Override public void onCancel(DialogInterface dialog) {
        clearBlur();
        super.onCancel(dialog);
    }

    @Override public void onClick(View view) {

        // Cancel closes the dialog without calling the listener. onDismiss then removes the blur.
        if (view == cancelButton) {
            dismiss();
        }

        if (view == requestButton) {

            // contactAdapter is null when there were no contacts to list, so that case shows the
            // same prompt as having no selection.
            if (contactAdapter == null || contactAdapter.getSelectedDetail() == null) {
                Toast.makeText(getActivity(), R.string.contact_select_msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The picker holds the strings "10" to "200". Selected index 4, for example, parses to
            // 50.
            int amount = Integer.parseInt(amountPicker.getValues()[amountPicker.getSelectedItem()].toString());
            if (amount > 0) {
                try {

                    HttpRequest request = new HttpRequest("https://backend.example/api/transfer/request", HttpRequest.HttpMethod.POST);

                    JSONObject jsonBody = new JSONObject();
                    // "rb" carries the chosen amount.
                    jsonBody.put("rb", amount);
                    // "from" is the selected friend's username.
                    jsonBody.put("from", contactAdapter.getSelectedDetail().getUsername());

                    request.setJsonBody(jsonBody);

                    // The response goes to handleResponse. The loading dialog is shown before
                    // execute, so it is already up when the response arrives.
                    ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                        @Override public void onResponse(HttpResponse response) {
                            handleResponse(response);
                        }
                    });
                    progressDialog.show();
                    call.execute();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    SnackbarHelper.getInstance().showException(getActivity(), e);
                }
            }
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dim behind the window is cleared. The backdrop comes from the Blurry tint applied to
        // blurTarget further down.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        app = (App)getActivity().getApplication();

        progressDialog = new LoadingDialog(getActivity());

        View view = inflater.inflate(R.layout.dialogfragment_request, container, false);

        searchInput = view.findViewById(R.id.editTextSearch);
        searchInput.addTextChangedListener(this);

        contactList = view.findViewById(R.id.recyclerView);
        noFriendsView = view.findViewById(R.id.textViewNoFriends);

        balanceView = view.findViewById(R.id.textViewBalance);

        amountPicker = view.findViewById(R.id.horizontalPicker);

        setupAmountPicker();

        cancelButton = view.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        requestButton = view.findViewById(R.id.textViewRequest);
        requestButton.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        contactList.setLayoutManager(layoutManager);
        contactList.setHasFixedSize(true);

        // An adapter is created only for a non-empty list. Otherwise the no-friends text is shown
        // and contactAdapter stays null, which onClick and onTextChanged both check.
        if (app.getContactManager().getItems() != null && app.getContactManager().getItems().size() > 0) {
            contactAdapter = new FriendSelectorAdapter(app.getContactManager().getItems(), this);
            contactAdapter.setSelected(selectedContact);
            contactList.setAdapter(contactAdapter);

            noFriendsView.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        }
        else {
            noFriendsView.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        }

        // The balance is formatted into an HTML string resource, and Html.fromHtml renders its
        // markup.
        balanceView.setText(Html.fromHtml(String.format(getString(R.string.current_balance_msg), String.valueOf(app.getWallet().getBalance()))));

        try {
            if (blurTarget != null) {
                // The blur uses radius 5 on a bitmap downsampled by 8, tinted with a pink at alpha
                // 150 of 255, and is drawn asynchronously onto blurTarget.
                Blurry.with(getActivity())
                        .radius(5)
                        .sampling(8)
                        .color(Color.argb(150, 255, 227, 249))
                        .async()
                        .onto(blurTarget);
            }
        }
        catch (Exception e) {
            
        }
        
        return view;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        clearBlur();
        super.onDismiss(dialog);
    }

    private void setupAmountPicker() {

        // With 20 entries, amounts[i] = (i + 1) * 10 runs from 10 up to 200.
        int count = 20;

        CharSequence[] amounts = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            amounts[i] = String.valueOf((i + 1) * 10);
        }

        amountPicker.setValues(amounts);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        // no adapter exists when there are no contacts to show
        if (contactAdapter == null) {
            return;
        }

        // Cleared text restores the full contact list. Any other text rebuilds the filtered list
        // from the full list, so deleting characters widens the results again.
        if (s.length() == 0) {
            contactAdapter.setItems(app.getContactManager().getItems());
        }
        else if (s.length() > 0) {
            filterContacts(s.toString());
        }
    }

    /**
     * Keeps only entries of type ITEM whose subheading contains the filter, ignoring case, so
     * other entry types are dropped while searching. For example, "ali" matches the subheading
     * "Alice".
     */
    private void filterContacts(String filter) {

        List<Section> filteredContacts = new ArrayList<>();

        int contactCount = app.getContactManager().getItems().size();

        for (int i = 0; i < contactCount; i++) {
            Section contact = app.getContactManager().getItems().get(i);
            if (contact.getType() == Section.ItemType.ITEM) {
                if (contact.getSubheading().toLowerCase().contains(filter.toLowerCase())) {
                    filteredContacts.add(contact);
                }
            }
        }

        contactAdapter.setItems(filteredContacts);
    }

    /**
     * The adapter reports the selected position so the list scrolls to it. Any exception from
     * scrolling is ignored.
     */
    @Override public void onSelectionFinished(int pos) {
        try {
            contactList.scrollToPosition(pos);
        }
        catch (Exception e) {
            
        }
    }

    private void handleResponse(HttpResponse response) {
        // The loading dialog closes first, whatever the outcome.
        progressDialog.dismiss();

        if (response.isSuccessful()) {

            try {
                JSONObject json = new JSONObject(response.getMessage());
                // A false "success" keeps the dialog open and shows its "message", so the listener
                // is only ever called with true. A missing key throws and is shown as an exception.
                if (json.getBoolean("success")) {
                    if (listener != null) {
                        listener.onRequestResult(true);
                    }
                    dismiss();
                } else {
                    SnackbarHelper.getInstance().showMessage(getActivity(), json.getString("message"));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        }
        else {
            // A response that is not successful goes to SnackbarHelper.showError. The dialog stays
            // open and the listener is not called.
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }
    }
}
