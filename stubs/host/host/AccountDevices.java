/*
 * Host stand-in for the devices the account screens use, which the host lacks: the camera app
 * (answers an ACTION_IMAGE_CAPTURE by writing a photo to its EXTRA_OUTPUT uri), the gallery
 * (answers an ACTION_GET_CONTENT with a picked image's uri) and the QR decoder (hands decoded text
 * to the barcode view's result handler, as zxing's decoder thread does). Not app code.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class AccountDevices {

    private static void jpeg(OutputStream out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The camera app: takes the capture the activity asked for and returns RESULT_OK. */
    public static void takePhoto(Activity activity) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            throw new IllegalStateException("no camera capture was asked for");
        }
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri is the app's FileProvider uri for a file in its external Pictures folder
        // (res/xml/file_paths.xml); the file is written directly, as the camera app would.
        jpeg(new FileOutputStream(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment())));
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /** The gallery: answers the pick the activity asked for with a new image file. */
    public static void pickImage(Activity activity) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked == null || !Intent.ACTION_GET_CONTENT.equals(asked.intent.getAction())) {
            throw new IllegalStateException("no image pick was asked for");
        }
        File picked = File.createTempFile("gallery_", ".jpg", activity.getCacheDir());
        jpeg(new FileOutputStream(picked));
        // A real gallery answers ACTION_GET_CONTENT with a content: uri. This one returns a file:
        // uri to a file in the app's cache folder.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** The QR decoder: delivers decoded text to the barcode view as its decoder thread does. */
    public static void decode(BarcodeView view, String text) throws Exception {
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(view);
        // Zxing's decoder thread passes result points and the decoded frame's SourceData. Here
        // both are null, so code that reads them gets null.
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        Host.pump(100);
    }
}
