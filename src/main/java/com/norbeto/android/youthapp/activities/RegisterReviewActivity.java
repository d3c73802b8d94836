/*
 * Shows a registration form prefilled from the launching intent, lets the user change the photo,
 * gender, birthday and referral code, and then posts everything as one multipart registration
 * request. Photo changes go from PhotoChoiceDialog through a permission check to a camera or
 * gallery activity (request codes 31 and 32), and onActivityResult stores the resulting file in
 * profilePicPath, which is the path that gets uploaded. Location suggestions come from the
 * app-wide cache or are fetched, and a non-empty referral code triggers a lookup of its owner. The
 * continue button passes an SMS permission request (code 55) before submitRegistration, whose
 * success opens the verification screen with the submitted mobile number.
 */
package com.norbeto.android.youthapp.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norbeto.android.youthapp.App;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import app.callback.ResponseCallback;

import base.BaseActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.dialog.PhotoChoiceDialog;

import mv.com.dhiraagu.youth.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Option;

import app.contacts.DimensionUtils;
import app.contacts.FileUtils;
import app.contacts.ImageOptions;
import app.contacts.LoadingDialog;
import app.contacts.ModelParser;
import app.contacts.SnackbarHelper;

import adapters.PlaceSearchAdapter;

/**
 * Receives the camera or gallery choice from PhotoChoiceDialog through onChoose.
 */
public class RegisterReviewActivity extends BaseActivity implements PhotoChoiceDialog.PhotoChoiceListener{
    private App app;
    private LoadingDialog loadingDialog;

    private CircleImageView profileImageView;
    private EditText fullNameField;
    private EditText usernameField;
    private EditText mobileField;
    private AutoCompleteTextView locationField;
    private EditText idNumberField;
    private ImageView maleIcon;
    private ImageView femaleIcon;
    private EditText birthdayField;
    private EditText emailField;

    /**
     * Path of the file sent as the "avatar" part. It starts from the intent extra "profilePic" and
     * is replaced by a camera or gallery result, or by a restored pending file.
     */
    private String profilePicPath = "";

    /**
     * Holds "male" or "female" from the gender icons, or the intent value, and is sent unchanged
     * as the "gender" part.
     */
    private String gender = "";

    /**
     * An empty or null value means no referral. Any other value triggers the owner lookup and is
     * sent as "referral_code".
     */
    private String referralCode = "";
    /**
     * Set to the current time in onCreate and then overwritten by the intent's "birthday" millis.
     * The picker and the submitted "birthday" part both read it.
     */
    private Calendar birthdayCalendar;

    private LinearLayout referralLayout;
    private CircleImageView profilePhotoView;
    private TextView nameText;
    private TextView referralCodeText;

    /**
     * Holds the storage-related permission for this SDK level, as chosen by initStoragePermission.
     * It is checked before every camera and gallery launch.
     */
    private String storagePermission;

    /**
     * Uses the device's default locale, so month names follow the device language. For 5 March
     * 2001 it gives "5 March 2001".
     */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("d MMMM yyyy");
    /**
     * Camera output file or gallery file waiting to be shown. It is set before the camera starts
     * so the result handler can find the file, and it is the only photo path saved across
     * recreation.
     */
    private String pendingImagePath = "";

    /**
     * Used for the "birthday" form part, e.g. "2001-03-05" in Western digits whatever the device
     * locale, and for the day-only comparison in isBirthdayValid.
     */
    private SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


