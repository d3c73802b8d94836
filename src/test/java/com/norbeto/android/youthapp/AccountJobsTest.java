/*
 * Drives the app through Robolectric, one test per account job, plus tests of the sign-up checks,
 * of recreation as on rotation and of the splash version branches. Every test first calls
 * Host.backend(), and later calls read recorded SMS codes from it. The helpers at the top click
 * views, pump the main looper, find dialog fragments by tag, follow the activity each step starts,
 * and recreate an activity through its controller. After each test resetVersions puts back
 * Backend's static versions and clears the stored token.
 */
package com.norbeto.android.youthapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.norbeto.android.youthapp.activities.GetStartedActivity;
import com.norbeto.android.youthapp.activities.LoginActivity;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.activities.OnBoardingActivity;
import com.norbeto.android.youthapp.activities.ReferralActivity;
import com.norbeto.android.youthapp.activities.RegisterActivity;
import com.norbeto.android.youthapp.activities.RegisterReviewActivity;
import com.norbeto.android.youthapp.activities.SplashActivity;
import com.norbeto.android.youthapp.activities.VerificationCodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import app.contacts.PreferenceStore;
import app.fragments.ProfilePageFragment;
import app.model.Option;
import app.registration.BirthdayFragment;
import app.registration.EmailFragment;
import app.registration.IdNumberFragment;
import app.registration.LocationFragment;
import app.registration.MobileFragment;
import app.registration.UsernameFragment;
import app.verify.EnterMobileFragment;
import app.verify.VerifyMobileFragment;

import backend.Backend;

import org.json.JSONObject;

import host.AccountDevices;
import host.Host;

