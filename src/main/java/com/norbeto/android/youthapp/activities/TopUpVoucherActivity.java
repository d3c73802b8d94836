/*
 * Runs a top-up screen where a voucher code is typed into four fields of four characters each and
 * posted as one JSON value to a recharge endpoint. On creation, extras give the screen bounds of a
 * logo, title and overlay on the calling screen. Pre-draw listeners use them to place the logo and
 * title over those bounds and to stretch the cover, then animate the logo and title to their
 * layout spots while overlay and content slide up. Text watchers move focus forward, recolour the
 * fields, hide the keyboard once all four are full, and start the continue button's GIF. Back and
 * the back view replay the entry motion in reverse before finishing.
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
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.animation.ShakeAnimator;
import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.dialog.MessageDialog;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

import base.BaseActivity;

import listener.ProgressListener;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Serves as the click handler, dispatching on view id, and as the key listener for the second,
 * third and fourth code fields.
 */
public class TopUpVoucherActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener {

    private RelativeLayout coverLayout;
    private RelativeLayout overlayLayout;
    private RelativeLayout contentLayout;

    private ImageView logoImage;
    private TextView titleText;

    private EditText numberEdit1;
    private EditText numberEdit2;
    private EditText numberEdit3;
    private EditText numberEdit4;

    /**
     * Cover card margin in pixels, read from a dimension resource in onCreate; it is applied once
     * at the top and trimmed twice from the overlay height when sizing the cover.
     */
    private float coverMargin   = 0;

    /**
     * Translation and scale that put the logo's top-left corner and size onto the bounds passed in
     * the extras. The logo pre-draw listener computes them, and playExitAnimation reuses them to
     * send the logo back to those bounds.
     */
    private int logoOffsetX     = 0;
    private int logoOffsetY     = 0;
    private float logoScaleX    = 0;
    private float logoScaleY    = 0;

    /**
     * The same placement values for the title, computed by the title's pre-draw listener and
     * reused by playExitAnimation.
     */
    private int titleOffsetX    = 0;
    private int titleOffsetY    = 0;
    private float titleScaleX   = 0;
    private float titleScaleY   = 0;

    private GifImageView continueButtonView = null;
    private GifDrawable continueGif         = null;

    private LoadingDialog progressDialog = null;

    /**
     * Set once the continue GIF has been started and never cleared, so the GIF plays at most once
     * per screen. In onClick it also decides whether a tap submits the voucher or only starts the
     * GIF.
     */
    private boolean buttonAnimated = false;

    /**
     * Moves focus back one field when delete is pressed in an empty field, so the user can erase
     * across fields. Each check compares against the view that got the key, so one press moves
     * focus only one step. Returning false leaves the key event unconsumed so normal deletion
     * still happens.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (v == numberEdit4 && numberEdit4.length() == 0) {
                numberEdit3.requestFocus();
            }
            if (v == numberEdit3 && numberEdit3.length() == 0) {
                numberEdit2.requestFocus();
            }
            if (v == numberEdit2 && numberEdit2.length() == 0) {
                numberEdit1.requestFocus();
            }
        }
        return false;
    }

    /**
     * Starts the continue GIF the first time the four fields together hold more than one
     * character. For example, typing "12" into the first field is enough; the flag then stops any
     * restart.
     */
    private void startButtonAnimation() {
        String enteredNumbers = null;
        try {
            enteredNumbers =
                    numberEdit1.getText().toString()+
                    numberEdit2.getText().toString()+
                    numberEdit3.getText().toString()+
                    numberEdit4.getText().toString();
        } catch (Exception e) {}

        // enteredNumbers stays null only if reading a field throws, and the catch swallows that,
        // so the GIF simply does not start in that case.
        if (enteredNumbers != null &&
            enteredNumbers.length()>1 && !buttonAnimated) {
            continueGif.start();
            buttonAnimated = true;
        }
    }

