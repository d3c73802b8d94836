package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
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

import jp.wasabeef.blurry.Blurry;

import mv.com.dhiraagu.youth.R;

import app.model.Section;

/**
 * Shows a linked contact and lets the user choose to send to or request from them. While it is
 * shown, an optional blur covers the host view.
 */
public class FriendDialog extends DialogFragment implements View.OnClickListener {

    public interface FriendListener {
        void onSend(Section friend);
        void onRequest(Section friend);
    }

    private FriendListener listener;
    private Section friend;
    private ViewGroup blurTarget;
    private TextView sendButton;
    private TextView requestButton;

    /**
     * Forgets the target once cleared, so a late onDismiss cannot remove the blur of the dialog
     * opened next.
     */
    private void clearBlur() {
        try {
            if (blurTarget != null)
                Blurry.delete(blurTarget);
        } catch (Exception ignored) {}
        blurTarget = null;
    }

    public void setFriend(Section friend) {
        this.friend = friend;
    }

    public void setBlurTarget(ViewGroup blurTarget) {
        this.blurTarget = blurTarget;
    }

    public void setListener(FriendListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        clearBlur();
        dismiss();
        if (listener == null)
            return;
        if (v == sendButton)
            listener.onSend(friend);
        if (v == requestButton)
            listener.onRequest(friend);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialogfragment_friend, container, false);

        ((TextView) view.findViewById(R.id.textViewName)).setText(friend.getSubheading());
        ((TextView) view.findViewById(R.id.textViewNumber)).setText(friend.getFirstItemLabel());

        sendButton = (TextView) view.findViewById(R.id.textViewSend);
        sendButton.setOnClickListener(this);

        requestButton = (TextView) view.findViewById(R.id.textViewRequest);
        requestButton.setOnClickListener(this);

        try {
            if (blurTarget != null)
                Blurry.with(getActivity())
                        .radius(5)
                        .sampling(8)
                        .color(Color.argb(150, 255, 227, 249))
                        .async()
                        .onto(blurTarget);
        } catch (Exception ignored) {}
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        clearBlur();
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        clearBlur();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
