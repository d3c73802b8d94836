/*
 * Displays a referral code from the fragment arguments in a dialog that a tap on its OK view
 * dismisses.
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
 * Shows the user's own referral code, passed in the "code" argument.
 */
public class ReferralDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Arguments survive the fragment being recreated by the system, unlike setter fields. Create
     * the dialog only through this method, since onCreateView reads them without a null check.
     */
    public static ReferralDialog newInstance(String code) {
        ReferralDialog dialog = new ReferralDialog();

        Bundle args = new Bundle();
        args.putString("code", code);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only the OK view is wired, so this just closes the dialog; no result is reported.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // There is no setCanceledOnTouchOutside call, so an outside tap or Back also closes it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialogfragment_referral, container, false);

        ((TextView) view.findViewById(R.id.textViewCode)).setText(getArguments().getString("code"));

        view.findViewById(R.id.textViewOk).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width once shown.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