    /**
     * Handles three request codes: 31 is a camera capture into pendingImagePath, 32 is a gallery
     * pick, and 61 is a referral code from ReferralActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera writes to the file given in EXTRA_OUTPUT, so the result intent is ignored and
        // the file at pendingImagePath is checked instead.
        if(requestCode == 31 && resultCode == RESULT_OK) {
            final File imageFile = new File(pendingImagePath);

            if(imageFile.isFile() && imageFile.exists()) {
                try {
                    ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(), profileImageView, ImageOptions.DEFAULT);

                    profilePicPath = imageFile.getAbsolutePath();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if(requestCode == 32 && resultCode == RESULT_OK) {
            try {
                // FileUtils.getPath resolves the returned content Uri to a file path. A null
                // intent or an unresolvable path throws, and the outer catch turns that into the
                // "unable to open file" toast.
                String imagePath = FileUtils.getPath(this, data.getData());
                final File imageFile = new File(imagePath);
                if(imageFile.isFile() && imageFile.exists()) {
                    // Recording the gallery path as pending lets onRestoreInstanceState show this
                    // photo again after recreation, just as it does for a camera capture.
                    pendingImagePath = imagePath;
                    try {
                        ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(), profileImageView, ImageOptions.DEFAULT);

                        profilePicPath = imageFile.getAbsolutePath();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch(Exception ex) {
                Toast.makeText(this, getString(R.string.unable_to_open_file), Toast.LENGTH_SHORT).show();
            }
        }

        if(requestCode == 61 && resultCode == RESULT_OK) {
            if(data != null && data.getExtras() != null) {
                // If the "code" extra is absent this becomes null. updateReferralVisibility and
                // submitRegistration both treat null as no referral.
                referralCode = data.getExtras().getString("code");
                updateReferralVisibility();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes before overriding the transition so the screen slides out to the right, the
        // reverse of the forward animation.
        finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Each branch is a separate if, so a click is tested against every case. Layout views are
     * matched by id, while the gender icons and birthday field are matched by reference.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.layoutBack) {
            onBackPressed();
        }

        if(v.getId() == R.id.layoutProfilePic) {
            PhotoChoiceDialog dialog = new PhotoChoiceDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "PhotoChoiceDialogFragment");
        }

        if(v == maleIcon) {
            // Selecting one gender icon always clears the other, so at most one appears selected
            // and gender matches it.
            maleIcon.setSelected(true);
            femaleIcon.setSelected(false);
            gender = "male";
        }

        if(v == femaleIcon) {
            maleIcon.setSelected(false);
            femaleIcon.setSelected(true);
            gender = "female";
        }

        if(v == birthdayField) {
            showBirthdayPicker();
        }

        if(v.getId() == R.id.textViewContinue) {
            // Submission is reached through the SMS permission step (request code 55), not
            // directly.
            requestSmsAndSubmit();
        }

        if(v.getId() == R.id.tvChange) {
            Intent intent = new Intent(this, ReferralActivity.class);
            // Request code 61 routes the returned "code" extra to the referral branch of
            // onActivityResult.
            startActivityForResult(intent, 61);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Application instance holds the shared locations cache read by populateFromIntent and
        // written by handleLocationsResponse.
        this.app = (App)getApplication();
        this.loadingDialog = new LoadingDialog(this);
        setContentView(R.layout.activity_register_review);
        // Must exist before populateFromIntent, which sets its time, and before any later state
        // restore writes into it.
        birthdayCalendar = Calendar.getInstance();

        profileImageView = findViewById(R.id.imageViewPhoto);
        fullNameField = findViewById(R.id.editTextFullName);
        usernameField = findViewById(R.id.editTextUsername);
        mobileField = findViewById(R.id.editTextMobile);
        locationField = findViewById(R.id.editTextLocation);
        // Pushes the location suggestion drop-down 10dp below the field, converted to pixels for
        // this screen density.
        locationField.setDropDownVerticalOffset((int)DimensionUtils.dpToPx(this, 10));

        idNumberField = findViewById(R.id.editTextIdNumber);
        maleIcon = findViewById(R.id.imageViewMale);
        femaleIcon = findViewById(R.id.imageViewFemale);
        birthdayField = findViewById(R.id.editTextBirthday);
        emailField = findViewById(R.id.editTextEmail);
        referralLayout = findViewById(R.id.layoutReferral);
        profilePhotoView = findViewById(R.id.ivPhoto);
        nameText = findViewById(R.id.tvName);
        referralCodeText = findViewById(R.id.tvCode);

        // Must run before any photo request, because the camera and gallery paths check
        // storagePermission.
        initStoragePermission();
        // Runs last because it writes into all the views found above and may start network
        // requests.
        populateFromIntent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 21) {
            // Only the first result, the camera permission, is checked here. launchCameraCapture
            // checks both permissions again and shows a toast if storage is missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraCapture();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        }

        if(requestCode == 22) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGalleryPicker();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        }

        if(requestCode == 55) {
            // The submission runs whatever the user answered to the SMS permission request.
            submitRegistration();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // Restores the pending file path. If that file still exists and is not empty (a
            // cancelled capture leaves it empty), it becomes the displayed photo and the upload path.
            if(savedInstanceState.containsKey("profilePicturePath")) {
                pendingImagePath = savedInstanceState.getString("profilePicturePath");
            }
            // The picked birthday and the chosen referral code replace the intent's values.
            birthdayCalendar.setTimeInMillis(savedInstanceState.getLong("birthday", birthdayCalendar.getTimeInMillis()));
            referralCode = savedInstanceState.getString("referralCode", referralCode);
            // Runs the referral lookup again for the restored code, or hides the referral layout
            // when there is none.
            updateReferralVisibility();
        } catch (Exception ex) {

        }

        try {
            final File imageFile = new File(pendingImagePath);

            if(imageFile.isFile() && imageFile.exists() && imageFile.length() > 0) {
                try {
                    ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(), profileImageView, ImageOptions.DEFAULT);

                    profilePicPath = imageFile.getAbsolutePath();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        try {
            // The pending image path, the birthday and the referral code are saved. The other form
            // fields rely on the views keeping their own state.
            if(pendingImagePath != null) {
                outState.putString("profilePicturePath", pendingImagePath);
            }
            outState.putLong("birthday", birthdayCalendar.getTimeInMillis());
            outState.putString("referralCode", referralCode);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onChoose(String type) {
        // Matches "camera" and "gallery" ignoring case. Any other value does nothing.
        if(type.equalsIgnoreCase("camera")) {
            requestCameraAndCapture();
        } else if(type.equalsIgnoreCase("gallery")) {
            requestStorageAndPick();
        }
    }

    private void showBirthdayPicker() {
        // Opens the picker on the stored birthday. Calendar.MONTH is 0-based like the picker's
        // month, so it passes straight through.
        int year = birthdayCalendar.get(Calendar.YEAR);
        int month = birthdayCalendar.get(Calendar.MONTH);
        int day = birthdayCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                birthdayCalendar.set(Calendar.YEAR, year);
                birthdayCalendar.set(Calendar.MONTH, month);
                birthdayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The picked date is shown in upper case, for example "5 MARCH 2001". The intent
                // value in populateFromIntent is shown without upper-casing.
                birthdayField.setText(displayDateFormat.format(birthdayCalendar.getTime()).toUpperCase());
            }
        }, year, month, day);
        picker.show();
    }

    private void requestCameraAndCapture() {
        boolean cameraPermitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean storagePermitted = (ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED);

        if(cameraPermitted && storagePermitted) {
            launchCameraCapture();
        } else {
            // Asks for camera and storage together under code 21, and the result handler continues
            // to launchCameraCapture.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.CAMERA,
                    storagePermission
            }, 21);
        }
    }

    private void requestStorageAndPick() {
        boolean storagePermitted = (ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED);

        if(storagePermitted) {
            openGalleryPicker();
        } else {
            // Under code 22 the result handler continues to openGalleryPicker when the permission
            // is granted.
            ActivityCompat.requestPermissions(this, new String[] {
                    storagePermission
            }, 22);
        }
    }

    private void requestSmsAndSubmit() {
        boolean smsPermitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED);
        boolean smsReceivePermitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED);

        if(smsPermitted && smsReceivePermitted) {
            submitRegistration();
        } else {
            // Under code 55 the result handler calls submitRegistration.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS
            }, 55);
        }
    }

    private void launchCameraCapture() {
        // Both permissions are checked again here because the code-21 result path only confirms
        // the camera grant.
        boolean cameraPermitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean storagePermitted = (ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED);

        if(cameraPermitted && storagePermitted) {
            try {
                Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The prefix is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_". createTempFile
                // then appends its own unique digits and the ".jpg" suffix.
                String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                // createTempFile creates an empty file at once, so a cancelled capture leaves a
                // zero-length file behind. This is why onRestoreInstanceState checks length() > 0.
                File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

                // Stored before launch because the camera result carries no path and the activity
                // may be recreated while the camera is open.
                pendingImagePath = imageFile.getAbsolutePath();

                // The authority must equal packageName + ".provider" and match a FileProvider
                // declared with that authority, or getUriForFile throws and the catch shows the
                // camera error toast.
                Uri imageFileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", imageFile);
                takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageFileUri);
                takePicIntent.putExtra("return-data",false);

                // On API 21 and below, write and read access to the output Uri is granted through
                // ClipData plus explicit grant flags, so the camera app can write the file.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    takePicIntent.setClipData(ClipData.newRawUri("", imageFileUri));
                    takePicIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(takePicIntent, 31);
            } catch(Exception ex) {
                ex.printStackTrace();

                Toast.makeText(this, getString(R.string.unable_to_start_camera_application), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    private void openGalleryPicker() {
        boolean storagePermitted = (ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED);

        if(storagePermitted) {
            Intent openGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            openGalleryIntent.setType("image/*");
            startActivityForResult(openGalleryIntent, 32);
        } else {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    private void initStoragePermission() {
        // API 33 and up use READ_MEDIA_IMAGES, API 29 to 32 use READ_EXTERNAL_STORAGE, and older
        // versions use WRITE_EXTERNAL_STORAGE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    // Compares calendar days only; the time of day is dropped by the format round trip
    private boolean isBirthdayValid() {
        try {
            Date dob = apiDateFormat.parse(apiDateFormat.format(birthdayCalendar.getTime()));
            Date now = apiDateFormat.parse(apiDateFormat.format(new Date()));

            // Returns true only when the birthday falls on a day before today. A birthday of
            // today, even at an earlier hour, formats to the same day as now and is rejected, as
            // is any future day. A parse failure also returns false.
            if(now.after(dob)) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The parsed list is kept in app.locations, so later visits skip this request.
     */
    private void loadLocations() {
        try {
            // The response goes to handleLocationsResponse, which dismisses the loading dialog
            // shown here.
            HttpRequest request = new HttpRequest("https://backend.example/api/locations", HttpRequest.HttpMethod.GET);

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleLocationsResponse(response);
                }
            });

            loadingDialog.show();

            call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();

            SnackbarHelper.getInstance().showException(this, ex);
        }
    }

    private void loadReferralUser() {
        try {
            // The code is placed into the URL path. The reply goes to handleReferralUserResponse,
            // which fills and shows the referral layout.
            HttpRequest request = new HttpRequest(String.format("https://backend.example/api/referral_code/%1$s/user", referralCode), HttpRequest.HttpMethod.GET);

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleReferralUserResponse(response);
                }
            });

            loadingDialog.show();

            call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();

            SnackbarHelper.getInstance().showException(this, ex);
        }
    }

    private void submitRegistration() {
        // An invalid birthday stops here, before the request is built or any dialog is shown.
        if(!isBirthdayValid()) {
            SnackbarHelper.getInstance().showMessage(this, getString(R.string.invalid_date_of_birth));
            return;
        }

        try {
            HttpRequest request = new HttpRequest("https://backend.example/api/user/register", HttpRequest.HttpMethod.POST);

            MultipartBody.Builder mb = new MultipartBody.Builder();
            mb.setType(MediaType.parse("multipart/form-data"));
            mb.addFormDataPart("name", fullNameField.getText().toString());
            mb.addFormDataPart("username", usernameField.getText().toString());
            // Captured as a final local so the callback passes the exact submitted number to the
            // verification screen, even if the field changes while the request is running.
            final String mobile = mobileField.getText().toString();
            mb.addFormDataPart("mobile", mobile);
            mb.addFormDataPart("location", locationField.getText().toString());
            mb.addFormDataPart("pid", idNumberField.getText().toString());
            mb.addFormDataPart("gender", gender);
            // Always sent as yyyy-MM-dd with Western digits, for example "2001-03-05", whatever
            // the device locale.
            mb.addFormDataPart("birthday", apiDateFormat.format(birthdayCalendar.getTime()));
            mb.addFormDataPart("email", emailField.getText().toString());

            if(referralCode != null && referralCode.length() > 0) {
                mb.addFormDataPart("referral_code", referralCode);
            }

            try {
                // Any failure here, including a null MIME type for an unknown extension, is caught
                // and logged. The registration is then still sent, without an avatar.
                File imageFile = new File(profilePicPath);

                if(imageFile.exists()) {
                    // The extension is the text after the last dot. A name without a dot yields
                    // the whole name, which usually has no MIME mapping.
                    String[] nameParts = imageFile.getName().split("\\.");
                    String extension = nameParts[nameParts.length - 1];
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    if(mimeType.toLowerCase(Locale.getDefault()).contains("image")) {
                        // The part's file name is always "avatar.jpg", while the content type is
                        // taken from the real file extension.
                        mb.addFormDataPart("avatar", "avatar.jpg", RequestBody.create(
                                MediaType.parse(mimeType),
                                imageFile));
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            request.setMultipartBody(mb.build());

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleRegisterResponse(response, mobile);
                }
            });

            // Dismissed in handleRegisterResponse on every outcome of a delivered response.
            loadingDialog.show();

            call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();

            SnackbarHelper.getInstance().showException(this, ex);
        }
    }

    private void populateFromIntent() {
        try {
            // This step is inside its own try, so a missing photo extra only logs and leaves the
            // default image.
            profilePicPath = getIntent().getExtras().getString("profilePic");

            ImageLoader.getInstance().displayImage("file://" + profilePicPath, profileImageView, ImageOptions.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        fullNameField.setText(getIntent().getExtras().getString("fullName"));
        usernameField.setText(getIntent().getExtras().getString("username"));
        mobileField.setText(getIntent().getExtras().getString("mobile"));
        locationField.setText(getIntent().getExtras().getString("location"));
        idNumberField.setText(getIntent().getExtras().getString("idNumber"));

        // Any value other than "male", ignoring case, selects the female icon.
        gender = getIntent().getExtras().getString("gender");

        referralCode = getIntent().getExtras().getString("refCode", "");

        if(gender.equalsIgnoreCase("male")) {
            maleIcon.setSelected(true);
        } else {
            femaleIcon.setSelected(true);
        }

        // The extra is read as epoch milliseconds, and a missing extra gives 0, the epoch itself.
        birthdayCalendar.setTime(new Date(getIntent().getExtras().getLong("birthday")));
        birthdayField.setText(displayDateFormat.format(birthdayCalendar.getTime()));

        emailField.setText(getIntent().getExtras().getString("email"));

        // Locations are fetched only if nothing is cached in app.locations.
        if(app.locations != null && app.locations.size() > 0) {
            setLocationAdapter();
        } else {
            loadLocations();
        }

        // With a referral code from the intent this starts the owner lookup. Without one it hides
        // the referral layout.
        updateReferralVisibility();
    }

    private void setLocationAdapter() {
        // Reads app.locations at call time, so it must be called after the cache is filled.
        PlaceSearchAdapter adapter = new PlaceSearchAdapter(this, app.locations);

        locationField.setAdapter(adapter);
    }

    private void updateReferralVisibility() {
        // The layout is not shown here. It becomes visible only after a successful lookup in
        // handleReferralUserResponse.
        if(referralCode != null && referralCode.length() > 0) {
            loadReferralUser();
        } else {
            referralLayout.setVisibility(View.GONE);
        }
    }

    private void handleLocationsResponse(HttpResponse response) {
        // Dismissed first so the loading dialog closes on the success, parse-error and HTTP-error
        // paths alike.
        loadingDialog.dismiss();

        if(response.isSuccessful()) {
            try {
                JSONArray jsonArray = new JSONArray(response.getMessage());

                int n = jsonArray.length();

                // Replaces the shared cache with a fresh list. If parsing fails partway,
                // app.locations keeps the options parsed so far.
                app.locations = new ArrayList<>();
                for(int i = 0; i < n; i++) {
                    Option option = ModelParser.parseAtoll(jsonArray.getJSONObject(i));
                    app.locations.add(option);
                }

                // Sorted before the adapter is built so the suggestions appear in
                // LocationComparator order.
                Collections.sort(app.locations, new LocationComparator());

                setLocationAdapter();
            } catch(Exception ex) {
                ex.printStackTrace();

                SnackbarHelper.getInstance().showException(this, ex);
            }
        } else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    private void handleReferralUserResponse(HttpResponse response) {
        loadingDialog.dismiss();

        if(response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());

                // An HTTP success with "success" false is still shown as an error, and the
                // referral layout stays hidden.
                if(jsonObject.getBoolean("success")) {
                    JSONObject userObject = jsonObject.getJSONObject("user");

                    String name = userObject.getString("user_name");
                    String profilePic = userObject.getString("profile_pic");

                    try {
                        // Failures loading the referrer's photo are ignored, so the name and code
                        // are still shown.
                        ImageLoader.getInstance().displayImage(profilePic, profilePhotoView);
                    } catch(Exception ex) {

                    }

                    referralCodeText.setText(referralCode);
                    nameText.setText(name);

                    referralLayout.setVisibility(View.VISIBLE);
                } else {
                    SnackbarHelper.getInstance().showError(this, response);
                }
            } catch(Exception ex) {
                ex.printStackTrace();

                SnackbarHelper.getInstance().showException(this, ex);
            }
        } else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    private void handleRegisterResponse(HttpResponse response, String mobile) {
        loadingDialog.dismiss();

        if(response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());

                if(jsonObject.getBoolean("success")) {
                    Intent intent = new Intent(this, VerificationCodeActivity.class);
                    // CLEAR_TASK with NEW_TASK removes the registration screens from the back
                    // stack, so back from verification does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("mobile", mobile);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    SnackbarHelper.getInstance().showError(this, response);
                }
            } catch(Exception ex) {
                ex.printStackTrace();

                SnackbarHelper.getInstance().showException(this, ex);
            }
        } else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    class LocationComparator implements Comparator<Option> {
        @Override
        public int compare(Option first, Option second) {
            // Orders by toString using case-sensitive String.compareTo. For example, "Zeta" sorts
            // before "alpha" because upper-case letters have lower code points.
            return first.toString().compareTo(second.toString());
        }
    }
}
