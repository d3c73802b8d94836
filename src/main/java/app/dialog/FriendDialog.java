/*
 * A contact dialog with Send and Request actions, each handed to the listener together with the
 * contact.
 */
package app.dialog;

import android.view.View;
import android.widget.TextView;

import mv.com.dhiraagu.youth.R;

import app.model.Section;

/**
 * Shows a linked contact and lets the user choose to send to or request from them.
 */
public class FriendDialog extends ContactDialog {

    public interface FriendListener {
        void onSend(Section friend);
        void onRequest(Section friend);
    }

    private FriendListener listener;
    /**
     * Kept so onAction can tell which view was tapped by identity.
     */
    private TextView sendButton;
    private TextView requestButton;

    public void setListener(FriendListener listener) {
        this.listener = listener;
    }

    @Override
    protected int layout() {
        // The layout must hold textViewSend and textViewRequest as well as the name and number
        // views.
        return R.layout.dialogfragment_friend;
    }

    @Override
    protected void bindActions(View view) {
        sendButton = view.findViewById(R.id.textViewSend);
        sendButton.setOnClickListener(this);

        requestButton = view.findViewById(R.id.textViewRequest);
        requestButton.setOnClickListener(this);
    }

    @Override
    protected void onAction(View v) {
        // Without a listener a tap only closes the dialog, because ContactDialog dismisses before
        // calling here.
        if (listener == null)
            return;
        if (v == sendButton)
            listener.onSend(friend);
        if (v == requestButton)
            listener.onRequest(friend);
    }
}
