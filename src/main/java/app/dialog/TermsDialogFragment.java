/*
 * A terms dialog with accept and reject buttons. Each button dismisses the dialog and then calls
 * onAccept or onReject on the listener, if one is set. Touching outside does not close it, so the
 * user has to pick one of the two buttons.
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

public class TermsDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView acceptButton;
    private TextView rejectButton;
    /**
     * May be null, in which case either button only dismisses the dialog.
     */
    private TermsListener listener;

    public interface TermsListener{
        void onAccept();
        void onReject();
    }

    public TermsDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public void setListener(TermsListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        // Dismissal happens first; the listener then decides what follows, such as storing
        // acceptance.
        if (v == acceptButton){
            this.dismiss();
            if (listener != null)
                listener.onAccept();
        }
        if (v == rejectButton){
            this.dismiss();
            if (listener != null)
                listener.onReject();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //Set transparent background for the containing window frame
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Keeps a tap outside from closing the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        //Get a reference to the layout of the fragment's view
        View view = inflater.inflate(R.layout.dialogfragment_terms, container, false);

        //Get references to fields

        acceptButton = view.findViewById(R.id.textViewAccept);
        acceptButton.setOnClickListener(this);

        rejectButton = view.findViewById(R.id.textViewReject);
        rejectButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Full width with wrapping height, set once the dialog window exists.
            dialog.getWindow().setLayout(width, height);
        }
    }
}
