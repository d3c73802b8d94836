/*
 * A dialog for sending an amount to one linked contact. onCreateView fills the amount picker from
 * the wallet balance, lists the linked contacts horizontally with the preset friend selected, and
 * blurs the blur target behind the dialog. Typing in the search field narrows that list through
 * onTextChanged. Pressing send checks the selection and the amount, posts them as JSON while a
 * progress dialog shows, and hands the reply to onSendResponse. setFriend, setListener and
 * setBlurTarget are read when the view is built or the reply arrives, so they must be called
 * before show; onCancel and onDismiss remove the blur.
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

import jp.wasabeef.blurry.Blurry;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

import adapters.FriendSelectorAdapter;
import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Section;

/**
 * The fragment is its own click listener for both buttons, the text watcher for the search field
 * and the selection listener passed to the adapter.
 */
public class SendDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher, FriendSelectorAdapter.SelectionListener {
    private TextView cancelButton;
    private TextView sendButton;
    private EditText searchField;
    private TextView balanceText;
    private RecyclerView friendsList;
    private TextView noFriendsText;
    private App app;
    private HorizontalPicker amountPicker;
    /**
     * Contact to preselect, passed to adapter.setSelected in onCreateView; left null when
     * setFriend is not called.
     */
    private Section friend;
    /**
     * Notified from onSendResponse, only with true and only when the body reports success; may be
     * null.
     */
    private SendListener listener;
    /**
     * Created in onCreateView, shown just before the call runs and dismissed first thing in
     * onSendResponse.
     */
    private LoadingDialog progressDialog;
    /**
     * View blurred while the dialog is up; when null, both the blur and clearBlur are skipped.
     */
    private ViewGroup blurTarget;

    /**
     * Stays null when there are no linked contacts, which is why onClick and onTextChanged check
     * it first.
     */
    private FriendSelectorAdapter adapter;

    public interface SendListener {
         void onSendFinished(boolean success);
    }

    /**
     * Removes the blur overlay from the target. Exceptions are swallowed so a failure here cannot
     * stop the dialog from closing.
     */
    private void clearBlur(){
        try {
            if (blurTarget != null)
                Blurry.delete(blurTarget);
        }catch (Exception ignored){}
    }

    /**
     * Case-insensitive substring match on the subheading (the contact's name). Only ITEM entries
     * are kept, so section rows are dropped from results. No match gives an empty list.
     */
    private void filterFriends(String query) {
        List<Section> newList = new ArrayList<>();


        // n is read once before the loop. Example: the query "Ali" keeps "Ali Hassan" and also
        // "Khalid", because "khalid" contains "ali".
        for (int i = 0, n = app.getContactManager().getLinkedContacts().size(); i < n; i++) {
            Section contact = app.getContactManager().getLinkedContacts().get(i);
            if (contact.getType() == Section.ItemType.ITEM)
                if (contact.getSubheading().toLowerCase().contains(query.toLowerCase())) {
                    newList.add(contact);
                }
        }

        // Replaces the adapter's items, so a query with no matches shows an empty list.
        adapter.setItems(newList);
    }

    /**
     * Offers every multiple of 10 up to the balance, rounded down. A balance of 57.5 gives "10",
     * "20", "30", "40", "50"; a balance under 10 gives an empty array, which onClick treats as too
     * low.
     */
    private void populateAmounts() {
        double balance = app.getWallet().getBalance();

        // The int cast truncates, so 57.5 / 10.0 = 5.75 becomes 5.
        int count = (int) (balance / 10.0);

        CharSequence[] displayValues = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            // Uses (i + 1) so the first entry is 10 rather than 0.
            displayValues[i] = String.valueOf((i + 1) * 10);
        }

