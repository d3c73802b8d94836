/*
 * Screen where the user enters a top-up amount, has it checked against a server limit, and then
 * moves on to a payment web view. The launching intent passes the on-screen bounds of a logo, a
 * title and an overlay, and pre-draw listeners use them to start this screen's logo, title and
 * cover at those bounds before animating them into their own layout. The continue button plays its
 * GIF once before it sends anything, and the limit check posts the amount and opens
 * BMLWebViewActivity under request code 54 when the server reports success. A result of RESULT_OK
 * for that code closes this screen, while back and the back view play the entry animation in
 * reverse and then finish.
 */
package com.norbeto.android.youthapp.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alimuzaffar.lib.widgets.AnimatedEditText;
import com.norbeto.android.youthapp.App;

import app.animation.ShakeAnimator;
import base.BaseActivity;
import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import progress.ProgressListener;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TopUpBMLActivity extends BaseActivity implements TextWatcher {

    private RelativeLayout overlayLayout = null;
    private RelativeLayout contentLayout = null;
    private RelativeLayout coverLayout = null;

    private ImageView logoView = null;
    private TextView titleView = null;

    private LoadingDialog progressDialog = null;

    private LinearLayout amountLayout = null;
    private AnimatedEditText amountInput = null;
    private TextView messageView = null;
    private GifImageView continueButton = null;
    private GifDrawable continueGif = null;

    /**
     * Pixel margin subtracted from the overlay height and added to the cover's offset so the cover
     * sits inside the overlay's bounds.
     */
    private float coverMargin = 0;

    /**
     * Offsets and scales that map the logo and title from their layout position to the bounds
     * passed in the intent; set once in the pre-draw listeners and reused by animateOut to send
     * the views back.
     */
    private int logoOffsetX = 0;
    private int logoOffsetY = 0;
    private float logoScaleX = 0;
    private float logoScaleY = 0;

    private int titleOffsetX = 0;
    private int titleOffsetY = 0;
    private float titleScaleX = 0;
    private float titleScaleY = 0;
    private App app;

    /**
     * Becomes true once the continue GIF has been started, by a first tap or by typing; only after
     * that does a tap on continue run the limit check.
     */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();

        progressDialog = new LoadingDialog(TopUpBMLActivity.this);

        setContentView(R.layout.activity_top_up_bml);

        coverMargin = getResources().getDimensionPixelSize(R.dimen.cover_card_margin);

        // Every bound is read from the launching intent's extras, so the caller must supply them;
        // a missing key reads as 0 from getInt.
        final int logoTop = getIntent().getExtras().getInt("logo.top");
        final int logoLeft = getIntent().getExtras().getInt("logo.left");
        final int logoWidth = getIntent().getExtras().getInt("logo.width");
        final int logoHeight = getIntent().getExtras().getInt("logo.height");

        final int titleTop = getIntent().getExtras().getInt("title.top");
        final int titleLeft = getIntent().getExtras().getInt("title.left");
        final int titleWidth = getIntent().getExtras().getInt("title.width");
        final int titleHeight = getIntent().getExtras().getInt("title.height");

        final int overlayTop = getIntent().getExtras().getInt("overlay.top");
        final int overlayHeight = getIntent().getExtras().getInt("overlay.height");

        overlayLayout = findViewById(R.id.layoutOverlay);
        // Overlay starts fully transparent; animateIn fades it to 1 while sliding it up.
        overlayLayout.setAlpha(0);
        contentLayout = findViewById(R.id.layoutContent);

        coverLayout = findViewById(R.id.layoutCover);

        logoView = findViewById(R.id.imageViewLogo);
        titleView = findViewById(R.id.textViewTitle);
        amountLayout = findViewById(R.id.layoutAmount);
        amountInput = findViewById(R.id.editTextAmount);
        amountInput.addTextChangedListener(this);
        messageView = findViewById(R.id.textViewMessage);
        try {
            // Formats the wallet's display text into an HTML string resource and renders the
            // markup in the message view.
            messageView.setText(Html.fromHtml(String.format(getString(R.string.bml_payment_msg), app.getWallet().getDisplayText())));
        }
        catch (Exception e)
        {
            // message is left unset when it cannot be built
        }

        continueButton = findViewById(R.id.buttonContinue);

        // The button's drawable must be a GifDrawable for this cast; it is stopped so nothing
        // plays until the user acts.
        continueGif = (GifDrawable)continueButton.getDrawable();
        continueGif.stop();
        // Stopping after each completed loop makes the GIF play once per start call.
        continueGif.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int loopNumber) {
                continueGif.stop();
            }
        });

        // Runs once, just before the first draw, when the logo's size and screen location are
        // known; the listener removes itself first so later frames don't redo the setup.
        logoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                logoView.getViewTreeObserver().removeOnPreDrawListener(this);

                int[] location = new int[2];
                logoView.getLocationOnScreen(location);

                // Offset is the old position minus the current one, e.g. old left 40 and current
                // left 100 give -60, which puts the view back at 40.
                logoOffsetX = logoLeft - location[0];
                logoOffsetY = logoTop - location[1];

                int w = logoView.getWidth();
                int h = logoView.getHeight();

                // Scale is the old size over the new one, e.g. old width 120 and laid-out width
                // 240 give 0.5.
                logoScaleX = (float)logoWidth / w;
                logoScaleY = (float)logoHeight / h;

                // Pivot at the top-left corner so scaling doesn't move that corner away from the
                // translated position.
                logoView.setPivotX(0);
                logoView.setPivotY(0);

                logoView.setScaleX(logoScaleX);
                logoView.setScaleY(logoScaleY);

                logoView.setTranslationX(logoOffsetX);
                logoView.setTranslationY(logoOffsetY);

                animateLogoIn();

                return true;
            }
        });

        titleView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                titleView.getViewTreeObserver().removeOnPreDrawListener(this);

                int[] location = new int[2];
                titleView.getLocationOnScreen(location);

                // Same mapping as for the logo, applied to the title using the title bounds from
                // the intent.
                titleOffsetX = titleLeft - location[0];
                titleOffsetY = titleTop - location[1];

                int w = titleView.getWidth();
                int h = titleView.getHeight();

                titleScaleX = (float)titleWidth / w;
                titleScaleY = (float)titleHeight / h;

                titleView.setPivotX(0);
                titleView.setPivotY(0);

                titleView.setScaleX(titleScaleX);
                titleView.setScaleY(titleScaleY);

                titleView.setTranslationX(titleOffsetX);
                titleView.setTranslationY(titleOffsetY);

                animateTitleIn();

                return true;
            }
        });

        coverLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                coverLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                int[] location = new int[2];
                coverLayout.getLocationOnScreen(location);

                // Cover is mapped only vertically, onto the overlay's height less a margin at top
                // and bottom.
                int coverOffsetY = overlayTop - location[1];

                int h = coverLayout.getHeight();

                // Example: overlay height 600, margin 16 and cover height 1000 give (600 - 32) /
                // 1000 = 0.568.
                float scaleY = ((float)overlayHeight - coverMargin * 2) / h;

                coverLayout.setPivotY(0);
                coverLayout.setAlpha(1);
                coverLayout.setScaleY(scaleY);

                // Adding the margin puts the cover's top one margin below the overlay's old top.
                coverLayout.setTranslationY(coverOffsetY + coverMargin);

                return true;
            }
        });
    }

    /**
     * After a 100 ms delay, animates the logo over 800 ms back to scale 1 and zero translation,
     * its own layout position.
     */
    public void animateLogoIn()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                logoView.animate().setDuration(800).scaleX(1).scaleY(1).translationX(0).translationY(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }, 100);
    }

    /**
     * Same delayed 800 ms return as the logo, for the title; it also starts the overlay and
     * content slide-in.
     */
    public void animateTitleIn()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.animate().setDuration(800).scaleX(1).scaleY(1).translationX(0).translationY(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }, 100);

        // Not delayed, so the slide-in starts as soon as the title's pre-draw setup runs.
        animateIn();
    }

    /**
     * Reverses the entry: logo and title return to the stored offsets and scales while the overlay
     * fades out and both layers slide down by the window height.
     */
    private void animateOut()
    {
        logoView.animate().setDuration(800).scaleX(logoScaleX).scaleY(logoScaleY).translationX(logoOffsetX).translationY(logoOffsetY).withEndAction(new Runnable() {
            @Override
            public void run() {

            }
        });

        titleView.animate().setDuration(800).scaleX(titleScaleX).scaleY(titleScaleY).translationX(titleOffsetX).translationY(titleOffsetY).withEndAction(new Runnable() {
            @Override
            public void run() {

            }
        });

        // Window decor height is used as the slide distance so the layers end fully below the
        // screen.
        int h = getWindow().getDecorView().getHeight();

        ObjectAnimator overlayFadeAnimator = ObjectAnimator.ofFloat(overlayLayout, "alpha", 1f, 0f);
        overlayFadeAnimator.setDuration(800);

        ObjectAnimator overlaySlideAnimator = ObjectAnimator.ofFloat(overlayLayout, "translationY", h);
        overlaySlideAnimator.setDuration(1000);

        ObjectAnimator contentSlideAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY", h);
        contentSlideAnimator.setDuration(1000);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(overlayFadeAnimator, overlaySlideAnimator, contentSlideAnimator);
        // Only the end callback acts; the activity finishes once the longest animation in the set,
        // the 1000 ms slides, has ended.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        set.start();
    }

    private void animateIn()
    {
        // Layers are moved below the screen before the animators run so they slide up from out of
        // view into their layout position.
        int h = getWindow().getDecorView().getHeight();

        overlayLayout.setTranslationY(h);
        contentLayout.setTranslationY(h);

        ObjectAnimator overlayFadeAnimator = ObjectAnimator.ofFloat(overlayLayout, "alpha", 0f, 1f);
        overlayFadeAnimator.setDuration(800);

        ObjectAnimator overlaySlideAnimator = ObjectAnimator.ofFloat(overlayLayout, "translationY", 0);
        overlaySlideAnimator.setDuration(1000);

        ObjectAnimator contentSlideAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY", 0);
        contentSlideAnimator.setDuration(1000);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(overlayFadeAnimator, overlaySlideAnimator, contentSlideAnimator);
        set.start();
    }

    /**
     * Turns off the system exit transition because this screen plays its own; applies to every
     * finish, including the one after a successful payment.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 54 is the request code passed to startActivityForResult in handleLimitResponse; only
        // RESULT_OK closes this screen, any other result leaves it open.
        if (requestCode == 54)
        {
            if (resultCode == RESULT_OK)
            {
                finish();
            }
        }
    }

    /**
     * Back plays the exit animation instead of closing at once; the finish happens in animateOut's
     * end listener.
     */
    @Override
    public void onBackPressed() {
        animateOut();
    }

    /**
     * Handles taps by view id; the back view, the continue button and the terms view each take one
     * branch.
     */
    public void onClick(View v)
    {
        if (v.getId() == R.id.layoutBack)
        {
            animateOut();
        }

        if (v.getId() == R.id.buttonContinue)
        {
            // An empty amount shakes the input field instead of continuing.
            if (amountInput.getText().length() == 0)
            {
                shakeAmount();
            }
            else
            {
                // First non-empty tap only starts the GIF and sets started; the next tap runs the
                // limit check. If typing already set started, the first tap checks straight away.
                if (started) {
                    checkTopUpLimit();
                } else {
                    continueGif.start();
                    started = true;
                }
            }
        }

        if (v.getId() == R.id.tvToc) {
            try {
                Intent termsIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the terms URL from resources in whatever app handles ACTION_VIEW; a
                // failure such as no matching app is caught and only logged.
                termsIntent.setData(Uri.parse(getString(R.string.new_tc_url)));
                startActivity(termsIntent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shakes the amount row to flag the empty input; the progress callback does nothing.
     */
    private void shakeAmount()
    {
        ShakeAnimator animator = new ShakeAnimator(amountLayout);
        animator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int progress) {

            }
        });
        animator.shake();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Needs two or more characters, e.g. "5" leaves started false while "50" sets it and plays
        // the GIF once.
        if (s.length() > 1)
        {
            if (!started)
            {
                started = true;
                continueGif.start();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Posts the amount as a JSON number; the answer comes back through the callback to
     * handleLimitResponse.
     */
    private void checkTopUpLimit()
    {
        try
        {
            HttpRequest request = new HttpRequest("https://backend.example/api/checkTopupLimit", HttpRequest.HttpMethod.POST);
            JSONObject jsonObject = new JSONObject();
            // parseDouble throws on input that is not a number; that lands in the catch below and
            // is shown in a snackbar.
            jsonObject.put("amount", Double.parseDouble(amountInput.getText().toString()));

            request.setJsonBody(jsonObject);

            ApiCall apiCall = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleLimitResponse(response);
                }
            });

            // The dialog is shown only after the request is built, so a parse failure never leaves
            // it open; handleLimitResponse dismisses it.
            progressDialog.show();

            apiCall.execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            SnackbarHelper.getInstance().showException(this, ex);
        }
    }

    private void handleLimitResponse(HttpResponse response)
    {
        // Dismissed first so the dialog closes on every branch below.
        progressDialog.dismiss();

        if (response.isSuccessful())
        {
            try
            {
                JSONObject object = new JSONObject(response.getMessage());
                // The body must be JSON with a "success" boolean; when false, its "message" string
                // is shown, and a missing key or bad JSON goes to the catch.
                if (object.getBoolean("success"))
                {
                    Intent intent = new Intent(TopUpBMLActivity.this, BMLWebViewActivity.class);
                    // Amount is passed as the raw text typed by the user, not the parsed number.
                    intent.putExtra("amount", amountInput.getText().toString());
                    startActivityForResult(intent, 54);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                else
                {
                    String message = object.getString("message");

                    SnackbarHelper.getInstance().showMessage(this, message);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                SnackbarHelper.getInstance().showException(this, ex);
            }
        }
        else
        {
            // HTTP-level failures are handed whole to the snackbar helper's error display.
            SnackbarHelper.getInstance().showError(this, response);
        }
    }
}