    /**
     * Called from every field's text watcher. It paints all four fields green when each holds at
     * least four characters, and blue otherwise. Either way it then tries to start the continue
     * GIF.
     */
    private void updateFieldStyles() {
        if (numberEdit1.getText().length() >=4 &&
            numberEdit2.getText().length() >=4 &&
            numberEdit3.getText().length() >=4 &&
            numberEdit4.getText().length() >=4) {

            numberEdit1.setBackgroundResource(R.drawable.voucher_edit_text_green_bg);
            numberEdit1.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_green));
            numberEdit2.setBackgroundResource(R.drawable.voucher_edit_text_green_bg);
            numberEdit2.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_green));
            numberEdit3.setBackgroundResource(R.drawable.voucher_edit_text_green_bg);
            numberEdit3.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_green));
            numberEdit4.setBackgroundResource(R.drawable.voucher_edit_text_green_bg);
            numberEdit4.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_green));

            // Hides the soft keyboard once the code is complete. If no view has focus,
            // getCurrentFocus returns null, and the resulting exception is caught and logged.
            try {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            numberEdit1.setBackgroundResource(R.drawable.voucher_edit_text_blue_bg);
            numberEdit1.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_blue));
            numberEdit2.setBackgroundResource(R.drawable.voucher_edit_text_blue_bg);
            numberEdit2.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_blue));
            numberEdit3.setBackgroundResource(R.drawable.voucher_edit_text_blue_bg);
            numberEdit3.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_blue));
            numberEdit4.setBackgroundResource(R.drawable.voucher_edit_text_blue_bg);
            numberEdit4.setTextColor(ContextCompat.getColor(this, R.color.voucher_edittext_blue));
        }

        startButtonAnimation();
    }

    /**
     * Reverses the entry motion. The logo and title shrink back to the offsets and scales captured
     * before the first draw. The overlay fades out while it and the content slide down by the
     * window height. The set ends with its longest animator, 1000 ms, and only then calls finish,
     * so the screen stays visible until the slide completes.
     */
    private void playExitAnimation() {
        logoImage.animate()
                .setDuration(800)
                .scaleX(logoScaleX)
                .scaleY(logoScaleY)
                .translationX(logoOffsetX)
                .translationY(logoOffsetY)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {}
                });

        titleText.animate()
                .setDuration(800)
                .scaleX(titleScaleX)
                .scaleY(titleScaleY)
                .translationX(titleOffsetX)
                .translationY(titleOffsetY)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {}
                });

        // Uses the decor view height so the panels move fully below the visible window.
        int viewHeight = getWindow().getDecorView().getHeight();

        ObjectAnimator overlayFadeAnimator = ObjectAnimator.ofFloat(overlayLayout, "alpha", 1f, 0f);
        overlayFadeAnimator.setDuration(800);

        ObjectAnimator moveOverlayAnimator = ObjectAnimator.ofFloat(overlayLayout, "translationY", viewHeight);
        moveOverlayAnimator.setDuration(1000);

        ObjectAnimator moveContentAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY", viewHeight);
        moveContentAnimator.setDuration(1000);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(overlayFadeAnimator, moveOverlayAnimator, moveContentAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        set.start();
    }

    /**
     * Starts the overlay and content one window height below their layout positions, then slides
     * them up to zero while the overlay fades in from the alpha 0 set in onCreate. It runs from
     * animateTitle, which is called in a pre-draw listener, so the decor view already has its
     * measured height.
     */
    private void playEnterAnimation() {
        int viewHeight = getWindow().getDecorView().getHeight();

        overlayLayout.setTranslationY(viewHeight);
        contentLayout.setTranslationY(viewHeight);

        ObjectAnimator overlayFadeAnimator = ObjectAnimator.ofFloat(overlayLayout, "alpha", 0f, 1f);
        overlayFadeAnimator.setDuration(800);

        ObjectAnimator moveOverlayAnimator = ObjectAnimator.ofFloat(overlayLayout, "translationY", 0f);
        moveOverlayAnimator.setDuration(1000);

        ObjectAnimator moveContentAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY", 0f);
        moveContentAnimator.setDuration(1000);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(overlayFadeAnimator, moveOverlayAnimator, moveContentAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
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

    /**
     * Replaces the default back behaviour; the activity closes only when playExitAnimation's set
     * ends.
     */
    @Override
    public void onBackPressed() {
        playExitAnimation();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Runs on the logo's first pre-draw. After 100 ms it animates the logo from the scale and
     * offset placed there back to scale 1 and no translation, its own layout spot.
     */
    public void animateLogo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                logoImage.animate()
                        .setDuration(800)
                        .scaleX(1)
                        .scaleY(1)
                        .translationX(0)
                        .translationY(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {}
                        });
            }
        }, 100);
    }

    /**
     * Shakes the numbers row to signal that the code is incomplete; the progress callback does
     * nothing.
     */
    private void shakeNumbers() {
        ShakeAnimator shaker =
                new ShakeAnimator(findViewById(R.id.layoutNumbers));
        shaker.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int progress) {

            }
        });
        shaker.shake();
    }

    /**
     * Brings the title to its layout spot the same way animateLogo does for the logo. It also
     * starts the panel slide-in, so the entry motion begins when the title is first about to draw.
     */
    public void animateTitle() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                titleText.animate()
                        .setDuration(800)
                        .scaleX(1)
                        .scaleY(1)
                        .translationX(0)
                        .translationY(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {}
                        });
            }
        }, 100);
        playEnterAnimation();
    }

    /**
     * A continue tap needs four or more characters in every field. If the GIF has already been
     * started, the tap submits the joined code. Otherwise it only starts the GIF, and the next tap
     * submits. A tap on incomplete fields shakes the row instead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutBack) {
            playExitAnimation();
        }
        if (v.getId() == R.id.buttonContinue) {
            // The same full-code rule used by updateFieldStyles, so the green style and submission
            // are allowed by the same condition.
            if (numberEdit1.getText().length() >=4 &&
                numberEdit2.getText().length() >=4 &&
                numberEdit3.getText().length() >=4 &&
                numberEdit4.getText().length() >=4) {
                if (buttonAnimated) {
                    String voucherCode =
                            numberEdit1.getText().toString()+
                            numberEdit2.getText().toString()+
                            numberEdit3.getText().toString()+
                            numberEdit4.getText().toString();
                    submitVoucher(voucherCode);
                } else {
                    continueGif.start();
                    buttonAnimated = true;
                }
            } else {
                shakeNumbers();
            }
        }
        // Opens the terms URL from resources in an external viewer. If no activity can handle it,
        // the exception is caught and logged and nothing else happens.
        if (v.getId() == R.id.tvToc) {
            try {
                Intent termsIntent = new Intent(Intent.ACTION_VIEW);
                termsIntent.setData(Uri.parse(getString(R.string.new_tc_url)));
                startActivity(termsIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback for the recharge call. Success shows a dialog whose OK closes the screen. Other
     * outcomes stay on the screen and show a snackbar with the server message, the exception, or
     * the HTTP error.
     */
    private void handleRechargeResponse(HttpResponse response) {
        // Dismissed first, so the loading dialog shown by submitVoucher is hidden on every path
        // below.
        progressDialog.dismiss();
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                // When the body parses but "success" is false, its "message" is shown. A parse
                // error or a missing key shows the generic error through the catch.
                if (jsonObject.getBoolean("success")) {

                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessage(getString(R.string.recharge_success));
                    messageDialog.setListener(new MessageDialog.MessageListener() {
                        @Override
                        public void onOk() {
                            finish();
                        }
                    });
                    messageDialog.show(getSupportFragmentManager(), "MessageDialogFragment");
                } else {
                    SnackbarHelper.getInstance().showMessage(TopUpVoucherActivity.this, jsonObject.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(TopUpVoucherActivity.this, e);
            }
        } else {
            SnackbarHelper.getInstance().showError(TopUpVoucherActivity.this, response);
        }
    }

    /**
     * Posts the code as the "code" field of a JSON body. For example, fields "1234", "5678",
     * "9012" and "3456" send "1234567890123456". The loading dialog is shown just before the call
     * runs, and handleRechargeResponse dismisses it. If building the request throws, the exception
     * is only logged and the dialog is never shown.
     */
    private void submitVoucher(String code) {
        try {
            HttpRequest request = new HttpRequest(
                    "https://backend.example/api/transfer/recharge",
                    HttpRequest.HttpMethod.POST);
            JSONObject payload = new JSONObject();
            payload.put("code", code);
            request.setJsonBody(payload);
            ApiCall apiCall = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleRechargeResponse(response);
                }
            });
            progressDialog.show();
            apiCall.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any text watcher can fire, so submitVoucher can always show it.
        progressDialog = new LoadingDialog(this);

        setContentView(R.layout.activity_top_up_voucher);

        // getDimensionPixelSize returns a whole number of pixels, stored here as a float for use
        // in the cover scale.
        coverMargin = getResources().getDimensionPixelSize(R.dimen.cover_card_margin);

        // getExtras is expected to be non-null here. Bundle.getInt returns 0 for any missing key,
        // which would place the logo and title at the screen origin with zero scale.
        int logoTop     = getIntent().getExtras().getInt("logo.top");
        int logoLeft    = getIntent().getExtras().getInt("logo.left");
        int logoWidth   = getIntent().getExtras().getInt("logo.width");
        int logoHeight  = getIntent().getExtras().getInt("logo.height");

        int titleTop    = getIntent().getExtras().getInt("title.top");
        int titleLeft   = getIntent().getExtras().getInt("title.left");
        int titleWidth  = getIntent().getExtras().getInt("title.width");
        int titleHeight = getIntent().getExtras().getInt("title.height");

        int overlayTop      = getIntent().getExtras().getInt("overlay.top");
        int overlayHeight   = getIntent().getExtras().getInt("overlay.height");

        overlayLayout   = findViewById(R.id.layoutOverlay);
        // Hidden until playEnterAnimation fades it in.
        overlayLayout.setAlpha(0);
        contentLayout   = findViewById(R.id.layoutContent);

        coverLayout = findViewById(R.id.layoutCover);
        logoImage   = findViewById(R.id.imageViewLogo);
        titleText   = findViewById(R.id.textViewTitle);

        numberEdit1 = findViewById(R.id.editTextNumber1);
        // Each watcher restyles the fields and, once its field reaches four characters, moves
        // focus to the next one. The fourth field has nowhere to advance, so it only restyles.
        numberEdit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFieldStyles();
                if (s.length() >= 4) {
                    numberEdit2.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        numberEdit2 = findViewById(R.id.editTextNumber2);
        numberEdit2.setOnKeyListener(this);
        numberEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFieldStyles();
                if (s.length() >= 4) {
                    numberEdit3.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        numberEdit3 = findViewById(R.id.editTextNumber3);
        numberEdit3.setOnKeyListener(this);
        numberEdit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFieldStyles();
                if (s.length() >= 4) {
                    numberEdit4.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        numberEdit4 = findViewById(R.id.editTextNumber4);
        numberEdit4.setOnKeyListener(this);
        numberEdit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFieldStyles();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // continue button
        continueButtonView = findViewById(R.id.buttonContinue);
        continueGif = (GifDrawable) continueButtonView.getDrawable();
        // Held on its first frame until the code logic starts it. The listener below stops it
        // after a loop completes, so it plays through once rather than looping.
        continueGif.stop();
        continueGif.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int loopNumber) {
                continueGif.stop();
            }
        });

        ViewTreeObserver vtoLogo = logoImage.getViewTreeObserver();
        // Pre-draw runs after layout, so the on-screen position and size are real. The listener
        // removes itself so this runs only once, and returns true so the frame still draws.
        vtoLogo.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                logoImage.getViewTreeObserver().removeOnPreDrawListener(this);

                int[] locationLogo = new int[2];
                logoImage.getLocationOnScreen(locationLogo);

                // The offset is the gap between where the logo sat on the calling screen and where
                // it lies now. For example, left 40 and a screen x of 200 give -160.
                logoOffsetX = logoLeft - locationLogo[0];
                logoOffsetY = logoTop - locationLogo[1];

                int initialWidth  = logoImage.getWidth();
                int initialHeight = logoImage.getHeight();

                // The scale is the passed size over the laid-out size. For example, a passed width
                // of 60 over a width of 120 gives 0.5. A laid-out size of 0 would yield an
                // infinite or NaN scale.
                logoScaleX = (float) logoWidth / initialWidth;
                logoScaleY = (float) logoHeight / initialHeight;

                // The pivot is at the top-left, so scaling keeps that corner fixed and the
                // translation alone lines the corners up.
                logoImage.setPivotX(0);
                logoImage.setPivotY(0);
                logoImage.setScaleX(logoScaleX);
                logoImage.setScaleY(logoScaleY);
                logoImage.setTranslationX(logoOffsetX);
                logoImage.setTranslationY(logoOffsetY);

                animateLogo();

                return true;
            }
        });

        ViewTreeObserver vtoTitle = titleText.getViewTreeObserver();
        vtoTitle.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Same placement as the logo, applied to the title. It also starts animateTitle
                // and, through it, the panel slide-in.
                titleText.getViewTreeObserver().removeOnPreDrawListener(this);

                int[] locationTitle = new int[2];
                titleText.getLocationOnScreen(locationTitle);

                titleOffsetX = titleLeft - locationTitle[0];
                titleOffsetY = titleTop - locationTitle[1];

                int initialWidth  = titleText.getWidth();
                int initialHeight = titleText.getHeight();

                titleScaleX = (float) titleWidth / initialWidth;
                titleScaleY = (float) titleHeight / initialHeight;

                titleText.setPivotX(0);
                titleText.setPivotY(0);
                titleText.setScaleX(titleScaleX);
                titleText.setScaleY(titleScaleY);
                titleText.setTranslationX(titleOffsetX);
                titleText.setTranslationY(titleOffsetY);

                animateTitle();

                return true;
            }
        });

        ViewTreeObserver vtoCover = coverLayout.getViewTreeObserver();
        // Fits the cover inside the caller's overlay, inset by the margin at top and bottom.
        vtoCover.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                coverLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                int[] locationCover = new int[2];
                coverLayout.getLocationOnScreen(locationCover);

                int coverTranslationY = overlayTop-locationCover[1];

                int initialCoverHeight = coverLayout.getHeight();
                // Example: an overlay height of 500, a margin of 16 and a cover height of 936 give
                // (500 - 32) / 936 = 0.5.
                float scaleY = (overlayHeight-coverMargin*2)/initialCoverHeight;

                coverLayout.setPivotY(0);
                coverLayout.setAlpha(1);
                coverLayout.setScaleY(scaleY);
                // With the pivot at 0, this moves the cover's top edge to the overlay top plus one
                // margin.
                coverLayout.setTranslationY(coverTranslationY+coverMargin);

                return true;
            }
        });
    }
}
