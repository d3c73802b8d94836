/*
 * Hosts the app's main screen. Tab clicks and push payloads swap one of several cached fragments
 * into a single holder, and a details sheet slides between hidden, peeking and centred positions.
 * The sheet's position is kept in `state`: the expand, collapse and open methods check it before
 * animating and update it afterward, and tab selection and notifications refuse to act unless it
 * is CLOSED. onCreate binds the views, hides the sheet once layout has measured it, and sends any
 * "push_param" extra through the same handler that receives live pushes via onResult between
 * onStart and onStop. Each resume refetches the user profile, stores the parsed wallet on the
 * application and refreshes the unread icon.
 */
package com.norbeto.android.youthapp.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norbeto.android.youthapp.App;
import app.addons.PackageBuilderFragment;
import app.addons.TakebackFragment;
import app.callback.ResponseCallback;
import app.callback2.OnResultListener;
import app.contacts.ModelParser;
import app.contacts.PageSwipeListener;
import app.contacts.PreferenceStore;
import app.contacts.SnackbarHelper;
import app.dialog.ConfirmationDialog;
import app.fragments.FriendsFragment;
import app.fragments.MerchantsFragment;
import app.fragments.NotificationsFragment;
import app.fragments.ProfileFragment;
import app.fragments.SocialMediaFragment;
import app.fragments.UsageFragment;
import app.fragments.WalletFragment;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.ChargeSummary;
import com.onesignal.OneSignal;

import base.BaseActivity;

import java.text.DecimalFormat;

import jp.wasabeef.blurry.Blurry;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

/**
 * Implements OnResultListener so the application can pass push payloads to onResult while this
 * activity is registered as its push handler, which is from onStart to onStop.
 */
public class MainActivity extends BaseActivity implements OnResultListener {

    // Position of the details sheet: hidden, header peeking, or centred on screen
    public enum SheetState {
        CLOSED, PARTIAL, FULL
    }

    /**
     * Application instance, cast in onCreate; it holds the wallet model, the socket connection and
     * the push handler registration.
     */
    private App app;
    /**
     * Starts CLOSED. The select*Tab methods, resetTabs and showNotifications only act while it is
     * CLOSED. Sheet methods move it CLOSED to PARTIAL to FULL and back.
     */
    public SheetState state = SheetState.CLOSED;
    /**
     * Area behind the sheet. Its height sets the sheet's off-screen and peek positions, and it
     * receives the blur overlay while the sheet is centred.
     */
    public RelativeLayout contentLayout;
    public RelativeLayout settingsLayout;
    public RelativeLayout socialMediaLayout;
    public RelativeLayout logoLayout;
    public RelativeLayout searchLayout;
    public RelativeLayout notificationLayout;
    public RelativeLayout favLayout;
    public ImageView favIcon;
    public ImageView notificationIcon;
    public EditText searchEditText;

    private RelativeLayout homeTab;
    private RelativeLayout offersTab;
    private RelativeLayout profileTab;
    private RelativeLayout friendsTab;

    private RelativeLayout overlayLayout;
    private RelativeLayout detailsLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout searchBarLayout;
    private RelativeLayout searchCloseLayout;
    private RelativeLayout searchIconLayout;

    private ImageView detailArrow;

    private TextView toolbarTitleText;
    private TextView voiceDescText;
    private TextView voiceAmountText;
    private TextView textDescText;
    private TextView textAmountText;
    private TextView dataDescText;
    private TextView dataAmountText;
    private TextView totalAmountTitle;
    private TextView totalAmountText;
    private TextView balanceText;

    /**
     * Each fragment is created on first display and reused afterward, so the same instance and its
     * fields survive tab switches.
     */
    private WalletFragment walletFragment;
    private ProfileFragment profileFragment;
    private MerchantsFragment offersFragment;
    private SocialMediaFragment socialMediaFragment;
    private UsageFragment homeFragment;
    private FriendsFragment friendsFragment;
    private NotificationsFragment notificationsFragment;

