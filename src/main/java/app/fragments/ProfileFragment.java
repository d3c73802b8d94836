/*
 * Shows the signed-in user's profile header (avatar, name, location) above a three-page tab pager,
 * and lets the user replace the avatar with a camera photo or a gallery pick. The profile comes
 * from the application's cached wallet, or is fetched from the user endpoint and parsed into that
 * cache when none is cached. An avatar change runs through the choice dialog, a runtime permission
 * request, an activity for result, then compression and a multipart upload whose success triggers
 * a fresh profile load. imagePath is the state shared across these steps: it is set when a capture
 * file is made or a gallery file resolved, saved and restored with instance state, and cleared
 * once the image is sent or a capture is cancelled. onCreateView has to run before the other
 * methods, because it binds the views, builds the loading dialog and picks the storage permission.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.activities.SettingsActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.norbeto.android.youthapp.custom.views.NonSwipeableViewPager;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mv.com.dhiraagu.youth.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.callback.ResponseCallback;
import app.contacts.FileUtils;
import app.contacts.ImageOptions;
import app.contacts.LoadingDialog;
import app.contacts.ModelParser;
import app.contacts.PreferenceStore;
import app.contacts.SnackbarHelper;
import app.dialog.PhotoChoiceDialog;
import app.dialog.ReferralDialog;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

/**
 * Acts as the click listener for the host's settings view, the avatar area and the refer-a-friend
 * view, and as the listener of the photo choice dialog.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, PhotoChoiceDialog.PhotoChoiceListener {
    private App app;
    private MainActivity mainActivity;
    private PreferenceStore preferenceStore;
    /**
     * Path of the avatar image waiting to be previewed and uploaded; empty means nothing is
     * pending.
     */
    private String imagePath = "";
    private LinearLayout contentLayout;
    private CustomProgressView progressView;
    private RelativeLayout profilePicLayout;
    private CircleImageView profileImage;
    private EditText fullNameField;
    private EditText locationField;
    private TabLayout tabLayout;
    public NonSwipeableViewPager viewPager;
    private LoadingDialog progressDialog;
    private TextView referAFriendView;
    /**
     * Pages of the pager, built on the first showProfile call and reused after that; the adapter
     * reads its count and items straight from this list.
     */
    public List<Fragment> fragments = new ArrayList<>();
    private ProfilePagerAdapter pagerAdapter;
    /**
     * Set by selectStoragePermission from onCreateView; every permission check below passes it to
     * checkSelfPermission, so it must be set before any photo choice is handled.
     */
    private String storagePermission;

    /**
     * Asks for camera and storage together if either is missing, under request code 21, which
     * onRequestPermissionsResult sends back to openCamera; if both are already granted it opens
     * the camera at once.
     */
    private void requestCameraPermission() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), storagePermission) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[] {Manifest.permission.CAMERA, storagePermission};
            requestPermissions(permissions, 21);
        } else {
            openCamera();
        }
    }

    /**
     * Same flow for a gallery pick: storage only, under request code 22, which leads back to
     * openGallery.
     */
    private void requestGalleryPermission() {
        if(ContextCompat.checkSelfPermission(getActivity(), storagePermission) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[] {storagePermission};
            requestPermissions(permissions, 22);
        } else {
            openGallery();
        }
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    private void openGallery() {
        // Checked again here because onRequestPermissionsResult reads only the first grant result
        // before calling in.
        if(ContextCompat.checkSelfPermission(getActivity(), storagePermission) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any app that can return image content may answer; the pick comes back to
        // onActivityResult as request code 32.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 32);
    }

    private void selectStoragePermission() {
        // Chooses by API level: 33 and up uses READ_MEDIA_IMAGES, 29 to 32 uses
        // READ_EXTERNAL_STORAGE, and below 29 uses WRITE_EXTERNAL_STORAGE. For example, a device
        // on API 30 gets READ_EXTERNAL_STORAGE.
        int sdkVersion = Build.VERSION.SDK_INT;

        storagePermission = sdkVersion >= 33 ? android.Manifest.permission.READ_MEDIA_IMAGES :
                sdkVersion >= 29 ? android.Manifest.permission.READ_EXTERNAL_STORAGE :
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }
    
    /**
     * Scales the image to fit within 500 by 500 pixels and writes it as an 80-quality JPEG in a
     * "compressed" folder of the external cache directory, then returns the new file. It returns
     * null when the source does not exist or compression throws.
     */
    private File compressImage(File file) {
        try {
            if(file.exists()) {
                File compressedImage = new Compressor(getActivity())
                        .setMaxWidth(500)
                        .setMaxHeight(500)
                        .setQuality(80)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(new File(getActivity().getExternalCacheDir(), "compressed").getAbsolutePath())
                        .compressToFile(file);
                long length = compressedImage.length();
                // Logs the size in whole kilobytes; for example, 153600 bytes logs as 150.
                Log.d("NewImage", "Size: " + (length/1024));
                return compressedImage;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the current user and hands the response to onProfileLoaded. The progress view shown
     * here is hidden by that handler on success and on failure alike.
     */
    private void loadProfile() {
        try {
            HttpRequest httpRequest = new HttpRequest("https://api.backend.example/api/user", HttpRequest.HttpMethod.GET);
            ApiCall apiCall = new ApiCall(getActivity(), httpRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    onProfileLoaded(httpResponse);
                }
            });
            progressView.show();
            apiCall.execute();
        } catch(Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    /**
     * Fetches the user's referral code behind the modal loading dialog, which onReferralCodeLoaded
     * dismisses before it reads the result.
     */
    private void loadReferralCode() {
        try {
            HttpRequest httpRequest = new HttpRequest("https://api.backend.example/api/user/referral_code", HttpRequest.HttpMethod.GET);
            ApiCall apiCall = new ApiCall(getActivity(), httpRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    onReferralCodeLoaded(httpResponse);
                }
            });
            progressDialog.show();
            apiCall.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the cached wallet and binds the pager. Callers must set the wallet
     * first, as onProfileLoaded and onActivityCreated do.
     */
    private void showProfile() {
        try {
            // A failed image load is only logged, so the name and location below are still filled
            // in.
            ImageLoader.getInstance().displayImage(app.getWallet().getAvatarUrl(), profileImage, ImageOptions.displayOptions);
        } catch(Exception e) {
            e.printStackTrace();
        }
        fullNameField.setText(app.getWallet().getFullName());
        // A null or empty location shows the not-available string instead.
        if(app.getWallet().getLocation() != null && app.getWallet().getLocation().length() > 0) {
            locationField.setText(app.getWallet().getLocation());
        } else {
            locationField.setText(R.string.n_a);
        }
        // Pages are created only while the list is empty, so a later call, such as the reload
        // after an avatar upload, keeps the same page instances.
        if(fragments.size() == 0) {
            fragments.add(ProfilePageFragment.newInstance());
            fragments.add(ReferralsFragment.newInstance());
            fragments.add(ReferralLeaderboardFragment.newInstance());
        }
        // A new adapter on the child fragment manager is set on every call, and the tabs are
        // rewired to it so that they take their titles from getPageTitle.
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The content stays hidden until a profile has been shown once.
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the parsed user as the wallet before showProfile reads it. Parse or display errors
     * and HTTP failures go to a snackbar, and the progress view is hidden in every case.
     */
    private void onProfileLoaded(HttpResponse httpResponse) {
        if(httpResponse.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getMessage());
                app.setWallet(ModelParser.parseUser(jsonObject));
                showProfile();
            } catch(Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            SnackbarHelper.getInstance().showError(getActivity(), httpResponse);
        }
        progressView.hide();
    }

    /**
     * On success, opens the referral dialog with the body's referral_code value. HTTP failures and
     * parse errors only close the loading dialog and show no message.
     */
    private void onReferralCodeLoaded(HttpResponse httpResponse) {
        progressDialog.dismiss();
        if(httpResponse.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getMessage());
                ReferralDialog.newInstance(jsonObject.getString("referral_code")).show(getChildFragmentManager(), "MyReferralCodeDialogFragment");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onAvatarUploaded(HttpResponse httpResponse) {
        // Dismisses the dialog that uploadAvatar showed. HTTP failures and parse errors are only
        // logged.
        progressDialog.dismiss();
        if(httpResponse.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getMessage());
                // Reloads only when the body's success flag is true; any other result leaves the
                // locally shown picture in place. Once uploaded, the image is no longer pending.
                if(jsonObject.getBoolean("success")) {
                    imagePath = "";
                    loadProfile();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openCamera() {
        // Both permissions are checked again, for the same reason as in openGallery.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), storagePermission) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The camera writes to a file made here rather than returning image data; the result
            // comes back as request code 31.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The name prefix is JPEG_ plus a yyyyMMdd_HHmmss timestamp and an underscore, and
            // createTempFile adds random digits and .jpg to keep each file unique.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            // Stored before launch because the result intent carries no path; onActivityResult and
            // the state restore read it from here.
            imagePath = image.getAbsolutePath();
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider that the app declares.
            Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".provider", image);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("return-data", false);
            // On API 21 and below, the URI and its read/write grant are attached through ClipData
            // and flags so that the camera app can write to it.
            if(Build.VERSION.SDK_INT <= 21) {
                intent.setClipData(ClipData.newRawUri("", photoUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            startActivityForResult(intent, 31);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.unable_to_start_camera_application), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compresses the pending image and POSTs it to the user endpoint as the "avatar" part of a
     * multipart form; onAvatarUploaded handles the reply.
     */
    private void uploadAvatar() {
        try {
            HttpRequest httpRequest = new HttpRequest("https://api.backend.example/api/user", HttpRequest.HttpMethod.POST);
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MediaType.parse("multipart/form-data"));
            // Errors while compressing or typing the file are only logged here, and the code goes
            // on to build and send the body.
            try {
                File file = compressImage(new File(imagePath));
                if (file.exists()) {
                    // The part is always named avatar.jpg, whatever the source file is called.
                    String fileName = "avatar.jpg";
                    // The MIME type comes from the text after the last dot in the compressed
                    // file's name; for example, a name ending in .jpg gives jpg and then
                    // image/jpeg.
                    String[] fileNameSplit = file.getName().split("\\.");
                    String fileExtension = fileNameSplit[fileNameSplit.length-1];
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
                    // The file is attached only if its MIME type contains "image".
                    if (mimeType.toLowerCase(Locale.getDefault()).contains("image")) {
                        RequestBody imageBody = RequestBody.create(MediaType.parse(mimeType), file);
                        multipartBuilder.addFormDataPart("avatar", fileName, imageBody);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            httpRequest.setMultipartBody(multipartBuilder.build());
            ApiCall apiCall = new ApiCall(getActivity(), httpRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    onAvatarUploaded(httpResponse);
                }
            });
            // The dialog stays up until onAvatarUploaded dismisses it.
            progressDialog.show();
            apiCall.execute();
            // Sent, so the image is no longer pending: a restored view or a later result does not
            // send it again.
            imagePath = "";
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows a cached wallet directly and fetches from the server only when there is none.
        if(app.getWallet() != null) {
            showProfile();
        } else {
            loadProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 31 is the camera capture into the file named by imagePath, and code 32 is a gallery
        // pick.
        if(requestCode == 31 && resultCode == Activity.RESULT_OK) {
            File file = new File(imagePath);
            if(file.isFile() && file.exists()) {
                try {
                    // The new picture is previewed locally before the upload; a failed preview
                    // does not stop the upload.
                    ImageLoader.getInstance().displayImage("file://"+file.getAbsolutePath(), profileImage, ImageOptions.displayOptions);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                uploadAvatar();
            }
        }
        if(requestCode == 31 && resultCode != Activity.RESULT_OK) {
            // A cancelled capture leaves only the empty file made for it, which is not to be shown
            // or sent.
            imagePath = "";
        }
        if(requestCode == 32 && resultCode == Activity.RESULT_OK) {
            try {
                // The returned content URI is resolved to a file path by FileUtils. Any exception
                // on the way, including one from a null result intent, shows the unable-to-open
                // toast.
                String filePath = FileUtils.getPath(getActivity(), data.getData());
                File file = new File(filePath);
                if(file.isFile() && file.exists()) {
                    imagePath = filePath;
                    try {
                        ImageLoader.getInstance().displayImage("file://"+file.getAbsolutePath(), profileImage, ImageOptions.displayOptions);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    uploadAvatar();
                }
            } catch(Exception e) {
                Toast.makeText(getActivity(), getString(R.string.unable_to_open_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Settings is matched by id because its view belongs to MainActivity; the other two views
        // are matched by reference.
        if(view.getId() == R.id.layoutSettings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }
        if(view == profilePicLayout) {
            PhotoChoiceDialog dialog = new PhotoChoiceDialog();
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), "PhotoChoiceDialogFragment");
        }
        if(view == referAFriendView) {
            loadReferralCode();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws; the fragment sets the host's title
        // and selected tab and takes over its settings click.
        app = (App) getActivity().getApplication();
        mainActivity = (MainActivity) getActivity();
        mainActivity.setToolbarTitle(getString(R.string.profile));
        mainActivity.selectProfileTab();
        mainActivity.settingsLayout.setOnClickListener(this);
        preferenceStore = new PreferenceStore(getActivity());
        progressDialog = new LoadingDialog(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        contentLayout = rootView.findViewById(R.id.layoutContent);
        progressView = rootView.findViewById(R.id.customProgress);
        profilePicLayout = rootView.findViewById(R.id.layoutProfilePic);
        profilePicLayout.setOnClickListener(this);
        profileImage = rootView.findViewById(R.id.imageViewPhoto);
        fullNameField = rootView.findViewById(R.id.editTextFullName);
        locationField = rootView.findViewById(R.id.editTextLocation);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        viewPager = rootView.findViewById(R.id.viewPager);
        referAFriendView = rootView.findViewById(R.id.tvReferAFriend);
        referAFriendView.setOnClickListener(this);
        // Must run before any permission check reads storagePermission.
        selectStoragePermission();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 21 and 22 are handled. A grant is judged by the first result alone, and the
        // opener then checks every permission it needs.
        switch(requestCode) {
            case 21:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
            case 22:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar and analytics work is skipped while this page is not visible; setUserVisibleHint
        // calls back in when it becomes visible.
        if(!getUserVisibleHint()) {
            return;
        }
        // Shows settings in place of notifications on the host; onStop swaps them back.
        mainActivity.notificationLayout.setVisibility(View.GONE);
        mainActivity.settingsLayout.setVisibility(View.VISIBLE);

        App app = (App) getActivity().getApplication();
        // The analytics screen name and class are both the fragment's simple class name.
        app.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (imagePath != null) {
                // Keeps the pending path, so that a capture result that arrives after the fragment
                // is recreated can still find its file.
                outState.putString("profilePicturePath", imagePath);
            }
        } catch(Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mainActivity.notificationLayout.setVisibility(View.VISIBLE);
        mainActivity.settingsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        try {
            if(savedInstanceState.containsKey("profilePicturePath")) {
                imagePath = savedInstanceState.getString("profilePicturePath");
            }
        } catch(Exception e) {
        }
        try {
            // A cancelled capture whose result is still to come leaves only its empty file, which
            // is neither shown nor sent.
            File file = new File(imagePath);
            if(file.isFile() && file.exists() && file.length() > 0) {
                try {
                    ImageLoader.getInstance().displayImage("file://"+file.getAbsolutePath(), profileImage, ImageOptions.displayOptions);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                uploadAvatar();
            }
        } catch(Exception e) {
        }
    }

    @Override
    public void onChoose(String choice) {
        if(choice.equalsIgnoreCase("camera")) {
            requestCameraPermission();
        } else if(choice.equalsIgnoreCase("gallery")) {
            requestGalleryPermission();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /**
     * Serves the pages straight from the fragments list, with titles fixed by position and an
     * empty title after the third.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {
        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return "Profile";
                case 1: return "My Referrals";
                case 2: return "Referrals Leaderboard";
                default: return "";
            }
        }
    }

}
