/*
 * Answers an incoming money request. It shows the requested amount and the photo or initial of the
 * request's recipient, and lets the user pick an amount from 10 up to their balance in steps of
 * 10. A send click posts an acceptance for the request's sequence number. setRequest must be
 * called before the view is created, because onCreateView reads the request to fill the views.
 * handleResponse reports success to the listener and dismisses, or shows the server's message. A
 * caller-supplied view is blurred while the dialog is open, and the blur is removed on cancel or
 * dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.norbeto.android.youthapp.App;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wefika.horizontalpicker.HorizontalPicker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;

import app.callback.ResponseCallback;
import app.contacts.ImageOptions;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Transfer;

import jp.wasabeef.blurry.Blurry;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

public class RespondRequestDialog extends DialogFragment implements View.OnClickListener {

    public interface ResponseResultListener {
        void onResponseResult(boolean success);
    }

    private App app;

    private ResponseResultListener listener;

    private TextView requestedAmountView;

    private CircleImageView photoView;

    private TextView letterView;

    private TextView nameView;
    private TextView numberView;

    /**
     * This must be set before onCreateView and before a send click, both of which read it. Its
     * sequence number goes into the accept URL.
     */
    private Transfer pendingRequest;

    private HorizontalPicker amountPicker;

    private TextView cancelButton;

    private TextView sendButton;
    private LoadingDialog progressDialog;

    private ViewGroup blurTarget;

    public void setListener(ResponseResultListener listener) {
        this.listener = listener;
    }

    public void setRequest(Transfer request) {
        this.pendingRequest = request;
    }

    public void setBlurTarget(ViewGroup blurTarget) {
        this.blurTarget = blurTarget;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;
    }

    @Override public void onCancel(DialogInterface dialog) {
        clearBlur();
        super.onCancel(dialog);
    }

    @Override public void onClick(View view) {

        if (view == cancelButton) {
            dismiss();
        }

        if (view == sendButton) {

            // A balance under 10 leaves the picker with no values, so there is nothing to send.
            if (amountPicker.getValues().length == 0) {
                Toast.makeText(getActivity(), R.string.low_rb_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // The picker values are the multiples of 10 built in setupAmountPicker. Selected index
            // 2, for example, parses to 30.
            int amount = Integer.parseInt(amountPicker.getValues()[amountPicker.getSelectedItem()].toString());
            if (amount > 0) {
                try {

                    // The request's sequence number is appended to the path, so a sequence of 42
                    // posts to .../accept/42.
                    String url = "https://backend.example/api/transfer/accept/" + pendingRequest.getSequence();

                    HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.POST);

                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("rb", amount);
                    // This dialog only ever sends acceptances: "accept" is always true.
                    jsonBody.put("accept", true);

                    request.setJsonBody(jsonBody);

                    ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                        @Override public void onResponse(HttpResponse response) {
                            handleResponse(response);
                        }
                    });
                    progressDialog.show();
                    call.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    SnackbarHelper.getInstance().showException(getActivity(), e);
                }

            }
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        app = (App)getActivity().getApplication();

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        progressDialog = new LoadingDialog(getActivity());

        View view = inflater.inflate(R.layout.dialogfragment_respond, container, false);

        requestedAmountView = view.findViewById(R.id.textViewRequestedAmount);
        photoView = view.findViewById(R.id.imageViewPhoto);

        letterView = view.findViewById(R.id.textViewLetter);
        nameView = view.findViewById(R.id.textViewName);
        numberView = view.findViewById(R.id.textViewNumber);

        amountPicker = view.findViewById(R.id.horizontalPicker);

        setupAmountPicker();

        cancelButton = view.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        sendButton = view.findViewById(R.id.textViewSend);
        sendButton.setOnClickListener(this);

        // The amount is formatted to two decimals with the currency symbol, so 25 becomes "25.00".
        // The whole string is upper-cased before Html.fromHtml, and this works because HTML tag
        // names are not case-sensitive.
        requestedAmountView.setText(Html.fromHtml(String.format(getString(R.string.transfer_request_response), new DecimalFormat("0.00").format(pendingRequest.getResponse().getAmount()) + " " + getString(R.string.rb_symbol)).toUpperCase()));

        try {
            // A non-empty photo URL hides the initial and loads the image. If loading fails or is
            // cancelled, the initial is shown on the circle background. Any exception here,
            // including from reading the URL, falls back to the initial the same way.
            if (pendingRequest.getRecipient().getPhotoUrl().length() > 0) {
                letterView.setVisibility(View.GONE);

                ImageLoader.getInstance().displayImage(pendingRequest.getRecipient().getPhotoUrl(), photoView, ImageOptions.options, new ImageLoadingListener() {
                    @Override public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        letterView.setVisibility(View.VISIBLE);
                        photoView.setBackgroundResource(R.drawable.chat_circle);
                    }

                    @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override public void onLoadingCancelled(String imageUri, View view) {
                        letterView.setVisibility(View.VISIBLE);
                        photoView.setBackgroundResource(R.drawable.chat_circle);
                    }
                });
            }
            else {
                letterView.setVisibility(View.VISIBLE);
                photoView.setBackgroundResource(R.drawable.chat_circle);
            }
        }
        catch (Exception e) {
            letterView.setVisibility(View.VISIBLE);
            photoView.setBackgroundResource(R.drawable.chat_circle);
        }

        // The initial is the first character of the name, upper-cased, so this needs a non-empty
        // name.
        letterView.setText(pendingRequest.getRecipient().getName().substring(0, 1).toUpperCase());
        nameView.setText(pendingRequest.getRecipient().getName());
        // Shows the text as "@username", a bullet, then the details text.
        numberView.setText("@" + pendingRequest.getRecipient().getUsername() + "  \u2022  " + pendingRequest.getRecipient().getDetails());

        try {
            if (blurTarget != null) {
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

    private void clearBlur() {
        try {
            if (blurTarget != null) {
                Blurry.delete(blurTarget);
            }
        }
        catch (Exception e) {

        }
    }

    @Override public void onDismiss(DialogInterface dialog) {
        clearBlur();
        super.onDismiss(dialog);
    }

    private void setupAmountPicker() {

        // The count is the balance divided by 10, rounded down. A balance of 57.5 gives 5 values,
        // 10 to 50. A balance under 10 gives none, which onClick checks.
        int count = (int)(app.getWallet().getBalance() / 10.0);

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

    private void handleResponse(HttpResponse response) {
        // The loading dialog closes first, whatever the outcome.
        progressDialog.dismiss();

        if (response.isSuccessful()) {

            try {
                JSONObject json = new JSONObject(response.getMessage());
                // A false "success" leaves the dialog open and shows its "message". A missing key
                // throws and is shown as an exception.
                if (json.getBoolean("success")) {
                    if (listener != null) {
                        listener.onResponseResult(true);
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
