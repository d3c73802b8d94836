/*
 * Shows a yes/no confirmation in a borderless, title-less dialog and passes the choice to a
 * listener set beforehand. Touching outside the dialog does not close it. onCreateView inflates
 * the layout and routes both buttons to onClick, which dismisses the dialog and then calls the
 * matching listener method. onStart stretches the window to full width.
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
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mv.com.dhiraagu.youth.R;

public class PrepaidConfirmationDialog extends DialogFragment implements View.OnClickListener {

    public interface ConfirmationListener {
        void onConfirmed();
        void onCancelled();
    }

    private ConfirmationListener listener;

    private TextView confirmButton;
    private TextView cancelButton;

    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    @Override public void onClick(View view) {

        // The dialog is dismissed before the callback runs. With no listener set, a click only
        // closes the dialog.
        if (view == confirmButton) {
            dismiss();
            if (listener != null) {
                listener.onConfirmed();
            }
        }

        if (view == cancelButton) {
            dismiss();
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Window.requestFeature must be called before the dialog's content is set, so it runs
        // before the view is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialogfragment_prepaid_confirmation, container, false);

        confirmButton = view.findViewById(R.id.textViewYes);
        confirmButton.setOnClickListener(this);

        cancelButton = view.findViewById(R.id.textViewNo);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // After super.onStart the dialog is showing. The layout set here makes the window as
            // wide as the screen and only as tall as its content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
