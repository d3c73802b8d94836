/*
 * Base for contact dialogs. onCreateView fills name and number from the section, lets the subclass
 * wire its action views, then optionally blurs a host view. Every way of closing removes that
 * blur, and a tapped action runs through onAction after dismissal.
 */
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
 * A small card about one contact (name and number) with its actions; FriendDialog and
 * InviteDialog add the actions. While it is shown, an optional blur covers the host view.
 */
public abstract class ContactDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Must be set before showing: onCreateView reads it without a null check.
     */
    protected Section friend;
    /**
     * Set to null once its blur is removed, so repeat calls of clearBlur from the three close
     * paths do nothing.
     */
    private ViewGroup blurTarget;

    /** The card's layout, with textViewName and textViewNumber. */
    protected abstract int layout();

    /** Wires the action views of the inflated card. */
    protected abstract void bindActions(View view);

    /** Runs the action of the view tapped, after the dialog is gone. */
    protected abstract void onAction(View v);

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

    @Override
    public void onClick(View v) {
        // Order: the blur is removed, the dialog is dismissed (its onDismiss then finds no
        // target), and only then does the subclass action run, with the dialog already closing.
        clearBlur();
        dismiss();
        onAction(v);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(layout(), container, false);

        ((TextView) view.findViewById(R.id.textViewName)).setText(friend.getSubheading());
        ((TextView) view.findViewById(R.id.textViewNumber)).setText(friend.getFirstItemWord());
        bindActions(view);

        // The blur is drawn asynchronously with radius 5 on a bitmap downsampled by 8 and tinted
        // with a 150/255 alpha overlay; failures are swallowed so the dialog still shows.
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
        // Back or an outside tap comes here and then to onDismiss as well; the second clearBlur
        // does nothing.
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
            // Widens the window to full width after it is shown.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