    /**
     * Used by showTransactionSummary: one decimal place for gigabytes, two for currency, e.g. 1.5
     * and 12.30.
     */
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    /**
     * Matched in onRequestPermissionsResult to recognise the reply to the notification permission
     * request.
     */
    private static final int NOTIFICATION_PERMISSION_REQ_CODE = 58;

    /**
     * Moves the sheet from its peeking position to the vertical centre of contentLayout and blurs
     * the content beneath it. It only acts from PARTIAL, so a repeated expand swipe is ignored.
     */
    private void expandDetails() {

        if (state != SheetState.PARTIAL) return;

        detailArrow.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.VISIBLE);

        Blurry.with(this).radius(5).sampling(8)
                .color(Color.argb(150, 255, 227, 249))
                .async().animate(500)
                .onto(contentLayout);

        // topY leaves only the header showing at the bottom; fullScreenY centres the sheet.
        // Example: content 1000 px, header 120 px and sheet 600 px give topY 880 and fullScreenY
        // 200.
        int topY = contentLayout.getHeight() - headerLayout.getHeight();
        int fullScreenY = (contentLayout.getHeight() - detailsLayout.getHeight()) / 2;
        // Bounce height in pixels, read from resources so it scales with screen density.
        int offset = getResources().getDimensionPixelSize(R.dimen.bounce_size);

