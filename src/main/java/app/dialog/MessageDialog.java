/*
 * Shows a caller-set message in a titleless, transparent-backed dialog that outside taps do not
 * close, then notifies the optional listener on OK.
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
 * Shows a message with a single OK button, which calls an optional listener.
 */
public class MessageDialog extends DialogFragment implements View.OnClickListener {

    public interface MessageListener {
        void onOk();
    }

    private MessageListener listener;
    /**
     * Read once in onCreateView, so it must be set before the dialog is shown.
     */
    private String message;
    private TextView okButton;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // Dismissed first, so the dialog is already closing when onOk runs.
            dismiss();
            if (listener != null)
                listener.onOk();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestFeature has to run before the view is set as the dialog's content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the layout's own shape is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back still cancels the dialog, and then onOk is not called.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialogfragment_message, container, false);

        ((TextView) view.findViewById(R.id.textViewMessage)).setText(message);

        okButton = view.findViewById(R.id.textViewOk);
        okButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Set after the window is shown; MATCH_PARENT replaces the narrower default dialog width.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
