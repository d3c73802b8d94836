/*
 * Previews a caller-set photo file; both buttons close the dialog, and only Use photo passes the
 * file on to the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import mv.com.dhiraagu.youth.R;

/**
 * Shows the chosen photo. "Use photo" hands the file to the listener, "Cancel" only closes.
 */
public class PhotoPreviewDialog extends DialogFragment implements View.OnClickListener {

    public interface PreviewListener {
        void onImageReady(File imageFile);
    }

    private PreviewListener listener;
    /**
     * Must be set before showing, because onCreateView builds the image Uri from it straight away.
     */
    private File file;
    private TextView useButton;
    private TextView cancelButton;

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Dismissed before the check, so Cancel and Use both close; the listener gets the same
        // File object that was set.
        if (v == useButton && listener != null)
            listener.onImageReady(file);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature is removed before the content view is installed, which is when
        // requestFeature is still allowed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps cannot close the preview; Back can, and then the file is not passed on.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialogfragment_photo_preview, container, false);

        ((ImageView) view.findViewById(R.id.imageViewPhoto)).setImageURI(Uri.fromFile(file));

        useButton = view.findViewById(R.id.textViewUse);
        useButton.setOnClickListener(this);

        cancelButton = view.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Widened to full screen width after the window is shown.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
