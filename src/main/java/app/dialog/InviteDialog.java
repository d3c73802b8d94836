/*
 * A contact dialog with one Invite action that passes the contact to the listener.
 */
package app.dialog;

import android.view.View;

import mv.com.dhiraagu.youth.R;

import app.model.Section;

/**
 * Offers to invite a contact who is not on the app yet.
 */
public class InviteDialog extends ContactDialog {

    public interface InviteListener {
        void onInvite(Section friend);
    }

    private InviteListener listener;

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    @Override
    protected int layout() {
        return R.layout.dialogfragment_invite;
    }

    @Override
    protected void bindActions(View view) {
        view.findViewById(R.id.textViewInvite).setOnClickListener(this);
    }

    @Override
    protected void onAction(View v) {
        // Only the invite view is wired, so any action is an invite; without a listener the tap
        // just closes the dialog.
        if (listener != null)
            listener.onInvite(friend);
    }
}
