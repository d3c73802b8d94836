/*
 * A dialog fragment that shows a yes/no question from a caller-set message, dismisses itself on
 * either button and then calls the matching listener method.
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

/**
 * Shows a question with Yes and No buttons and reports the choice to a listener.
 */
public class ConfirmationDialog extends DialogFragment implements View.OnClickListener {

    public interface ConfirmationListener {
        void onYes();
        void onNo();
    }

    /**
     * Message and listener are plain fields, so they must be set before the dialog is shown;
     * onCreateView reads message once.
     */
    private ConfirmationListener listener;
    private String message;
    private TextView yesButton;
    private TextView noButton;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the listener runs, so the dialog is already closing when the callback
        // runs. A tap matches at most one button.
        if (v == yesButton) {
            dismiss();
            if (listener != null)
                listener.onYes();
        }
        if (v == noButton) {
            dismiss();
            if (listener != null)
                listener.onNo();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestFeature must come before the dialog gets its content, which happens after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps no longer close it; Back still cancels, and then neither onYes nor onNo is
        // called.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialogfragment_confirmation, container, false);

        ((TextView) view.findViewById(R.id.textViewMessage)).setText(message);

        yesButton = view.findViewById(R.id.textViewYes);
        yesButton.setOnClickListener(this);

        noButton = view.findViewById(R.id.textViewNo);
        noButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart, once the window is shown; getDialog is null when the fragment is
            // not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
