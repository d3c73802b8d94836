/*
 * A non-cancellable progress dialog with a transparent window background that shows a custom
 * progress view instead of the standard layout. onCreate inflates the layout and finds the view,
 * so progressView stays null until the first show. show and dismiss call show and hide on that
 * view around the platform calls, and they print any exception instead of rethrowing it.
 */
package app.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import mv.com.dhiraagu.youth.R;

public class LoadingDialog extends ProgressDialog {
    private CustomProgressView progressView;
    public LoadingDialog(Context context) {
        super(context);
        // The window draws nothing behind the custom layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void show(){
        try{
            // On the first show progressView is still null, since super.show runs onCreate, which
            // starts the view itself.
            if(progressView != null){
                progressView.show();
            }
            super.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_custom_progress_dialog);
        setCanceledOnTouchOutside(false);
        // Neither the back button nor an outside touch closes it; only dismiss does.
        setCancelable(false);
        progressView = findViewById(R.id.customProgressView);
        progressView.show();
    }

    @Override
    public void dismiss(){
        try{
            if(progressView != null){
                // Any exception from hiding or dismissing is printed and not rethrown.
                progressView.hide();
            }
            super.dismiss();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
