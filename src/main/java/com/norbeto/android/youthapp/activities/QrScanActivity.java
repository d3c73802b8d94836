/*
 * Scans a QR code with the camera and hands a referral code back to the calling activity. Camera
 * permission is requested first, and once it is granted startScanner arms single-shot decoding and
 * starts the preview. onPause and onResume then follow the activity lifecycle. barcodeResult
 * parses the scanned text as JSON: a non-null "referral" field finishes the activity with
 * RESULT_OK and a "code" extra, and any other content re-arms decoding.
 */
package com.norbeto.android.youthapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

public class QrScanActivity extends AppCompatActivity implements BarcodeCallback {

    /**
     * Matched in onRequestPermissionsResult so that only this activity's own camera request is
     * handled there.
     */
    private static final int REQUEST_CODE_CAM_PERMISSION = 88;

    /**
     * Stays null until camera permission is granted, which is why onPause, onResume and
     * barcodeResult check it first.
     */
    private DecoratedBarcodeView barcodeView;

    @Override
    public void barcodeResult(BarcodeResult result) {
        try {
            // The constructor throws for text that is not JSON, and the catch below absorbs it;
            // for example, {"referral":"AB12"} returns the extra code "AB12".
            JSONObject object = new JSONObject(result.getText());
            if (object.has("referral") && !object.isNull("referral")) {
                String code = object.getString("referral");
                Intent intent = new Intent();
                intent.putExtra("code", code);
                setResult(RESULT_OK, intent);
                finish();
                // Returning here skips the re-arming below, so a finished activity never asks for
                // another scan.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for text that is not JSON, or that has a missing or null "referral". The
        // activity stays open and decoding is armed again once the view has stopped it after
        // this single result.
        if (barcodeView != null) {
            barcodeView.post(new Runnable() {
                @Override
                public void run() {
                    barcodeView.getBarcodeView().decodeSingle(QrScanActivity.this);
                }
            });
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        startScanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }


    private void startScanner() {
        // Without permission the scanner is not set up now; onRequestPermissionsResult calls this
        // method again once the user grants access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAM_PERMISSION);
        } else {
            barcodeView = findViewById(R.id.decoratedBarcodeView);
            barcodeView.getStatusView().setVisibility(View.GONE);
            // decodeSingle delivers exactly one result to barcodeResult, so every rejected scan
            // must arm it again.
            barcodeView.getBarcodeView().decodeSingle(this);
            // Starts the camera preview here so decoding begins without waiting for the next
            // onResume.
            barcodeView.resume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAM_PERMISSION) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial:
            // only a toast appears and no scanner is started.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void onClick(View view) {
        if (view.getId() == R.id.layoutBack) {
            // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no
            // code.
            onBackPressed();
        }
    }
}