        // Slide to the centre, then bounce with a shrinking amplitude
        ObjectAnimator animation1a = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY, fullScreenY);
        animation1a.setInterpolator(new AccelerateInterpolator());
        animation1a.setDuration(400);
        ObjectAnimator animation1b = ObjectAnimator.ofFloat(detailsLayout, "translationY", fullScreenY, fullScreenY + offset);
        animation1b.setInterpolator(new DecelerateInterpolator());
        animation1b.setDuration(150);
        ObjectAnimator animation1c = ObjectAnimator.ofFloat(detailsLayout, "translationY", fullScreenY + offset, fullScreenY);
        animation1c.setInterpolator(new AccelerateInterpolator());
        animation1c.setDuration(150);

        ObjectAnimator animation2b = ObjectAnimator.ofFloat(detailsLayout, "translationY", fullScreenY, fullScreenY + offset/4);
        animation2b.setInterpolator(new DecelerateInterpolator());
        animation2b.setDuration(150);
        ObjectAnimator animation2c = ObjectAnimator.ofFloat(detailsLayout, "translationY", fullScreenY + offset/4, fullScreenY);
        animation2c.setInterpolator(new AccelerateInterpolator());
        animation2c.setDuration(150);

        ObjectAnimator animation3b = ObjectAnimator.ofFloat(detailsLayout, "translationY", fullScreenY, fullScreenY + offset/8);
        animation3b.setInterpolator(new DecelerateInterpolator());
        animation3b.setDuration(150);
        ObjectAnimator animation3c = ObjectAnimator.ofFloat(detailsLayout, "translationY", fullScreenY + offset/8, fullScreenY);
        animation3c.setInterpolator(new DecelerateInterpolator());
        animation3c.setDuration(150);

        // The set plays the slide, a full-offset bounce and a quarter-offset bounce in order. Each
        // step starts where the previous one ended, so the sheet comes to rest at fullScreenY.
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animation1a, animation1b, animation1c, animation2b, animation2c);
        set.start();

        // The state changes as soon as the animation starts, not when it ends, so collapseDetails
        // accepts a swipe while the bounce is still running.
        state = SheetState.FULL;
    }

    /**
     * Replaces the holder without a back-stack entry, as showHome, showOffers, showProfile and
     * showWallet also do, so pressing back from these tabs leads to the exit confirmation.
     */
    private void showFriends() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (friendsFragment == null) {
            friendsFragment = new FriendsFragment();
        }
        transaction.replace(R.id.layoutFragmentHolder, friendsFragment);
        // commitAllowingStateLoss lets the transaction run even after the activity's state has
        // been saved, at the cost of the change being lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    private void showHome() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (homeFragment == null) {
            homeFragment = new UsageFragment();
        }
        transaction.replace(R.id.layoutFragmentHolder, homeFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showOffers() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (offersFragment == null) {
            offersFragment = new MerchantsFragment();
        }
        transaction.replace(R.id.layoutFragmentHolder, offersFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Blocked with a toast unless the sheet is CLOSED. The back-stack entry makes back return to
     * the previous fragment instead of asking to close the app.
     */
    private void showNotifications() {
        if (state != SheetState.CLOSED) {
            Toast.makeText(this, R.string.tab_lock_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (notificationsFragment == null) {
            notificationsFragment = new NotificationsFragment();
        }
        transaction.addToBackStack(null);
        transaction.replace(R.id.layoutFragmentHolder, notificationsFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Parses the payload as JSON and routes it by the case-insensitive "type". Both "type" and
     * "show_home" are required, because getString and getBoolean throw when a key is missing, and
     * any exception falls back to home. Example: {"type":"offers","show_home":false} opens offers,
     * but {"type":"offers"} alone throws and shows home. An empty string also fails to parse and
     * shows home.
     */
    private void handlePushPayload(String param) {
        try {
            JSONObject pushParam = new JSONObject(param);
            String type = pushParam.getString("type");
            boolean showHome = pushParam.getBoolean("show_home");
            if (type != null && type.length() > 0) {
                if (type.equalsIgnoreCase("send")
                        || type.equalsIgnoreCase("request")
                        || type.equalsIgnoreCase("accept")) {
                    // Money-transfer pushes open the wallet's Transfers page, index 4.
                    showWalletPage(4);
                    return;
                }
                else if (type.equalsIgnoreCase("offers")) {
                    showOffers();
                    return;
                }
                else if (type.equalsIgnoreCase("notification")) {
                    showNotifications();
                    return;
                }
                else if (type.equalsIgnoreCase("url")) {
                    // For url and chat pushes, show_home true first puts home in the holder, so it
                    // is underneath when the launched activity is closed. Both "url" and "title"
                    // must be present, or the catch shows home and nothing is launched.
                    if (showHome) showHome();
                    String url = pushParam.getString("url");
                    String title = pushParam.getString("title");
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", title);
                    startActivity(intent);
                    return;
                }
                else if (type.equalsIgnoreCase("chat")) {
                    if (showHome) showHome();
                    Intent intent = new Intent(this, LiveChatActivity.class);
                    startActivity(intent);
                    return;
                }
            }
            // Reached when the type is empty or matches none of the known values.
            showHome();
        }
        catch (Exception e) {
            showHome();
        }
    }

    private void showProfile() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
        }
        transaction.replace(R.id.layoutFragmentHolder, profileFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showWallet() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (walletFragment == null) {
            walletFragment = new WalletFragment();
        }
        transaction.replace(R.id.layoutFragmentHolder, walletFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * setPendingPage stores the index on the new or reused fragment. refreshCurrentPage is tried
     * in case the fragment is already showing, and any exception from it is ignored so the replace
     * still runs.
     */
    private void showWalletPage(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (walletFragment == null) {
            walletFragment = new WalletFragment();
        }

        walletFragment.setPendingPage(index);
        try { walletFragment.refreshCurrentPage(); } catch (Exception e) {}

        transaction.replace(R.id.layoutFragmentHolder, walletFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * On Android 13 (TIRAMISU) and later, posting notifications needs a runtime grant, and earlier
     * versions skip the request entirely. It asks only when the permission is not yet granted, and
     * the reply arrives in onRequestPermissionsResult.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQ_CODE);
            }
        }
    }

    /**
     * Reverses expandDetails, going from FULL back to PARTIAL. The bounces go upward (topY -
     * offset) because the sheet rests against the bottom edge.
     */
    private void collapseDetails() {

        if (state != SheetState.FULL) return;

        detailArrow.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.GONE);

        int offset = getResources().getDimensionPixelSize(R.dimen.bounce_size);
        int fullScreenY = (contentLayout.getHeight() - detailsLayout.getHeight()) / 2;
        int topY = contentLayout.getHeight() - headerLayout.getHeight();

        ObjectAnimator animation1a = ObjectAnimator.ofFloat(detailsLayout, "translationY", fullScreenY, topY);
        animation1a.setInterpolator(new AccelerateInterpolator());
        animation1a.setDuration(400);
        ObjectAnimator animation1b = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY, topY - offset);
        animation1b.setInterpolator(new DecelerateInterpolator());
        animation1b.setDuration(150);
        ObjectAnimator animation1c = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY - offset, topY);
        animation1c.setInterpolator(new AccelerateInterpolator());
        animation1c.setDuration(150);

        ObjectAnimator animation2b = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY, topY - offset/4);
        animation2b.setInterpolator(new DecelerateInterpolator());
        animation2b.setDuration(150);
        ObjectAnimator animation2c = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY - offset/4, topY);
        animation2c.setInterpolator(new AccelerateInterpolator());
        animation2c.setDuration(150);

        ObjectAnimator animation3b = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY, topY - offset/8);
        animation3b.setInterpolator(new DecelerateInterpolator());
        animation3b.setDuration(150);
        ObjectAnimator animation3c = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY - offset/8, topY);
        animation3c.setInterpolator(new DecelerateInterpolator());
        animation3c.setDuration(150);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animation1a, animation1b, animation1c,
                animation2b, animation2c);
        set.start();

        // Handler() without arguments binds to the current thread's looper, which is the main
        // thread here. The blur is removed 300 ms later, while the 400 ms slide is still running.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                Blurry.delete(contentLayout);
            }
        }, 300);

        state = SheetState.PARTIAL;
    }

    /**
     * Places the sheet just below contentLayout using a zero-duration animation, and marks it
     * CLOSED. onCreate calls this through post because the heights are zero before the first
     * layout pass.
     */
    private void hideDetailsInstantly() {

        detailsLayout.setVisibility(View.INVISIBLE);

        int bottomY = contentLayout.getHeight();

        // The start value of 0 only matters for the zero-length animation; the view ends at
        // bottomY at once.
        ObjectAnimator animation = ObjectAnimator.ofFloat(detailsLayout, "translationY", 0, bottomY);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(0);
        animation.start();

        detailArrow.setVisibility(View.GONE);
        state = SheetState.CLOSED;
    }

    /**
     * Opens the system app-details screen for this package, where the user can grant the
     * notification permission by hand after denying it.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Pops the back stack when it has entries, such as notifications or social media. Otherwise it
     * asks for confirmation and finishes on yes; no does nothing.
     */
    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
        else {

            ConfirmationDialog dialog = new ConfirmationDialog();
            dialog.setMessage(getString(R.string.app_close_confirmation));
            dialog.setListener(new ConfirmationDialog.ConfirmationListener() {

                @Override
                public void onNo() {

                }

                @Override
                public void onYes() {

                    finish();
                }
            });
            dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    /**
     * On success, parses the body into the wallet model stored on the application, then refreshes
     * the unread icon. Parse failures and unsuccessful responses each show a snackbar.
     */
    private void handleUserResponse(HttpResponse response) {

        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.getMessage());
                app.setWallet(ModelParser.parseUser(json));

                updateNotificationIcon();
            }
            catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(this, e);
            }
        }
        else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    /**
     * Dispatches by view id. The ids are distinct, so each click runs at most one branch.
     */
    public void onClick(View view) {

        if (view.getId() == R.id.layoutHome) {

            showHome();
        }

        if (view.getId() == R.id.layoutOffers) {

            showOffers();
        }

        if (view.getId() == R.id.layoutNotification) {

            showNotifications();
        }

        if (view.getId() == R.id.layoutWallet) {

            showWallet();
        }

        if (view.getId() == R.id.layoutProfile) {

            showProfile();
        }

        if (view.getId() == R.id.layoutFriends) {

            showFriends();
        }

        // The social-media button shows the home fragment with a back-stack entry, so back returns
        // to whatever was showing before.
        if (view.getId() == R.id.layoutSocial_media) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (homeFragment == null) {
                homeFragment = new UsageFragment();
            }
            transaction.addToBackStack(null);
            transaction.replace(R.id.layoutFragmentHolder, homeFragment);
            transaction.commitAllowingStateLoss();
        }

        // Reads the page the wallet pager is showing and resets it if it is the package builder or
        // takeback page; other pages are left alone. Relies on walletFragment having been created
        // by an earlier wallet display.
        if (view.getId() == R.id.imageViewDelete) {

            Fragment currentFragment = walletFragment
                    .fragments
                    .get(walletFragment.viewPager.getCurrentItem());
            if (currentFragment instanceof PackageBuilderFragment) {
                ((PackageBuilderFragment) currentFragment).resetSelection();
            }
            else if (currentFragment instanceof TakebackFragment) {
                ((TakebackFragment) currentFragment).resetSliders();
            }
        }

        // Same page lookup as delete: submits the package builder selection or starts a takeback
        // request, depending on the current page.
        if (view.getId() == R.id.imageViewConfirm) {

            Fragment currentFragment = walletFragment
                    .fragments
                    .get(walletFragment.viewPager.getCurrentItem());
            if (currentFragment instanceof PackageBuilderFragment) {
                ((PackageBuilderFragment) currentFragment).onSubmit();
            }
            else if (currentFragment instanceof TakebackFragment) {
                ((TakebackFragment) currentFragment).requestTakeback();
            }
        }

        if (view.getId() == R.id.layoutSearchClose) {

            closeSearch();
        }
    }

    /**
     * The order matters. The socket connects and push is enabled before layout, views are bound
     * before the sheet is hidden or touched, and the push payload is handled last, once every view
     * it may need exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        app.connectSocket();

        // Re-enables the push subscription that logout disables. Tagging with user_id is skipped
        // silently if the wallet or its id cannot be read.
        OneSignal.disablePush(false);
        try {
            JSONObject tags = new JSONObject();
            tags.put("user_id", app.getWallet().getUserId());
            OneSignal.sendTags(tags);
        }
        catch (Exception e) {}

        setContentView(R.layout.activity_main);

        toolbarTitleText = findViewById(R.id.textViewToolBarTitle);
        settingsLayout = findViewById(R.id.layoutSettings);
        searchLayout = findViewById(R.id.layoutSearch);
        notificationLayout = findViewById(R.id.layoutNotification);
        notificationIcon = findViewById(R.id.imageViewNotification);
        favLayout = findViewById(R.id.layoutFav);
        favIcon = findViewById(R.id.ivFav);

        searchBarLayout = findViewById(R.id.layoutSearchBar);
        searchIconLayout = findViewById(R.id.layoutSearchIcon);
        searchEditText = findViewById(R.id.editTextSearch);
        searchCloseLayout = findViewById(R.id.layoutSearchClose);

        homeTab = findViewById(R.id.layoutHome);
        offersTab = findViewById(R.id.layoutOffers);
        profileTab = findViewById(R.id.layoutProfile);
        friendsTab = findViewById(R.id.layoutFriends);

        contentLayout = findViewById(R.id.layoutContent);
        overlayLayout = findViewById(R.id.layoutOverlay);
        detailsLayout = findViewById(R.id.layoutDetailsView);
        headerLayout = findViewById(R.id.layoutHeaderContainer);
        detailArrow = findViewById(R.id.imageViewDetailViewArrow);

        dataDescText = findViewById(R.id.textViewDataDesc);
        dataAmountText = findViewById(R.id.textViewDataAmount);
        voiceDescText = findViewById(R.id.textViewVoiceDesc);
        voiceAmountText = findViewById(R.id.textViewVoiceAmount);
        textDescText = findViewById(R.id.textViewTextDesc);
        textAmountText = findViewById(R.id.textViewTextAmount);
        totalAmountTitle = findViewById(R.id.textViewTotalAmountTitle);
        totalAmountText = findViewById(R.id.textViewTotalAmount);
        balanceText = findViewById(R.id.textViewBalance);
        socialMediaLayout = findViewById(R.id.layoutSocial_media);
        logoLayout = findViewById(R.id.layout_logo);

        requestNotificationPermission();

        // post runs after the first layout pass, so contentLayout has its real height when the
        // sheet is pushed below it.
        detailsLayout.post(new Runnable() {
            public void run() {

                hideDetailsInstantly();
            }
        });

        // Maps swipes on the sheet to expand and collapse. Those methods check the state
        // themselves, so a swipe in the wrong state has no effect.
        detailsLayout.setOnTouchListener(new PageSwipeListener(MainActivity.this) {

            @Override
            public void onExpand() {

                expandDetails();
            }

            @Override
            public void onCollapse() {

                collapseDetails();
            }
        });

        // Missing extras throw here and leave param as "", which handlePushPayload turns into the
        // home screen.
        String param = "";
        try { param = getIntent().getExtras().getString("push_param"); }
        catch (Exception e) { }

        handlePushPayload(param);
    }

    /**
     * A retry snackbar leading to app settings appears only when the first result is a denial. An
     * empty result array, as on a cancelled request, shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_PERMISSION_REQ_CODE) {

            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                SnackbarHelper.getInstance().showRetry(MainActivity.this, getString(R.string.notification_permission), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        openAppSettings(view);
                    }
                });
            }
        }
    }

    /**
     * Refetching on every resume keeps the balance and unread count current after returning from
     * other activities.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fetchUserProfile();
    }

    /**
     * Registers this activity with the application so live pushes reach onResult while it is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        app.setPushHandler(this);
    }

    /**
     * Unregisters before super.onStop, so the application stops routing pushes to an activity that
     * is no longer visible.
     */
    @Override
    protected void onStop() {

        app.setPushHandler(null);
        super.onStop();
    }

    /**
     * Deselects all four tabs and refreshes the unread icon. Unlike the select methods, it does
     * not check the sheet state.
     */
    public void clearTabSelection() {
        homeTab.setSelected(false);
        offersTab.setSelected(false);
        profileTab.setSelected(false);
        friendsTab.setSelected(false);
        updateNotificationIcon();
    }

    /**
     * Refused with a message while the sheet is open, so the tab highlight cannot change under a
     * visible sheet; selectHomeTab, selectOffersTab and selectProfileTab follow the same rule.
     */
    public void selectFriendsTab() {

        if (state != SheetState.CLOSED) {
            SnackbarHelper.getInstance().showMessage(this, getString(R.string.tab_lock_msg));
            return;
        }
        clearTabSelection();
        friendsTab.setSelected(true);
    }

    public void selectHomeTab() {

        if (state != SheetState.CLOSED) {
            SnackbarHelper.getInstance().showMessage(this, getString(R.string.tab_lock_msg));
            return;
        }
        clearTabSelection();
        homeTab.setSelected(true);
    }

    public void selectOffersTab() {

        if (state != SheetState.CLOSED) {
            SnackbarHelper.getInstance().showMessage(this, getString(R.string.tab_lock_msg));
            return;
        }
        clearTabSelection();
        offersTab.setSelected(true);
    }

    public void selectProfileTab() {

        if (state != SheetState.CLOSED) {
            SnackbarHelper.getInstance().showMessage(this, getString(R.string.tab_lock_msg));
            return;
        }
        clearTabSelection();
        profileTab.setSelected(true);
    }

    /**
     * Clears every tab highlight, but only while the sheet is CLOSED.
     */
    public void resetTabs() {

        if (state != SheetState.CLOSED) {
            SnackbarHelper.getInstance().showMessage(this, getString(R.string.tab_lock_msg));
            return;
        }
        clearTabSelection();
    }

    /**
     * Slides the sheet up from below the content until only the header shows, moving from CLOSED
     * to PARTIAL. With the earlier numbers it travels from 1000 to 880.
     */
    public void openDetails() {

        if (state != SheetState.CLOSED) return;

        detailsLayout.setVisibility(View.VISIBLE);

        int bottomY = contentLayout.getHeight();
        int topY = bottomY - headerLayout.getHeight();
        ObjectAnimator animation = ObjectAnimator.ofFloat(detailsLayout, "translationY", bottomY, topY);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(400);
        animation.start();

        detailArrow.setVisibility(View.VISIBLE);
        state = SheetState.PARTIAL;
    }

    /**
     * Alias for openDetails, with the same CLOSED-only guard.
     */
    public void peekDetails() { openDetails(); }

    /**
     * Moves from PARTIAL back below the content and marks it CLOSED. Visibility is left unchanged,
     * so the sheet stays VISIBLE but off-screen.
     */
    public void collapseToClosed() {

        if (state != SheetState.PARTIAL) return;

        detailArrow.setVisibility(View.GONE);

        int topY = contentLayout.getHeight() - headerLayout.getHeight();
        int bottomY = contentLayout.getHeight();
        ObjectAnimator animation = ObjectAnimator.ofFloat(detailsLayout, "translationY", topY, bottomY);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(400);
        animation.start();

        state = SheetState.CLOSED;
    }

    /**
     * Hides the keyboard, logging any failure. It then fades the bar out over 200 ms before
     * setting it GONE, while the text is cleared at once.
     */
    public void closeSearch() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (searchBarLayout.getVisibility() != View.GONE) {
            searchBarLayout.animate().setDuration(200).alpha(0).withEndAction(new Runnable() {

                @Override
                public void run() {

                    searchBarLayout.setVisibility(View.GONE);
                }
            });
        }
        searchEditText.setText("");
    }

    /**
     * Has no state guard. The start point depends on the state: PARTIAL starts at the peek offset,
     * FULL at the centred offset and CLOSED at 0. With the earlier numbers these are 880, 200 and
     * 0, each sliding to 1000. The sheet becomes INVISIBLE only when the slide ends.
     */
    public void closeDetails() {

        detailArrow.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);

        int topY = state == SheetState.PARTIAL ? contentLayout.getHeight() - headerLayout.getHeight() : 0;
        int fromY = state == SheetState.FULL ? (contentLayout.getHeight() - detailsLayout.getHeight()) / 2 : topY;
        int bottomY = contentLayout.getHeight();

        ObjectAnimator animation = ObjectAnimator.ofFloat(detailsLayout, "translationY", fromY, bottomY);
        animation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {

                detailsLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(400);
        animation.start();

        // The blur is dropped 300 ms in, while the 400 ms slide is still running.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                Blurry.delete(contentLayout);
            }
        }, 300);

        state = SheetState.CLOSED;
    }

    /**
     * Disables push, removes the user tag, clears shown notifications and empties the stored
     * access token. It then starts the splash screen in a cleared task, so back cannot return to
     * this screen.
     */
    public void logout() {

        OneSignal.disablePush(true);
        OneSignal.deleteTag("user_id");
        OneSignal.clearOneSignalNotifications();
        PreferenceStore store = new PreferenceStore(this);
        store.setAccessToken("");
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Lets the hosted fragments set the text shown in the shared toolbar.
     */
    public void setToolbarTitle(String title) {

        toolbarTitleText.setText(title);
    }

    /**
     * Fades the bar in from fully transparent over 200 ms. Only after the fade does it focus the
     * field and force the soft keyboard open.
     */
    public void showSearchBar() {

        searchBarLayout.setAlpha(0f);
        searchBarLayout.setVisibility(View.VISIBLE);
        searchBarLayout.animate().setDuration(200).alpha(1f).withEndAction(new Runnable() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        searchEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    }
                });
            }
        });
    }

    /**
     * Pushed onto the back stack, so back returns to the previous fragment instead of asking to
     * close the app.
     */
    public void showSocialMedia() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (socialMediaFragment == null) {
            socialMediaFragment = new SocialMediaFragment();
        }
        transaction.addToBackStack(null);
        transaction.replace(R.id.layoutFragmentHolder, socialMediaFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the unread icon when the wallet reports a positive unread count. Any exception while
     * reading the count shows the normal icon.
     */
    public void updateNotificationIcon() {

        try {
            if (app.getWallet().getUnreadCount() > 0) {
                notificationIcon.setImageResource(R.drawable.notification_unread);
            }
            else {
                notificationIcon.setImageResource(R.drawable.notification_normal);
            }
        }
        catch (Exception e) {
            notificationIcon.setImageResource(R.drawable.notification_normal);
        }
    }

    /**
     * Builds a GET request for the user profile and hands the response to handleUserResponse.
     * Errors while building or starting the call are logged and shown in a snackbar.
     */
    public void fetchUserProfile() {

        try {
            HttpRequest request = new HttpRequest("https://backend.example/api/user", HttpRequest.HttpMethod.GET);
            ApiCall call = new ApiCall(this, request, new ResponseCallback() {

                @Override
                public void onResponse(HttpResponse response) {

                    handleUserResponse(response);
                }
            });
            call.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    /**
     * Fills the sheet rows with the counts and charges of a pending change. Data below 1024 MB is
     * shown in MB, and otherwise in GB with one decimal, so 1536 becomes 1.5 GB. The balance
     * preview subtracts the total charge when adding and adds it when removing: a balance of 100
     * with a total of 12.5 shows 87.50 when adding.
     */
    public void showTransactionSummary(boolean adding, double existingTotal, ChargeSummary summary) {

        String desc = getString(adding ? R.string.adding : R.string.removing);
        if (summary.dataCount < 1024) {
            dataDescText.setText(desc + " "
                    + String.valueOf(summary.dataCount)
                    + " "
                    + getString(R.string.mb));
        }
        else {
            dataDescText.setText(desc + " "
                    + oneDecimalFormat.format(summary.dataCount / 1024.0)
                    + " "
                    + getString(R.string.gb));
        }
        dataAmountText.setText(twoDecimalFormat.format(summary.dataCharge)
                + " "
                + getString(R.string.rb_symbol));

        voiceDescText.setText(desc + " "
                + String.valueOf(summary.voiceCount)
                + " "
                + getString(R.string.mins).toUpperCase());
        totalAmountTitle.setText(adding ? R.string.total_spent : R.string.total_earned);
        voiceAmountText.setText(twoDecimalFormat.format(summary.voiceCharge)
                + " "
                + getString(R.string.rb_symbol));

        textDescText.setText(desc + " "
                + String.valueOf(summary.smsCount)
                + " "
                + getString(R.string.sms));
        textAmountText.setText(twoDecimalFormat.format(summary.smsCharge)
                + " "
                + getString(R.string.rb_symbol));

        if (adding) {
            balanceText.setText(twoDecimalFormat.format(app.getWallet().getBalance() - summary.getTotalCharge()) + " " + getString(R.string.rb_symbol));
        }
        else {
            balanceText.setText(twoDecimalFormat.format(app.getWallet().getBalance() + summary.getTotalCharge()) + " " + getString(R.string.rb_symbol));
        }

        ValueAnimator animator = new ValueAnimator();
        // Passing -1 as existingTotal means the animation starts from whatever total is already
        // displayed.
        if (existingTotal != -1) {
            animator.setObjectValues(existingTotal, summary.getTotalCharge());
        } else {
            // No start value given: continue from the total currently on screen
            try {
                // Strips the " RB" suffix to recover the number, e.g. "12.30 RB" becomes 12.3.
                existingTotal = Double.parseDouble(totalAmountText.getText().toString().replace(" RB", ""));
            } catch (Exception e) {}
            animator.setObjectValues(existingTotal, summary.getTotalCharge());
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {

                totalAmountText.setText(twoDecimalFormat.format(animation.getAnimatedValue()) + " " + getString(R.string.rb_symbol));
            }
        });
        // setObjectValues needs an evaluator to interpolate between the two Doubles. This one is
        // linear: going from 5.00 to 12.50, a fraction of 0.4 gives 8.00.
        animator.setEvaluator(new TypeEvaluator<Double>() {

            public Double evaluate(float fraction, Double startValue, Double endValue) {

                return startValue + (endValue - startValue) * fraction;
            }
        });
        // The total counts over one second, and each update writes it with two decimals and the
        // currency symbol.
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Called by the application for pushes that arrive while this activity is registered; they
     * take the same route as a payload received at launch.
     */
    @Override
    public void onResult(String param) {

        handlePushPayload(param);
    }
}
