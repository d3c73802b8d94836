/*
 * Lets the user type or scan a referral code, checks it with the backend, and returns it to the
 * caller. A scanned code from QrScanActivity only fills the input field, and tvOk sends the GET
 * lookup. handleLookupResponse shows the referrer's name and photo, stores referralCode and swaps
 * codeLayout for userLayout. tvNext returns the stored code as the "code" extra with RESULT_OK,
 * which it can do only after a lookup has succeeded; tvChange brings the input back.
 */
package com.norbeto.android.youthapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.dialog.MessageDialog;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import mv.com.dhiraagu.youth.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult recognise the result coming back from QrScanActivity.
     */
    private static final int REQUEST_CODE_QR_CODE = 68;

    private EditText codeInput;
    private LoadingDialog progressDialog;
    private RelativeLayout codeLayout, userLayout;
    private CircleImageView photoView;
    private TextView nameView, codeView;

    /**
     * Set only by a successful lookup, so tvNext can return nothing but a code the server
     * accepted.
     */
    private String referralCode = "";


    private void lookupReferralCode() {
        // An empty field sends no request and gives no feedback.
        if (codeInput.getText().length()==0) {
            return;
        }
        try {
            // The typed text goes into the path unchanged, between referral_code and user.
            HttpRequest request = new HttpRequest(String.format("https://backend.example/api/referral_code/%1$s/user", codeInput.getText().toString()), HttpRequest.HttpMethod.GET);
            ApiCall call = new ApiCall(ReferralActivity.this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleLookupResponse(response);
                }
            });
            // The dialog opens just before the call runs; handleLookupResponse dismisses it first,
            // so every response closes it.
            progressDialog.show();
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    private void handleLookupResponse(HttpResponse response) {
        progressDialog.dismiss();
        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getMessage());
                // A false "success" counts as an invalid code, while a missing "success" key
                // throws and reaches the outer catch as a snackbar.
                if (object.getBoolean("success")) {
                    String photoUrl = "", name = "";
                    try {
                        // If "user", "user_name" or "profile_pic" is missing, the code is treated
                        // as invalid and the input layout stays visible.
                        JSONObject userObj = object.getJSONObject("user");
                        name = userObj.getString("user_name");
                        photoUrl = userObj.getString("profile_pic");
                    }catch (JSONException e){
                        showInvalidCodeDialog();
                        return;
                    }
                    try {
                        // Photo loading errors are swallowed so that a bad image never blocks
                        // accepting the code.
                        ImageLoader.getInstance().displayImage(photoUrl, photoView);
                    }catch (Exception e){
                        //ignore
                    }
                    // The code is read from the field when the response arrives, not from the text
                    // that was sent.
                    referralCode = codeInput.getText().toString();
                    codeView.setText(referralCode);
                    nameView.setText(name);
                    codeLayout.setVisibility(View.GONE);
                    userLayout.setVisibility(View.VISIBLE);

                } else {
                    //invalid code
                    showInvalidCodeDialog();

                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(this, e);
            }
        } else {
            // Non-successful HTTP responses leave the layouts unchanged and show only an error
            // snackbar.
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    private void showInvalidCodeDialog(){
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setMessage(getString(R.string.ref_code_invalid));
        messageDialog.show(getSupportFragmentManager(), "MessageDialogFragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or missing extras leaves the current input untouched.
        if (requestCode==REQUEST_CODE_QR_CODE && resultCode==RESULT_OK && data!=null && data.getExtras()!=null){
            String code = data.getExtras().getString("code");
            // Only fills the field; the user must still press tvOk to validate the code.
            codeInput.setText(code);
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnClose) {
            finish();
        }
        if (view.getId() == R.id.tvSkip) {
            finish();
        }
        if (view.getId() == R.id.ivQrButton) {
            startActivityForResult(new Intent(this, QrScanActivity.class), REQUEST_CODE_QR_CODE);
        }
        if (view.getId() == R.id.tvOk) {
            lookupReferralCode();
        }
        if (view.getId() == R.id.tvNext) {
            // If nothing has been validated yet, the same invalid-code dialog is shown instead of
            // returning.
            if (referralCode!=null && referralCode.length()>0) {
                Intent intent = new Intent();
                intent.putExtra("code", referralCode);
                setResult(RESULT_OK, intent);
                finish();
            }else {
                //show error message
                showInvalidCodeDialog();
            }
        }
        if (view.getId() == R.id.tvChange) {
            // referralCode is kept, so tvNext still returns the earlier validated code until a new
            // lookup succeeds.
            codeLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout so it is ready for the first lookup.
        progressDialog = new LoadingDialog(this);
        setContentView(R.layout.activity_referral);

        codeInput = findViewById(R.id.etCode);
        codeLayout = findViewById(R.id.layoutCode);
        userLayout = findViewById(R.id.layoutUser);
        photoView = findViewById(R.id.ivPhoto);
        nameView =  findViewById(R.id.tvName);
        codeView =  findViewById(R.id.tvCode);

        // Starts on the input view; userLayout appears only after a successful lookup.
        codeLayout.setVisibility(View.VISIBLE);
        userLayout.setVisibility(View.GONE);
    }
}