        amountPicker.setValues(displayValues);
    }

    /**
     * The progress dialog is dismissed on every outcome, and first. Only a body with success true
     * notifies the listener and closes. Success false leaves the dialog open and shows its
     * "message". A non-JSON body or a missing key lands in the catch and is shown as an exception.
     */
    private void onSendResponse(HttpResponse response) {
        progressDialog.dismiss();

        // A failed HTTP response skips JSON parsing and passes the whole response to showError.
        if (response.isSuccessful()){
            try {
                JSONObject json = new JSONObject(response.getMessage());
                if (json.getBoolean("success")) {
                    if (listener != null)
                        listener.onSendFinished(true);
                    dismiss();
                } else {
                    SnackbarHelper.getInstance().showMessage(getActivity(), json.getString("message"));
                }
            }catch (Exception e){
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        }else{
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }
    }

    /**
     * Must be set before the view is built, because onCreateView reads it to preselect the
     * contact.
     */
    public void setFriend(Section friend) {
        this.friend = friend;
    }

    public void setListener(SendListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before the view is built, because onCreateView applies the blur only when this
     * is non-null.
     */
    public void setBlurTarget(ViewGroup blurTarget) {
        this.blurTarget = blurTarget;
    }

    /**
     * Only onTextChanged does work for the search field; this callback and beforeTextChanged are
     * left empty.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window animation style is applied here, once the dialog and its window exist.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Clears the blur before handing the cancel on to the base class.
        clearBlur();
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // There is no return here, but the send check below cannot match the cancel button.
        if (v == cancelButton)
            this.dismiss();

        if (v == sendButton) {
            // Sending needs a selected contact. With no contacts the adapter is null, which counts
            // as nothing selected. The amount is only checked after this.
            if (adapter == null || adapter.getSelectedDetail() == null) {
                //No contact selected
                Toast.makeText(getActivity(), R.string.contact_select_msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The picker's selected index points into the same array whose values are read next.
            int index = amountPicker.getSelectedItem();

            CharSequence[] values = amountPicker.getValues();

            // A balance under 10 leaves the picker with no values, so there is nothing to send.
            if (values.length == 0) {
                Toast.makeText(getActivity(), R.string.low_rb_msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The picker shows plain numbers, so a selected "30" parses to 30.
            int amount = Integer.parseInt(values[index].toString());

            // populateAmounts only writes values from 10 upward, so a parsed amount from it is
            // always positive.
            if (amount > 0) {

                try {
                    // POST request whose JSON body carries the amount under "rb" and the selected
                    // contact's username under "receiver".
                    HttpRequest request = new HttpRequest("https://backend.example/api/transfer/send", HttpRequest.HttpMethod.POST);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("rb", amount);
                    // The receiver is the selected friend's username.
                    jsonObject.put("receiver", adapter.getSelectedDetail().getUsername());

                    request.setJsonBody(jsonObject);

                    // The callback forwards the reply to onSendResponse, which dismisses the
                    // progress dialog and decides whether to close.
                    ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            onSendResponse(response);
                        }
                    });

                    // The progress dialog is shown before execute so it is already visible while
                    // the request runs.
                    progressDialog.show();

                    call.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    SnackbarHelper.getInstance().showException(getActivity(), e);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, so this runs
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //Set transparent background for the containing window frame
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //Disable dialog dimming of parent
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The application object supplies both the wallet balance and the contact manager used
        // below.
        app = (App) getActivity().getApplication();

        progressDialog = new LoadingDialog(getActivity());

        View view = inflater.inflate(R.layout.dialogfragment_send, container, false);
        //Get references to fields
        searchField = view.findViewById(R.id.editTextSearch);
        // Each edit of the search field calls onTextChanged to filter the contact list.
        searchField.addTextChangedListener(this);

        friendsList = view.findViewById(R.id.recyclerView);

        noFriendsText = view.findViewById(R.id.textViewNoFriends);
        balanceText = view.findViewById(R.id.textViewBalance);
        amountPicker = view.findViewById(R.id.horizontalPicker);

        // Runs after amountPicker is found, because it writes the values straight into the picker.
        populateAmounts();

        cancelButton = view.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        sendButton = view.findViewById(R.id.textViewSend);
        sendButton.setOnClickListener(this);

        //setup recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // The horizontal layout manager lays the contacts out in one scrolling row.
        friendsList.setLayoutManager(layoutManager);

        friendsList.setHasFixedSize(true);

        //Load friends and populate the list
        if (app.getContactManager().getLinkedContacts() != null && app.getContactManager().getLinkedContacts().size() > 0) {
            adapter = new FriendSelectorAdapter(app.getContactManager().getLinkedContacts(), this);
            // Preselects the friend given to setFriend, which may be null.
            adapter.setSelected(friend);
            friendsList.setAdapter(adapter);

            noFriendsText.setVisibility(View.GONE);
            friendsList.setVisibility(View.VISIBLE);
        } else {
            noFriendsText.setVisibility(View.VISIBLE);
            friendsList.setVisibility(View.GONE);
        }

        // The balance is formatted into the string resource and then parsed as HTML, so markup in
        // that resource renders as styled text.
        balanceText.setText(Html.fromHtml(String.format(getString(R.string.current_balance_msg), String.valueOf(app.getWallet().getBalance()))));

        try {
            // Blurs the target asynchronously with radius 5, sampling 8 and a translucent tint;
            // any failure is ignored, so the dialog opens without blur.
            if (blurTarget != null)
                Blurry.with(getActivity())
                        .radius(5)
                        .sampling(8)
                        .color(Color.argb(150, 255, 227, 249))
                        .async()
                        .onto(blurTarget);
        }catch (Exception ignored){}
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing also removes the blur, covering closes that do not go through onCancel.
        clearBlur();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The window is stretched to full width with its height wrapping the content; this is
            // done in onStart, after super, when the dialog window exists.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no adapter exists when there are no contacts to show
        if (adapter == null) {
            // Without this return, the calls to adapter.setItems below would fail on the null
            // adapter.
            return;
        }

        // An empty query puts back the full linked-contacts list; any other text is filtered by
        // filterFriends.
        if (s.length() == 0) {
            adapter.setItems(app.getContactManager().getLinkedContacts());
        } else if (s.length() > 0) {
            filterFriends(s.toString());
        }
    }

    @Override
    public void onSelectionFinished(int position) {
        // Scrolls the row to the newly selected contact; failures are ignored.
        try{
            friendsList.scrollToPosition(position);
        }catch (Exception ignored){}

    }
}