import mv.com.dhiraagu.youth.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** The account jobs (start, version check, onboarding, log in, sign up, referral, log out) from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AccountJobsTest {

    // ---- helpers: drive the app as a user would

    static Activity follow(Activity a) throws Exception {
        // Every test follows activities with this one pair of values, so changing them changes
        // every job test.
        return Host.follow(a, 12000, 1500);
    }

    static Activity startWithToken(String token) throws Exception {
        // The token is written before configureHttp, so it is in place when the HTTP setup is
        // rebuilt. The tests use an empty token to start logged out and a bad one to get a 401.
        new PreferenceStore(RuntimeEnvironment.getApplication()).setAccessToken(token);
        ((App) RuntimeEnvironment.getApplication()).configureHttp();
        return Host.start();
    }

    static void click(Activity a, int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // click on a view that does nothing.
        assertTrue(a.findViewById(id).performClick());
        Host.pump(100);
    }

    static DialogFragment dialog(FragmentManager fm, String tag) {
        // Pumps first, because a dialog fragment shown by the click before is committed later;
        // null means no fragment has that tag.
        Host.pump(200);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    static void clickIn(DialogFragment d, int id) {
        d.getDialog().findViewById(id).performClick();
        Host.pump(200);
    }

    static String snackbar(Activity a) {
        TextView t = a.findViewById(R.id.snackbar_text);
        // null when the activity has no snackbar text view, that is, when no snackbar is showing.
        return t == null ? null : t.getText().toString();
    }

    /**
     * Moves from x 300 to x 80 across three events over 60 ms, a leftward drag that the onboarding
     * test expects to turn the page.
     */
    static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 80, 300, 0));
        Host.pump(100);
    }

    static Fragment step(RegisterActivity reg) {
        return reg.getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder);
    }

    /** Types into a sign-up step and continues. */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // The longer pump after continue gives any request and fragment change time to finish
        // before the next step is looked up.
        click(a, R.id.textViewContinue);
        Host.pump(1200);
    }

    static void pickDate(int year, int month, int day) {
        // Uses the latest dialog shown, so the birthday field must have been clicked just before.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePicker, so month 4 is the fifth month and is later
        // read back as 05.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump(800);
    }

    /** Rebuilds the activity as a rotation does: its state is saved and a new instance restores it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T a) {
        // Reads the ActivityController that Robolectric's shadow keeps in its controller field,
        // because recreate needs it.
        ActivityController<T> controller = ReflectionHelpers.getField(Shadows.shadowOf(a), "controller");
        // recreate saves the state, destroys the instance and builds a new one; the old reference
        // is stale after this, so callers must go on with the returned one.
        T again = controller.recreate().get();
        Host.pump(300);
        return again;
    }

    @After
    public void resetVersions() {
        // These versions are static fields, so without this a test that raised them would make the
        // next test see an update.
        Backend.currentVersion = "1.0";
        Backend.minimumVersion = "1.0";
        new PreferenceStore(RuntimeEnvironment.getApplication()).setAccessToken("");
    }

    // ---- jobs

    /** Job 1: with a token the chain reaches MainActivity with the user loaded; without one, onboarding. */
    @Test
    public void startRunsTheChain() throws Exception {
        Host.backend();
        Activity main = Host.startLoggedIn("7771002");
        assertTrue(main instanceof MainActivity);
        // The wallet's username shows that the user for the logged-in mobile was loaded.
        assertEquals("hassan", ((App) main.getApplication()).getWallet().getUsername());
        // The same start with an empty token ends on onboarding instead.
        assertTrue(follow(startWithToken("")) instanceof OnBoardingActivity);
    }

    /** Job 2: update_available asks; No goes on into the app. */
    @Test
    public void updateAvailableAsksAndNoEntersTheApp() throws Exception {
        Host.backend();
        // Raising only currentVersion gives the optional update branch;
        // versionBranchesAndUnauthorized raises minimumVersion too, for the required one.
        Backend.currentVersion = "2.0";
        Activity splash = follow(startWithToken(""));
        assertTrue(splash instanceof SplashActivity);
        // The question is looked up by tag in the splash's own fragment manager.
        DialogFragment ask = dialog(((FragmentActivity) splash).getSupportFragmentManager(), "ConfirmationDialogFragment");
        assertNotNull(ask);
        clickIn(ask, R.id.textViewNo);
        // Answering No lets the same splash go on to onboarding.
        assertTrue(follow(splash) instanceof OnBoardingActivity);
    }

    /** Job 3: the intro pages by Next and swipe, Skip to GetStarted, whose Log in opens LoginActivity. */
    @Test
    public void onboardingLeadsToGetStarted() throws Exception {
        Host.backend();
        Activity on = follow(startWithToken(""));
        ViewPager pager = on.findViewById(R.id.viewPager);
        // There are four intro pages; Next moves one page and the swipe moves one more.
        assertEquals(4, pager.getAdapter().getCount());
        click(on, R.id.textViewNext);
        assertEquals(1, pager.getCurrentItem());
        // Driven by raw touch events, so it checks that this pager still pages under a finger.
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        // GetStarted's art pans never end; paced frames (at vsync times, as on a device) let time pass.
        ShadowChoreographer.setPaused(true);
        click(on, R.id.textViewSkip);
        Activity gs = follow(on);
        assertTrue(gs instanceof GetStartedActivity);
        // The GetStarted logo view must hold an animated GIF drawable, not a still image.
        assertTrue(((GifImageView) gs.findViewById(R.id.imageViewLogoAnim)).getDrawable() instanceof GifDrawable);
        click(gs, R.id.textViewLogin);
        assertTrue(follow(gs) instanceof LoginActivity);
    }

    /** Job 4: mobile, a wrong code shows the server's error, resend after the timer, the right code enters the app. */
    @Test
    public void logInBySmsCode() throws Exception {
        Host.backend();
        LoginActivity login = (LoginActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.editTextNumber)).setText("777100");
        // A six-digit number is expected to be refused, so the holder still shows
        // EnterMobileFragment.
        click(login, R.id.textViewContinue);
        Host.pump(800);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder) instanceof EnterMobileFragment);
        // The number reaches the server as typed, plus sign included.
        ((EditText) login.findViewById(R.id.editTextNumber)).setText("+9607779999");
        click(login, R.id.textViewContinue);
        Host.pump(1500);
        // An unregistered number comes back as the server's message in a snackbar, with the number
        // as typed.
        assertEquals("No account is registered with +9607779999", snackbar(login));
        ((EditText) login.findViewById(R.id.editTextNumber)).setText("7771003");
        click(login, R.id.textViewContinue);
        Host.pump(1500);
        Fragment verify = login.getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder);
        assertTrue(verify instanceof VerifyMobileFragment);
        // The code field has the same editTextNumber id as the mobile field, so it is looked up
        // inside the verify fragment's own view.
        EditText code = verify.getView().findViewById(R.id.editTextNumber);
        code.setText("000000");
        click(login, R.id.textViewContinue);
        Host.pump(1500);
        assertEquals("The verification code is incorrect.", snackbar(login));
        // The first code is read now so that the resent one can be compared with it.
        String first = Host.backend().lastSmsCode("7771003");
        // Idling 122 seconds of main-looper time lets the resend timer run out, after which the
        // timeout layout must be visible.
        ShadowLooper.idleMainLooper(122, TimeUnit.SECONDS);
        Host.pump(800);
        assertEquals(View.VISIBLE, verify.getView().findViewById(R.id.layoutTimeout).getVisibility());
        assertTrue(verify.getView().findViewById(R.id.textViewSmsRetry).performClick());
        Host.pump(1500);
        String second = Host.backend().lastSmsCode("7771003");
        // After the resend the field must be enabled again, and the server must have issued a
        // different code.
        assertTrue(code.isEnabled() && !second.equals(first));
        code.setText(second);
        click(login, R.id.textViewContinue);
        Activity main = follow(login);
        assertTrue(main instanceof MainActivity);
        // The wallet's username confirms the logged-in user is the one for this mobile.
        assertEquals("mariyam", ((App) main.getApplication()).getWallet().getUsername());
    }

    /** Job 4, recreated on the code step (as on rotation): the step and its mobile stay, and the code enters the app. */
    @Test
    public void logInKeepsTheCodeStepWhenRecreated() throws Exception {
        Host.backend();
        LoginActivity login = (LoginActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.editTextNumber)).setText("7771001");
        click(login, R.id.textViewContinue);
        Host.pump(1500);
        // From here on the old login is stale; the recreated instance must still hold the verify
        // step and its mobile.
        login = recreate(login);
        Fragment verify = login.getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder);
        assertTrue(verify instanceof VerifyMobileFragment);
        ((EditText) verify.getView().findViewById(R.id.editTextNumber)).setText(Host.backend().lastSmsCode("7771001"));
        click(login, R.id.textViewContinue);
        assertTrue(follow(login) instanceof MainActivity);
    }

    /** Job 5, the review recreated (as on rotation): the picked birthday and referral code stay, and a cancelled camera keeps the photo. */
    @Test
    public void reviewKeepsChoicesWhenRecreated() throws Exception {
        Host.backend();
        // Permissions are granted up front so no permission request interrupts the camera and
        // gallery paths.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        File photo = File.createTempFile("photo_", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 JPEG is enough to give a readable photo file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The extras use the same keys that RegisterActivity.continueFromEmail sets, so the review
        // starts as if the nine steps had just ended.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterReviewActivity.class)
                .putExtra("profilePic", photo.getAbsolutePath()).putExtra("fullName", "Review Keeper")
                .putExtra("username", "keeper1").putExtra("mobile", "7779002").putExtra("location", "Male")
                .putExtra("idNumber", "A900901").putExtra("gender", "female").putExtra("email", "")
                .putExtra("birthday", new GregorianCalendar(2000, 0, 1).getTimeInMillis());
        RegisterReviewActivity review = (RegisterReviewActivity) Host.launch(intent);
        Host.pump(800);
        click(review, R.id.editTextBirthday);
        // The month is zero-based; the server later reports it as 05.
        pickDate(2002, 4, 6);
        click(review, R.id.tvChange);
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(review).getNextStartedActivityForResult();
        // The referral result is delivered with a code extra instead of running ReferralActivity.
        Shadows.shadowOf(review).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("code", "AISHA100"));
        Host.pump(1500);
        click(review, R.id.layoutProfilePic);
        clickIn(dialog(review.getSupportFragmentManager(), "PhotoChoiceDialogFragment"), R.id.textViewCamera);
        asked = Shadows.shadowOf(review).getNextStartedActivityForResult();
        // A cancelled camera returns no data, and that must leave the chosen photo in place.
        Shadows.shadowOf(review).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // Recreating only after every choice is made checks that they all survive saved state.
        review = recreate(review);
        Host.pump(1500);
        assertEquals("AISHA100", ((TextView) review.findViewById(R.id.tvCode)).getText().toString());
        click(review, R.id.textViewContinue);
        Host.pump(1500);
        // Reads the new account as the server stored it, by its mobile.
        JSONObject user = Host.api("7779002", "GET", "/api/user", null).getJSONObject("data");
        assertEquals("2002-05-06", user.getString("birthday"));
        assertTrue(user.getString("avatar").length() > 0);
        // The referrer's list of referred users must now hold the new user's full name.
        assertTrue(Host.api("7771001", "GET", "/api/referrals/users", null).toString().contains("Review Keeper"));
    }

    /** Job 5: the nine steps (camera photo, prepaid mobile, listed location), the review (edit, gallery photo, referral), the code. */
    @Test
    public void signUpThroughTheNineSteps() throws Exception {
        Host.backend();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        RegisterActivity reg = (RegisterActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        click(reg, R.id.textViewAddPhoto);
        Fragment step = step(reg);
        // The photo dialogs live in the step fragment's child fragment manager, not in the
        // activity's.
        clickIn(dialog(step.getChildFragmentManager(), "PhotoChoiceDialogFragment"), R.id.textViewCamera);
        AccountDevices.takePhoto(reg);
        Host.pump(300);
        clickIn(dialog(step.getChildFragmentManager(), "PhotoPreviewDialogFragment"), R.id.textViewUse);
        // Using the preview must write the photo's path into the activity's public field, and the
        // file must not be empty.
        assertTrue(new File(reg.profilePicPath).length() > 0);
        type(reg, R.id.editTextName, "Ibrahim Test");
        type(reg, R.id.editTextUsername, "ibrahim1");
        ((EditText) reg.findViewById(R.id.editTextMobile)).setText("7779001");
        // The mobile step is continued by hand rather than with type, because dialogs follow: the
        // prepaid question, the SMS code and a closing message.
        click(reg, R.id.textViewContinue);
        Host.pump(1500);
        step = step(reg);
        clickIn(dialog(step.getChildFragmentManager(), "PrepaidConfirmationDialogFragment"), R.id.textViewYes);
        Host.pump(1500);
        DialogFragment codeDialog = dialog(step.getChildFragmentManager(), "PrepaidVerificationDialogFragment");
        ((EditText) codeDialog.getDialog().findViewById(R.id.editTextNumber)).setText(Host.backend().lastSmsCode("7779001"));
        clickIn(codeDialog, R.id.textViewYes);
        Host.pump(1500);
        clickIn(dialog(step.getChildFragmentManager(), "MessageDialogFragment"), R.id.textViewOk);
        Host.pump(2000);
        // Only after the code is verified and the message is closed does the activity hold the
        // mobile.
        assertEquals("7779001", reg.mobile);
        RecyclerView list = reg.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so that it has child views to click.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        // Clicking the first row picks a listed location.
        list.getChildAt(0).performClick();
        Host.pump(100);
        click(reg, R.id.textViewContinue);
        assertNotNull(reg.location);
        type(reg, R.id.editTextIdNumber, "A900900");
        click(reg, R.id.imageViewMale);
        click(reg, R.id.textViewContinue);
        click(reg, R.id.editTextBirthday);
        pickDate(2001, 2, 5);
        click(reg, R.id.textViewContinue);
        type(reg, R.id.editTextEmail, "ibrahim@mail.example");
        // Following the email step must land on the review screen.
        Activity review = follow(reg);
        assertTrue(review instanceof RegisterReviewActivity);

        ((EditText) review.findViewById(R.id.editTextFullName)).setText("Ibrahim Edited");
        click(review, R.id.layoutProfilePic);
        clickIn(dialog(((FragmentActivity) review).getSupportFragmentManager(), "PhotoChoiceDialogFragment"), R.id.textViewGallery);
        AccountDevices.pickImage(review);
        click(review, R.id.tvChange);
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(review).getNextStartedActivityForResult();
        // The referral request is run for real by launching its intent, and its result is then
        // handed back to the review.
        Activity ref = Host.launch(asked.intent);
        ((EditText) ref.findViewById(R.id.etCode)).setText("AISHA100");
        click(ref, R.id.tvOk);
        Host.pump(1500);
        click(ref, R.id.tvNext);
        Shadows.shadowOf(review).receiveResult(asked.intent, Shadows.shadowOf(ref).getResultCode(), Shadows.shadowOf(ref).getResultIntent());
        Host.pump(1500);
        assertEquals("AISHA100", ((TextView) review.findViewById(R.id.tvCode)).getText().toString());
        // Clears the queued starts so that only the activity started by the final continue
        // remains.
        Shadows.shadowOf(review).clearNextStartedActivities();
        click(review, R.id.textViewContinue);
        Activity verify = follow(review);
        assertTrue(verify instanceof VerificationCodeActivity);
        ((EditText) verify.findViewById(R.id.editTextNumber)).setText(Host.backend().lastSmsCode("7779001"));
        click(verify, R.id.textViewContinue);
        Activity main = follow(verify);
        assertTrue(main instanceof MainActivity);
        // The full name edited on the review is the one the server saved.
        assertEquals("Ibrahim Edited", ((App) main.getApplication()).getWallet().getFullName());
    }

    /** Job 6: an unknown code shows ref_code_invalid; a scanned QR gives its referral code, which is looked up. */
    @Test
    public void referralByCodeAndQr() throws Exception {
        Host.backend();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity ref = (FragmentActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), ReferralActivity.class));
        ((EditText) ref.findViewById(R.id.etCode)).setText("NOPE42");
        click(ref, R.id.tvOk);
        Host.pump(1500);
        DialogFragment invalid = dialog(ref.getSupportFragmentManager(), "MessageDialogFragment");
        // An unknown code shows the ref_code_invalid string in a message dialog.
        assertEquals(ref.getString(R.string.ref_code_invalid), ((TextView) invalid.getDialog().findViewById(R.id.textViewMessage)).getText().toString());
        clickIn(invalid, R.id.textViewOk);
        click(ref, R.id.ivQrButton);
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(ref).getNextStartedActivityForResult();
        Activity scan = Host.launch(asked.intent);
        DecoratedBarcodeView scanner = scan.findViewById(R.id.decoratedBarcodeView);
        // A scan that is not referral JSON is ignored, and the scanner stays open.
        AccountDevices.decode(scanner.getBarcodeView(), "https://not-a-referral.example");
        assertTrue(!scan.isFinishing());
        AccountDevices.decode(scanner.getBarcodeView(), "{\"referral\": \"AISHA100\"}");
        // JSON with a referral key finishes the scanner with that code as its result.
        assertTrue(scan.isFinishing());
        Shadows.shadowOf(ref).receiveResult(asked.intent, Shadows.shadowOf(scan).getResultCode(), Shadows.shadowOf(scan).getResultIntent());
        click(ref, R.id.tvOk);
        Host.pump(1500);
        assertEquals(View.VISIBLE, ref.findViewById(R.id.layoutUser).getVisibility());
        // Only the first word of the shown name is compared.
        assertEquals("Aisha", ((TextView) ref.findViewById(R.id.tvName)).getText().toString().split(" ")[0]);
    }

    /** Job 7: Profile tab, logout, Yes: the token is gone, the landing screen opens, and the next start is logged out. */
    @Test
    public void logOutFromProfile() throws Exception {
        Host.backend();
        FragmentActivity main = (FragmentActivity) Host.startLoggedIn("7771001");
        click(main, R.id.layoutProfile);
        Host.pump(2000);
        main.findViewById(R.id.textViewLogout).performClick();
        Fragment page = null;
        // The profile page is a child of the holder's fragment, so it is searched for among that
        // fragment's children, and its confirmation dialog sits in the page's own child manager.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder).getChildFragmentManager().getFragments()) {
            if (f instanceof ProfilePageFragment) page = f;
        }
        clickIn(dialog(page.getChildFragmentManager(), "ConfirmationDialogFragment"), R.id.textViewYes);
        // Yes must have cleared the stored token to an empty string by the time the dialog click
        // returns.
        assertEquals("", new PreferenceStore(main).getAccessToken());
        assertTrue(follow(main) instanceof OnBoardingActivity);
        // A fresh start with the cleared token lands on onboarding too.
        assertTrue(follow(Host.start()) instanceof OnBoardingActivity);
    }

    // ---- rules

    /** Sign-up checks: a harmless mistake keeps the step, shows the code's message or shake, and sends nothing; a cleared email is dropped. */
    @Test
    public void registrationChecksKeepTheStep() throws Exception {
        Host.backend();
        RegisterActivity reg = (RegisterActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        // Continue with no photo must still move on, since the name step is typed into next.
        click(reg, R.id.textViewContinue);
        type(reg, R.id.editTextName, "Rule Tester");
        // A username with a space stays on its step and shows the usernames_hint text.
        type(reg, R.id.editTextUsername, "rule tester");
        assertTrue(step(reg) instanceof UsernameFragment);
        assertEquals(reg.getString(R.string.usernames_hint), ((TextView) reg.findViewById(R.id.textViewErrorMsg)).getText().toString());
        type(reg, R.id.editTextUsername, "ruletester");
        // A five-digit mobile keeps the step and asks the server for no SMS code.
        type(reg, R.id.editTextMobile, "12345");
        assertTrue(step(reg) instanceof MobileFragment);
        assertNull(Host.backend().lastSmsCode("12345"));
        // This number passes the mobile step with no dialogs to answer, unlike the prepaid path in
        // signUpThroughTheNineSteps.
        type(reg, R.id.editTextMobile, "9123456");
        RecyclerView list = reg.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        // The second listed location is picked, and it is kept below to check that a pick was
        // made.
        list.getChildAt(1).performClick();
        click(reg, R.id.textViewContinue);
        Option picked = reg.location;
        // Back from the id step returns to the location step with its text.
        reg.onBackPressed();
        Host.pump(500);
        ((EditText) reg.findViewById(R.id.editTextLocation)).append("zz");
        // Editing the text of a picked location drops the pick, so continue keeps the location
        // step.
        click(reg, R.id.textViewContinue);
        assertTrue(step(reg) instanceof LocationFragment);
        // Made anew from the mobile step, the location step also drops the stored entry once edited.
        reg.onBackPressed();
        Host.pump(500);
        click(reg, R.id.textViewContinue);
        Host.pump(1500);
        ((EditText) reg.findViewById(R.id.editTextLocation)).append("zz");
        click(reg, R.id.textViewContinue);
        assertTrue(step(reg) instanceof LocationFragment);
        // An empty location is let through to the id step, but an empty id number then keeps its
        // step.
        type(reg, R.id.editTextLocation, "");
        type(reg, R.id.editTextIdNumber, "");
        assertTrue(step(reg) instanceof IdNumberFragment);
        type(reg, R.id.editTextIdNumber, "B77");
        click(reg, R.id.imageViewFemale);
        click(reg, R.id.textViewContinue);
        click(reg, R.id.editTextBirthday);
        // A birthday in the future keeps the birthday step.
        pickDate(2100, 0, 1);
        click(reg, R.id.textViewContinue);
        assertTrue(step(reg) instanceof BirthdayFragment);
        // The date picker is reopened by clicking the field again before the valid date is picked.
        pickDateAgain(reg, 1999, 6, 9);
        click(reg, R.id.textViewContinue);
        // A malformed email keeps the step and starts no activity.
        type(reg, R.id.editTextEmail, "not-an-email@");
        assertTrue(step(reg) instanceof EmailFragment);
        assertNull(Shadows.shadowOf(reg).getNextStartedActivity());
        assertNotNull(picked);
        type(reg, R.id.editTextEmail, "rule@mail.example");
        // Typing an email and then clearing it must leave email null, not an empty string.
        type(reg, R.id.editTextEmail, "");
        assertNull(reg.email);
    }

    /** Sign-up photo, step recreated (rotation): a cancelled capture shows no preview, a finished one shows one. */
    @Test
    public void recreatedPhotoStepPreviewsOnlyAFinishedCaptureOnce() throws Exception {
        Host.backend();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // This launched instance is not used further; the checks run on the controller built next.
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        // A controller of its own, which can recreate the screen as a rotation does.
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
        click(c.get(), R.id.textViewAddPhoto);
        clickIn(dialog(step(c.get()).getChildFragmentManager(), "PhotoChoiceDialogFragment"), R.id.textViewCamera);
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(c.get()).getNextStartedActivityForResult();
        // The camera is cancelled before the recreation, so no preview may appear afterwards.
        Shadows.shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        c.recreate();
        assertNull(dialog(step(c.get()).getChildFragmentManager(), "PhotoPreviewDialogFragment"));

        // A capture that ends while the screen is recreated is previewed once.
        click(c.get(), R.id.textViewAddPhoto);
        clickIn(dialog(step(c.get()).getChildFragmentManager(), "PhotoChoiceDialogFragment"), R.id.textViewCamera);
        asked = Shadows.shadowOf(c.get()).getNextStartedActivityForResult();
        // The step's private photoPath is read by reflection, so a photo can be written where the
        // camera would put it.
        Field photoPath = step(c.get()).getClass().getDeclaredField("photoPath");
        photoPath.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) photoPath.get(step(c.get())))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result arrives only after recreation, at the new instance, as when the screen is
        // rebuilt while the camera is open.
        c.recreate();
        Shadows.shadowOf(c.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, null);
        Host.pump(500);
        // Counting by tag catches a preview shown twice, which a single lookup would miss.
        int previews = 0;
        for (Fragment f : step(c.get()).getChildFragmentManager().getFragments()) {
            if ("PhotoPreviewDialogFragment".equals(f.getTag())) previews++;
        }
        assertEquals(1, previews);
    }

    /**
     * Clicks the birthday field to reopen the picker, then picks the given date.
     */
    static void pickDateAgain(Activity a, int year, int month, int day) {
        click(a, R.id.editTextBirthday);
        pickDate(year, month, day);
    }

    /** Splash: update_required (also with update_available) only offers the store; a 401 on /api/user logs out. */
    @Test
    public void versionBranchesAndUnauthorized() throws Exception {
        Host.backend();
        Backend.currentVersion = "2.0";
        Backend.minimumVersion = "2.0";
        Activity splash = follow(startWithToken(""));
        FragmentManager fm = ((FragmentActivity) splash).getSupportFragmentManager();
        // With both versions raised, the splash must show the message dialog and no
        // ConfirmationDialogFragment.
        assertNotNull(dialog(fm, "MessageDialogFragment"));
        assertNull(fm.findFragmentByTag("ConfirmationDialogFragment"));

        // Called by hand to lower the versions again within the same test.
        resetVersions();
        // not-a-token is stored as the access token, so the user request is refused and the splash
        // shows Unauthenticated.
        splash = follow(startWithToken("not-a-token"));
        assertTrue(splash instanceof SplashActivity);
        assertEquals("Unauthenticated.", snackbar(splash));
        // The snackbar action logs out, and the splash then goes on to onboarding.
        click(splash, R.id.snackbar_action);
        assertTrue(follow(splash) instanceof OnBoardingActivity);
    }
}
