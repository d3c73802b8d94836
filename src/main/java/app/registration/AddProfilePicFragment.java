/*
 * Lets the user set a profile picture during registration by taking a photo or picking an image,
 * then hands the chosen file's path to RegisterActivity. A tap on the add-photo text opens
 * PhotoChoiceDialog. The choice goes through a permission check and then to the camera or gallery
 * intent. onActivityResult turns the result into a File and shows it in PhotoPreviewDialog, and
 * onImageReady stores the path and advances. The camera path keeps its target file in photoPath,
 * which onSaveInstanceState and onViewStateRestored carry across recreation. storagePermission
 * must be chosen in onCreateView before any permission check reads it.
 */
package app.registration;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.dialog.PhotoChoiceDialog;
import app.dialog.PhotoPreviewDialog;
import app.contacts.FileUtils;
import mv.com.dhiraagu.youth.R;

public class AddProfilePicFragment extends Fragment implements View.OnClickListener, PhotoChoiceDialog.PhotoChoiceListener,
        PhotoPreviewDialog.PreviewListener{

    /**
     * This is the path of the temp file the camera app writes into. It is set before the camera
     * launches, cleared once its result arrives, and saved in onSaveInstanceState, because the
     * fragment can be recreated while the camera app is in front.
     */
    private String photoPath;
    /**
     * Holds the storage permission name for this device's SDK level. chooseStoragePermission sets
     * it in onCreateView and every camera and gallery check reads it, so it is null until the view
     * is created.
     */
    private String storagePermission;

    /**
     * The hosting activity, cast in onCreateView. It holds the registration data and the shared
     * continue button, so this fragment only writes fields on it and calls its continue methods.
     */
    private RegisterActivity registerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        registerActivity = (RegisterActivity) getActivity();
        registerActivity.setCurrentStep("1");

        //inflate view
        View view = inflater.inflate(R.layout.fragment_add_profile_pic, container, false);

        //listeners
        view.findViewById(R.id.textViewAddPhoto).setOnClickListener(this);
        // All steps share the activity's continue button, so each step sets itself as the listener
        // and the continue branch of onClick then runs here.
        registerActivity.continueButton.setOnClickListener(this);
        // Shown without any check because a picture is not needed to go on: the continue branch of
        // onClick advances without touching profilePicPath.
        registerActivity.continueStyler.show();

        chooseStoragePermission();

        return view;
    }

    public static AddProfilePicFragment newInstance(){
        AddProfilePicFragment addProfilePicFragment = new AddProfilePicFragment();

        //args
        Bundle args = new Bundle();
        // The bundle stays empty; the fragment reads and writes its data only through
        // RegisterActivity.
        addProfilePicFragment.setArguments(args);

        return addProfilePicFragment;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.textViewAddPhoto){
            PhotoChoiceDialog photoChoiceDialog = new PhotoChoiceDialog();
            photoChoiceDialog.setListener(this);
            photoChoiceDialog.show(getChildFragmentManager(), "PhotoChoiceDialogFragment");
        }

        if(v.getId() == R.id.textViewContinue){
            registerActivity.continueFromProfilePic();
        }
    }

    @Override
    public void onChoose(String choice) {
        // Matching ignores case, and any other choice string does nothing.
        if(choice.equalsIgnoreCase("camera")){
            checkCameraPermissions();
        }
        else if(choice.equalsIgnoreCase("gallery")){
            checkGalleryPermissions();
        }
    }

    private void checkCameraPermissions(){
        // Both camera and storage must already be granted to open the camera at once. Otherwise
        // both are requested together under code 21, which onRequestPermissionsResult maps back to
        // openCamera.
        if((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getActivity(), storagePermission) == PackageManager.PERMISSION_GRANTED)){
            openCamera();
        }
        else{
            String[] permissions = {Manifest.permission.CAMERA, storagePermission};
            requestPermissions(permissions, 21);
        }
    }

    private void checkGalleryPermissions(){
        // The gallery needs only the storage permission, and code 22 routes the grant back to
        // openGallery.
        if(ContextCompat.checkSelfPermission(getActivity(), storagePermission) != PackageManager.PERMISSION_GRANTED){
            String[] permissions = {storagePermission};
            requestPermissions(permissions, 22);
        }
        else{
            openGallery();
        }
    }

    private void chooseStoragePermission(){
        // On SDK 33, for example, the camera path then checks CAMERA plus READ_MEDIA_IMAGES, and
        // the gallery path checks READ_MEDIA_IMAGES alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            //storage permission READ_MEDIA_IMAGES is used for SDK version 33 and higher
            storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            //storage permission READ_EXTERNAL_STORAGE is used for SDK version 29 to 32
            storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        else{
            //storage permission WRITE_EXTERNAL_STORAGE is used for SDK version lower than 29
            storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    private void openCamera(){
        // Checked again because openCamera is also reached from onRequestPermissionsResult, which
        // looks only at the first grant result (CAMERA). If storage was refused, this reaches the
        // else branch and its denied toast.
        if((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getActivity(), storagePermission) == PackageManager.PERMISSION_GRANTED)){

            try{
                //launch camera to capture image
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                //create image file
                String imageTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // createTempFile adds a random part between this prefix and ".jpg", so two
                // captures in the same second still get distinct files. The new file starts out
                // empty.
                String imageFileName = "JPEG_"+imageTimeStamp+"_";
                File picturesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File imageFile = File.createTempFile(imageFileName, ".jpg", picturesDir);

                // Stored before launch so that onActivityResult, or a recreated fragment, knows
                // which file the camera writes into.
                photoPath = imageFile.getAbsolutePath();

                // The authority is the package name plus ".provider". getUriForFile throws if no
                // FileProvider with that authority covers this directory, and the catch below
                // turns that into the unable-to-start-camera toast.
                Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".provider", imageFile);

                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                captureIntent.putExtra("return-data", false);

                //for API 21 and lower, grant uri access explicitly through clip data
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
                    captureIntent.setClipData(ClipData.newRawUri("", photoUri));
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Request code 31 marks camera results in onActivityResult.
                startActivityForResult(captureIntent, 31);
            }catch(Exception e){
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.unable_to_start_camera_application), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery(){
        if(ContextCompat.checkSelfPermission(getActivity(), storagePermission) != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        // Request code 32 marks gallery results. ACTION_GET_CONTENT returns a content Uri rather
        // than a file path, which onActivityResult resolves through FileUtils.
        startActivityForResult(galleryIntent, 32);
    }

    @Override
    public void onImageReady(File imageFile) {
        // PhotoPreviewDialog calls this once the user accepts the previewed file. The absolute
        // path is stored on the activity and the step advances at once, without the continue
        // button.
        registerActivity.profilePicPath = imageFile.getAbsolutePath();
        registerActivity.continueFromProfilePic();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //on camera intent
        if(requestCode == 31 && resultCode == Activity.RESULT_OK){
            // openCamera sets photoPath before launch, or onViewStateRestored restores it if the
            // fragment was recreated while the camera was open.
            File selectedFile = new File(photoPath);

            //check if the file exists and that a recreated fragment has not shown its preview already
            if(selectedFile.isFile() && selectedFile.exists()
                    && getChildFragmentManager().findFragmentByTag("PhotoPreviewDialogFragment") == null){
                //preview the file
                PhotoPreviewDialog photoPreviewDialog = new PhotoPreviewDialog();
                photoPreviewDialog.setListener(this);
                photoPreviewDialog.setFile(selectedFile);

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // commitAllowingStateLoss lets the dialog be added even if the activity's state
                // was already saved when the result arrived, at the cost of the dialog being lost
                // if that state is later restored.
                transaction.add(photoPreviewDialog, "PhotoPreviewDialogFragment").commitAllowingStateLoss();
            }
        }
        // The capture is over, so a recreated fragment does not preview its file again.
        if(requestCode == 31){
            // This runs for every result code, so a cancelled capture clears photoPath too.
            photoPath = null;
        }

        //on gallery intent
        if(requestCode == 32 && resultCode == Activity.RESULT_OK){
            try{
                // A null data Intent, a null Uri or a null path from FileUtils throws here or at
                // new File, and the catch below shows the unable-to-open toast.
                Uri uri = data.getData();
                String path = FileUtils.getPath(getActivity(), uri);
                File selectedFile = new File(path);

                //check if the file exists
                if(selectedFile.isFile() && selectedFile.exists()){
                    //preview the file
                    PhotoPreviewDialog photoPreviewDialog = new PhotoPreviewDialog();
                    photoPreviewDialog.setListener(this);
                    photoPreviewDialog.setFile(selectedFile);

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(photoPreviewDialog, "PhotoPreviewDialogFragment").commitAllowingStateLoss();
                }
            }catch(Exception e){
                Toast.makeText(getActivity(), getString(R.string.unable_to_open_file), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 21:
                // Only the first result, CAMERA, is checked. openCamera checks both permissions
                // again and reports a storage refusal itself.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openCamera();
                }
                else{
                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;

            case 22:
                // Code 22 asked only for storage, so the first result is the whole answer.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openGallery();
                }
                else{
                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //set current screen name for analytics
        App application = (App) getActivity().getApplication();
        // The screen name and the class argument are both the simple class name, here
        // AddProfilePicFragment.
        application.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try{
            if(photoPath != null){
                // The key must match the one read in onViewStateRestored. Nothing is stored unless
                // a capture has been started and its result is still to come.
                outState.putString("profilePicturePath", photoPath);
            }
        }catch(Exception e){}

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        try{
            // On first creation savedInstanceState is null, so containsKey throws and the empty
            // catch leaves photoPath as it is.
            if(savedInstanceState.containsKey("profilePicturePath")){
                photoPath = savedInstanceState.getString("profilePicturePath");
            }
        }catch(Exception e){}

        //re-init preview dialog
        try{
            // Shows the preview after recreation when the camera has written the file of a capture
            // whose result is still to come. If photoPath is null, new File throws and the catch
            // skips the preview.
            File selectedFile = new File(photoPath);

            //check if the file exists and is not the empty temp file
            if(selectedFile.isFile() && selectedFile.exists() && selectedFile.length() > 0){
                //preview the file
                PhotoPreviewDialog photoPreviewDialog = new PhotoPreviewDialog();
                photoPreviewDialog.setListener(this);
                photoPreviewDialog.setFile(selectedFile);

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The dialog is added under the same tag that onActivityResult looks up. A camera
                // result for the same capture that arrives later then finds it and does not add a
                // second preview.
                transaction.add(photoPreviewDialog, "PhotoPreviewDialogFragment").commitAllowingStateLoss();
            }
        }catch(Exception e){}
    }
}
