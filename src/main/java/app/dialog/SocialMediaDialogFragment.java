/*
 * A yes/no confirmation dialog that shows a title, an activated text, a data text and a currency
 * text, all set by the caller before showing. The setters only store strings, and onCreateView
 * copies them into the views once, so changes made after the view exists are not displayed. Each
 * button dismisses the dialog first and then calls onConfirm or onDecline on the listener, if one
 * is set. Touching outside the dialog does not close it.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mv.com.dhiraagu.youth.R;

public class SocialMediaDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView yesButton;
    private TextView noButton;
    private TextView activatedText;
    private TextView dataText;
    private TextView currencyText;
    private TextView titleText;
    /**
     * May be null, in which case the buttons only dismiss the dialog.
     */
    private ConfirmationListener listener;
    /**
     * These four strings default to empty, so a setter left uncalled shows a blank text view
     * rather than null.
     */
    private String activatedValue = "";
    private String dataValue = "";
    private String currencyValue = "";
    private String titleValue = "";

    public interface ConfirmationListener{
        void onConfirm();
        void onDecline();
    }

    public SocialMediaDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public void setCurrency(String currency){
        this.currencyValue = currency;
    }

    public void setData(String data){
        this.dataValue = data;
    }

    public void setListener(ConfirmationListener listener){
        this.listener = listener;
    }

    public void setActivated(String activated){
        this.activatedValue = activated;
    }

    public void setTitle(String title){
        this.titleValue = title;
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes before the callback, so the listener runs after the dialog has been
        // asked to close.
        if (v == yesButton){
            this.dismiss();
            if (listener != null)
                listener.onConfirm();
        }
        if (v == noButton){
            this.dismiss();
            if (listener != null)
                listener.onDecline();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //Set transparent background for the containing window frame
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Prevents a tap outside from closing the dialog, so closing it takes a button.
        getDialog().setCanceledOnTouchOutside(false);
        //Get a reference to the layout of the fragment's view
        View view = inflater.inflate(R.layout.dialogfragment_social_media_confirmation, container, false);

        //Get references to fields
        titleText = view.findViewById(R.id.textViewSocialMediaTitle);
        activatedText = view.findViewById(R.id.textViewSocialMediaActivated);
        currencyText = view.findViewById(R.id.textViewSocialMediaCurrency);
        dataText = view.findViewById(R.id.textViewSocialMediaData);

        yesButton = view.findViewById(R.id.textViewSocialMediaYes);
        yesButton.setOnClickListener(this);

        noButton = view.findViewById(R.id.textViewSocialMediaNo);
        noButton.setOnClickListener(this);

        // The stored strings are copied into the views only here, when the view is built.
        activatedText.setText(activatedValue);
        dataText.setText(dataValue);
        currencyText.setText(currencyValue);
        titleText.setText(titleValue);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Full width with wrapping height, applied in onStart once the dialog window exists.
            dialog.getWindow().setLayout(width, height);
        }
    }
}
