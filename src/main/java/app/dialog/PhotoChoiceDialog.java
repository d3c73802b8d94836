/*
 * Lets the user pick the photo source from two buttons; the dialog closes first and the listener
 * then gets the string "camera" or "gallery".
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
 * Asks where a photo should come from and reports "camera" or "gallery" to the listener.
 */
public class PhotoChoiceDialog extends DialogFragment implements View.OnClickListener {

    public interface PhotoChoiceListener {
        void onChoose(String choice);
    }

    /**
     * Optional; with none, a choice only closes the dialog.
     */
    private PhotoChoiceListener listener;
    private TextView cameraButton;
    private TextView galleryButton;

    public void setListener(PhotoChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons are wired, so any view other than the camera one means "gallery".
        dismiss();
        if (listener != null)
            listener.onChoose(v == cameraButton ? "camera" : "gallery");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps are not blocked here, so tapping outside or pressing Back closes the dialog
        // without calling the listener.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialogfragment_photo_choice, container, false);

        // Button fields are kept for the identity check in onClick.
        cameraButton = view.findViewById(R.id.textViewCamera);
        cameraButton.setOnClickListener(this);

        galleryButton = view.findViewById(R.id.textViewGallery);
        galleryButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width, applied once the window exists in onStart.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
