/*
 * Shows the subscriber's voice, data and text usage. On resume it either requests fresh usage from
 * the server or, when the stored profile is recent, redraws from that profile. A successful
 * response is parsed into a Dashboard and stored on the App, then drawn by prepareCards: it
 * positions the circle and cards, fills every view through updateUsage and, half a second later,
 * slides them in through revealCards. The three cards act as tabs: showVoiceTab, showDataTab and
 * showTextTab swap which card is expanded, which progress section and charge text are visible, and
 * animate the centre number, while selectedTab records the choice for onClick. The sum and percent
 * helpers combine the data plan, the optional bonus plan and the add-on list, all read from the
 * profile held by app.
 */
package app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.custom.views.CircleProgressBar;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.norbeto.android.youthapp.custom.views.SquareLayout;

import app.callback.ResponseCallback;
import app.contacts.ModelParser;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Dashboard;
import app.model.ServiceUsage;

import mv.com.dhiraagu.youth.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/*
 * Home screen showing voice, data and text usage
 */
public class UsageFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnScrollChangedListener {

    // controls
    private CustomProgressView customProgressView;
    /**
     * Positioned by prepareCards and revealCards: it starts vertically centred in the root view,
     * with its pivot at the top-left corner, and slides back to its laid-out place.
     */
    private SquareLayout circleLayout;
    /**
     * Pushed down by the full root height in prepareCards so it starts below the visible area,
     * then slid back up to zero offset by revealCards.
     */
    private LinearLayout cardsLayout;
    /**
     * Hidden in onCreateView and made visible only when the card slide in revealCards ends; its
     * top edge is also the scroll target when the card of the open tab is tapped again.
     */
    private LinearLayout contentLayout;
    private CircleProgressBar dataCircle;
    private CircleProgressBar voiceCircle;
    private CircleProgressBar textCircle;
    private TextView percentageType;
    private TextView percentageValue;
    /**
     * Each card has a normal (collapsed) and a selected (expanded) layout showing the same value;
     * the expand and collapse methods swap their visibility so one of the pair shows once their
     * animations finish.
     */
    private RelativeLayout voiceNormalLayout;
    private RelativeLayout voiceSelectedLayout;
    private TextView voiceValueNormal;
    private TextView voiceValueSelected;
    private ImageView voiceArrow;
    private RelativeLayout dataNormalLayout;
    private RelativeLayout dataSelectedLayout;
    private TextView dataValueNormal;
    private TextView dataValueSelected;
    /**
     * Receive the unit string, MB below 1024 and GB from 1024 up, chosen by updateUsage from
     * totalRemaining().
     */
    private TextView dataUnitNormal;
    private TextView dataUnitSelected;
    private ImageView dataArrow;
    private RelativeLayout textNormalLayout;
    private RelativeLayout textSelectedLayout;
    private TextView textValueNormal;
    private TextView textValueSelected;
    private ImageView textArrow;
    /**
     * Set to GONE by each tab method; its bar is animated toward totalUsedPercent() by
     * animateDataProgress.
     */
    private LinearLayout dataProgressLayout;
    private ProgressBar dataProgressBar;
    private TextView dataUsedPercent;
    private TextView dataUsedAmount;
    private TextView dataRemainingAmount;
    private LinearLayout textProgressLayout;
    private ProgressBar textProgressBar;
    private TextView textUsedPercent;
    private TextView textUsedAmount;
    private TextView textRemainingAmount;
    private LinearLayout voiceProgressLayout;
    private ProgressBar voiceProgressBar;
    private TextView voiceUsedPercent;
    private TextView voiceUsedAmount;
    private TextView voiceRemainingAmount;
    private LinearLayout termsLayout;
    private TextView chargesMainTitle;
    private TextView chargesDataTitle;
    private TextView chargesDataDescription;
    private TextView chargesSmsTitle;
    private TextView chargesSmsDescription;
    private TextView chargesVoiceTitle;
    private TextView chargesVoiceDescription;
    /**
     * Visible only while the data tab is selected.
     */
    private TextView dataUsageLabel;

    /**
     * Filled in updateUsage from the dataUsage plan alone.
     */
    private TextView youthDataRemainingAmount;
    private TextView youthDataUsedAmount;
    private TextView youthDataUsedPercent;

    /**
     * Filled in updateUsage only when bonusUsage is non-null; bonusDataExpire is hidden when the
     * plan's label is null or the text null.
     */
    private TextView bonusDataRemainingAmount;
    private TextView bonusDataUsedAmount;
    private TextView bonusDataUsedPercent;
    private TextView bonusDataExpire;

    /**
     * Filled in updateUsage only when the add-on list is non-empty, from the sums over that list.
     */
    private TextView socialDataRemainingAmount;
    private TextView socialDataUsedAmount;
    private TextView socialDataUsedPercent;


    /**
     * Shown only in the data tab.
     */
    private LinearLayout youthDataLayout;
    private ProgressBar youthDataProgressBar;
    private ProgressBar socialDataProgressBar;
    private ProgressBar bonusDataProgressBar;

    /**
     * Shown in the data tab only when the add-on list is non-empty; bonusDataLayout likewise only
     * when bonusUsage is non-null. The voice and text tabs hide both.
     */
    private LinearLayout socialDataLayout;
    private LinearLayout bonusDataLayout;

    /**
     * Their text is painted with a two-colour linear gradient shader set up in onCreateView.
     */
    private TextView addOnDataLabel;
    private TextView bonusDataLabel;

    // animations
    private Animation arrowAnimation;
    /**
     * Its view tree observer delivers scroll callbacks to onScrollChanged; it is made invisible
     * while a fetch runs and visible again by updateUsage.
     */
    private ScrollView scrollView;
    private View rootView;
    /**
     * The host activity, cast in onCreateView, so this fragment only works inside MainActivity; it
     * sets the toolbar, selects the home tab and opens the social media screen.
     */
    private MainActivity mainActivity;
    private TextView socialTapLabel;
    /**
     * Application object cast in onCreateView; holds the Dashboard profile that every fill and sum
     * method reads, and the balance time that onResume checks.
     */
    private App app;


    // decimal formats
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    /**
     * Both patterns round half-even and use the default locale's decimal symbol, so 1.25 becomes
     * 1.2 with one decimal and 1.2695 becomes 1.27 with two; twoDecimalFormat is used only for the
     * bonus amount.
     */
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    // state objects
    private int selectedTab = 0;

    /**
     * Set by onScrollChanged when the data or text section first becomes visible and cleared when
     * it leaves view, so each bar replays once per entry into view.
     */
    private boolean dataProgressShown = false;
    private boolean textProgressShown = false;

    /**
     * Eases the bonus bar from 100 down to the bonus plan's remaining percent over 800 ms.
     * bonusUsage must be non-null.
     */
    private void animateBonusProgress() {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The bar jumps to 100 at the start of every run and then eases to the target, so each
        // replay shows a full shrink.
        valueAnimator.setObjectValues(100, app.getProfile().bonusUsage.getRemainingPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress bar property
                int value = (Integer)animation.getAnimatedValue();
                bonusDataProgressBar.setProgress(value);
            }
        });

        // Interpolates between boxed integers and rounds: from 100 toward 40 at fraction 0.5 gives
        // 100 + (-60 × 0.5) = 70. The interpolator shapes the fraction first, so motion is slow at
        // both ends.
        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(800);
        valueAnimator.start();

    }

    /**
     * Eases dataProgressBar from 100 to totalUsedPercent() over 800 ms with the same rounding
     * evaluator; with 900 remaining of 1200 allocated the bar settles at 25. Called by
     * updateUsage, showDataTab, a repeat tap on the data card and onScrollChanged.
     */
    private void animateDataProgress() {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setObjectValues(100, totalUsedPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress bar property
                int value = (Integer)animation.getAnimatedValue();
                dataProgressBar.setProgress(value);
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(800);
        valueAnimator.start();

    }

    /**
     * Eases socialDataProgressBar from 100 to addOnUsedPercent(), which is 0 when the add-ons have
     * no allowance; updateUsage calls it only when the add-on list is non-empty.
     */
    private void animateSocialProgress() {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setObjectValues(100, addOnUsedPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress bar property
                int value = (Integer)animation.getAnimatedValue();
                socialDataProgressBar.setProgress(value);
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(800);
        valueAnimator.start();

    }

    /**
     * Eases the text bar from 100 down to the textUsage plan's remaining percent, parsed from
     * "sms".
     */
    private void animateTextProgress() {
        // Called from updateUsage, showTextTab, a repeat tap on the text card and onScrollChanged;
        // each call builds a new 800 ms animator that starts again from 100.
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setObjectValues(100, app.getProfile().textUsage.getRemainingPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress bar property
                int value = (Integer)animation.getAnimatedValue();
                textProgressBar.setProgress(value);
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(800);
        valueAnimator.start();

    }

    /**
     * Eases the voice bar from 100 down to the voiceUsage plan's remaining percent, parsed from
     * "voice".
     */
    private void animateVoiceProgress() {
        // Called from updateUsage, showVoiceTab and a repeat tap on the voice card.
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setObjectValues(100, app.getProfile().voiceUsage.getRemainingPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress bar property
                int value = (Integer)animation.getAnimatedValue();
                voiceProgressBar.setProgress(value);
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(800);
        valueAnimator.start();

    }

    /**
     * Eases the youth data bar from 100 down to the dataUsage plan's remaining percent, parsed
     * from "data".
     */
    private void animateYouthProgress() {
        // Called only from updateUsage, so the youth bar replays only on a full redraw.
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setObjectValues(100, app.getProfile().dataUsage.getRemainingPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress bar property
                int value = (Integer)animation.getAnimatedValue();
                youthDataProgressBar.setProgress(value);
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(800);
        valueAnimator.start();

    }

    /**
     * Converts a timestamp with a zone offset into a 12-hour display string in the device's
     * default zone and locale; fresh formatters are built on every call, so no formatter state is
     * shared.
     */
    private String formatExpiryDate(String str){
        String formattedDate = "";
        try {
            // The Z letter reads a numeric zone offset, which fixes the parsed instant before it
            // is rendered in the device zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date date = formatter.parse(str);
            // hh with a gives a 12-hour clock with an AM/PM marker, so 15:30 becomes 03:30 PM in
            // an English locale.
            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm a");

            formattedDate = newFormat.format(date);


        }catch (Exception e){
            e.printStackTrace();
        }
        // Returns "" when parsing fails, including a null label and the literal label "null". The
        // caller hides the expiry view in that case.
        return formattedDate;
    }


    /**
     * Starts the usage request; the response goes to handleUsageResponse, which draws the screen
     * or shows the error. The spinner is shown and the scroll view hidden only after the request
     * and call objects are built, so a failure while building leaves the screen as it was.
     */
    private void fetchUsage() {
        try {

            final String url = "https://usage-api.example/api/usages";
            final HttpRequest httpRequest = new HttpRequest(url, HttpRequest.HttpMethod.GET);
            // The callback is the only path from the response back into this fragment.
            final ApiCall apiCall = new ApiCall(getActivity(), httpRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUsageResponse(response);
                }
            });

            customProgressView.show();
            // INVISIBLE rather than GONE keeps the scroll view's space in the layout while it is
            // hidden.
            scrollView.setVisibility(View.INVISIBLE);

            apiCall.execute();

        } catch (Exception e) {
            // Errors here are only printed; no message reaches the user.
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the expanded data card to 95% and half opacity in 80 ms, then swaps in the normal
     * layout and stops the arrow bob. The scale and alpha stay at those values while hidden;
     * expandDataCard sets them again before growing the card.
     */
    private void collapseDataCard() {

        dataSelectedLayout.animate().setDuration(80).scaleX(0.95f).scaleY(0.95f).alpha(0.5f).withEndAction(new Runnable() {
            @Override
            public void run() {
                dataNormalLayout.setVisibility(View.VISIBLE);
                dataSelectedLayout.setVisibility(View.GONE);
                dataArrow.clearAnimation();
            }
        });

    }

    /**
     * Same shrink-then-swap sequence as collapseDataCard, applied to the text card.
     */
    private void collapseTextCard() {

        textSelectedLayout.animate().setDuration(80).scaleX(0.95f).scaleY(0.95f).alpha(0.5f).withEndAction(new Runnable() {
            @Override
            public void run() {
                textNormalLayout.setVisibility(View.VISIBLE);
                textSelectedLayout.setVisibility(View.GONE);
                textArrow.clearAnimation();
            }
        });

    }

    private void collapseVoiceCard() {

        voiceSelectedLayout.animate().setDuration(80).scaleX(0.95f).scaleY(0.95f).alpha(0.5f).withEndAction(new Runnable() {
            @Override
            public void run() {
                voiceNormalLayout.setVisibility(View.VISIBLE);
                voiceSelectedLayout.setVisibility(View.GONE);
                voiceArrow.clearAnimation();
            }
        });

    }

    /**
     * Needs measured views because it reads the root and circle heights, which is why onResume
     * runs it from a pre-draw listener.
     */
    private void prepareCards() {

        // Offset that centres the circle: a root 1800 px high and a circle 600 px high give (1800
        // - 600) / 2 = 600.
        int middle = (rootView.getHeight() - circleLayout.getHeight()) / 2;
        circleLayout.setPivotX(0);
        circleLayout.setPivotY(0);
        circleLayout.setTranslationY(middle);
        // Moves the cards a full root height down, below the visible area.
        cardsLayout.setTranslationY(rootView.getHeight());
        // Views are filled while the cards are still off screen, so the slide already shows final
        // values.
        updateUsage();
        // After 500 ms the circle and cards slide into place; the Handler is bound to the looper
        // of the thread that creates it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                revealCards();
            }
        }, 500);

    }

    /**
     * Parses the usage response into a Dashboard, stores it on the App and starts the card reveal.
     * If parsing throws, the exception is shown to the user.
     */
    private void handleUsageResponse(final HttpResponse response) {

        boolean ok = response.isSuccessful();

        try {

            if (ok) {

                // The body must be a JSON object with a "data" object; any missing required key
                // throws JSONException and lands in the catch below.
                final JSONObject updateObject = new JSONObject(response.getMessage());
                final JSONObject data = updateObject.getJSONObject("data");

                // The Dashboard is stored on the App only after every required part has parsed, so
                // a failed parse leaves the previous profile in place.
                final Dashboard dashboard = new Dashboard();

                // The "voice" plan is stored in voiceUsage. Every voice view reads voiceUsage.
                final ServiceUsage voice = ModelParser.parsePlan(data.getJSONObject("voice"), ServiceUsage.ServiceType.VOICE);
                dashboard.voiceUsage = voice;

                // The "data" plan is stored in dataUsage. The youth data bar and the data totals
                // read dataUsage.
                final ServiceUsage dataPlan = ModelParser.parsePlan(data.getJSONObject("data"), ServiceUsage.ServiceType.DATA);
                dashboard.dataUsage = dataPlan;

                // The "sms" plan is stored in textUsage. Every text view reads textUsage.
                final ServiceUsage sms = ModelParser.parsePlan(data.getJSONObject("sms"), ServiceUsage.ServiceType.TEXT);
                dashboard.textUsage = sms;

                // Bonus data is optional. bonusUsage is left null when the key is absent, and
                // every bonus view checks for null before use.
                if(data.has("bonus_data")) {
                    final ServiceUsage bonusData = ModelParser.parsePlan(data.getJSONObject("bonus_data"), ServiceUsage.ServiceType.BONUS);
                    dashboard.bonusUsage = bonusData;
                } else {
                    dashboard.bonusUsage = null;
                }

                // A missing "addons" array gives an empty list, so usages is non-null after a
                // successful parse and the views can test its size.
                final ArrayList<ServiceUsage> addons = data.has("addons") ? ModelParser.parsePlans(data.getJSONArray("addons"), ServiceUsage.ServiceType.ADDON) : new ArrayList<ServiceUsage>();
                dashboard.usages = addons;


                // Charge texts come from a top-level "static_text" string and a "text" object with
                // "data", "sms" and "voice" strings, all of them required.
                final String title = data.getString("static_text");
                final JSONObject text = data.getJSONObject("text");
                final String dataText = text.getString("data");
                final String smsText = text.getString("sms");
                final String voiceText = text.getString("voice");


                // The charge texts are stored in fields named title, dataText, smsText and voiceText.
                // updateUsage reads them back by these same names.
                dashboard.title = title;
                dashboard.dataText = dataText;
                dashboard.smsText = smsText;
                dashboard.voiceText = voiceText;

                app.setProfile(dashboard);

                // Positions, fills and reveals the cards from the profile just stored.
                prepareCards();

            } else {
                // An error body must be JSON with an "error" string. Anything else ends in the
                // catch, which shows the exception instead.
                final JSONObject errorObject = new JSONObject(response.getMessage());
                final String errorMessage = errorObject.getString("error");
                // The server's error text is shown as is, and the stored profile and views stay
                // unchanged.
                SnackbarHelper.getInstance().showMessage(getActivity(), errorMessage);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Covers parse errors on both paths and any failure inside prepareCards, showing the
            // exception to the user.
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }

        // Runs after success, server error and caught exception alike; on the two failure paths
        // the scroll view stays invisible as fetchUsage left it.
        customProgressView.hide();

    }

    /**
     * Fills every usage view from the stored profile and ends by selecting the data tab. Requires
     * app.getProfile() with voiceUsage, textUsage and dataUsage set.
     */
    private void updateUsage() {

        // Also hides the spinner and shows the scroll view itself, because onResume reaches this
        // method without a fetch when the profile is recent.
        customProgressView.hide();
        scrollView.setVisibility(View.VISIBLE);

        try {

            // Each circle is reset to zero first so its fill animates from empty on every redraw.
            // The data circle shows remainingPercent(), an unrounded float: 300 over 1200 gives
            // 25.0; the voice and text circles take their plan's own getPercentage().
            dataCircle.setProgress(0f);
            dataCircle.animateProgress(remainingPercent());

            voiceCircle.setProgress(0f);
            voiceCircle.animateProgress(app.getProfile().voiceUsage.getPercentage());

            textCircle.setProgress(0f);
            textCircle.animateProgress(app.getProfile().textUsage.getPercentage());

            // The voice and text cards show the plan's getConsumed() in both their normal and
            // selected layouts.
            voiceValueNormal.setText(String.valueOf(app.getProfile().voiceUsage.getConsumed()));
            voiceValueSelected.setText(String.valueOf(app.getProfile().voiceUsage.getConsumed()));

            // data show transformation
            if (totalRemaining() < 1024) {
                // show MB
                dataValueNormal.setText(String.valueOf(totalRemaining()));
                // Below 1024 the raw integer is shown with the MB unit, for example 800 with MB.
                dataValueSelected.setText(String.valueOf(totalRemaining()));
                dataUnitNormal.setText(getString(R.string.mb));
                dataUnitSelected.setText(getString(R.string.mb));
            } else {
                // show GB
                float totalInGb = totalRemaining() / 1024f;
                // From 1024 up the value is shown in GB with one decimal: 1536 / 1024 = 1.5.
                dataValueNormal.setText(oneDecimalFormat.format(totalInGb));
                dataValueSelected.setText(oneDecimalFormat.format(totalInGb));
                dataUnitNormal.setText(getString(R.string.gb));
                dataUnitSelected.setText(getString(R.string.gb));
            }

            textValueNormal.setText(String.valueOf(app.getProfile().textUsage.getConsumed()));
            textValueSelected.setText(String.valueOf(app.getProfile().textUsage.getConsumed()));
            animateDataProgress();
            // Shows the rounded totalUsedPercent() with a percent sign, the same value the data
            // bar animation just started toward.
            dataUsedPercent.setText(String.valueOf(totalUsedPercent()) + "%");

            // The remaining_data_msg template takes an amount string and a unit string; the amount
            // here is totalRemaining(), switched at 1024 like the card value.
            if (totalRemaining() < 1024) {
                // show mb
                dataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), String.valueOf(totalRemaining()), getString(R.string.mb)));
            } else {
                // show gb
                float totalInGb = totalRemaining() / 1024f;
                dataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), oneDecimalFormat.format(totalInGb), getString(R.string.gb)));
            }

            // used data
            if (totalUsed() < 1024) {
                // show mb
                dataUsedAmount.setText(String.format(getString(R.string.used_data_msg), String.valueOf(totalUsed()), getString(R.string.mb)));
            } else {
                // show gb
                float totalInGb = totalUsed() / 1024f;
                // The used_data_msg template receives totalUsed() with the same MB and GB switch:
                // 2560 gives 2.5 with GB.
                dataUsedAmount.setText(String.format(getString(R.string.used_data_msg), oneDecimalFormat.format(totalInGb), getString(R.string.gb)));
            }

            // The youth section reads only the dataUsage plan.
            animateYouthProgress();
            youthDataUsedPercent.setText(String.valueOf(app.getProfile().dataUsage.getRemainingPercent()) + "%");

            // The youth remaining line takes getConsumed() and the used line below takes
            // getRemaining(), each with the 1024 switch.
            if (app.getProfile().dataUsage.getConsumed() < 1024) {
                // we show mb
                youthDataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), String.valueOf(app.getProfile().dataUsage.getConsumed()), getString(R.string.mb)));
            } else {
                // we show gb
                float dataTotalInGb = app.getProfile().dataUsage.getConsumed() / 1024f;
                youthDataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), oneDecimalFormat.format(dataTotalInGb), getString(R.string.gb)));
            }

            if (app.getProfile().dataUsage.getRemaining() < 1024) {
                // we show mb
                youthDataUsedAmount.setText(String.format(getString(R.string.used_data_msg), String.valueOf(app.getProfile().dataUsage.getRemaining()), getString(R.string.mb)));
            } else {
                // we show gb
                float dataTotalInGb = app.getProfile().dataUsage.getRemaining() / 1024f;
                youthDataUsedAmount.setText(String.format(getString(R.string.used_data_msg), oneDecimalFormat.format(dataTotalInGb), getString(R.string.gb)));
            }

            // Add-on views are filled only when at least one add-on exists; showDataTab hides the
            // add-on section otherwise.
            if(app.getProfile().usages.size() > 0) {
                animateSocialProgress();

                socialDataUsedPercent.setText(String.valueOf(addOnUsedPercent()) + "%");

                // The remaining line uses sumAddOnRemaining(), the sum of the add-ons'
                // getConsumed().
                if (sumAddOnRemaining() < 1024) {
                    // we show mb
                    socialDataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), String.valueOf(sumAddOnRemaining()), getString(R.string.mb)));
                } else {
                    // we show gb
                    float dataTotalInGb = sumAddOnRemaining() / 1024f;
                    socialDataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), oneDecimalFormat.format(dataTotalInGb), getString(R.string.gb)));
                }

                // The used line uses sumAddOnUsed(), the sum of the add-ons' getRemaining().
                if (sumAddOnUsed() < 1024) {
                    // we show mb
                    socialDataUsedAmount.setText(String.format(getString(R.string.used_data_msg), String.valueOf(sumAddOnUsed()), getString(R.string.mb)));
                } else {
                    // we show gb
                    float dataTotalInGb = sumAddOnUsed() / 1024f;
                    socialDataUsedAmount.setText(String.format(getString(R.string.used_data_msg), oneDecimalFormat.format(dataTotalInGb), getString(R.string.gb)));
                }
            }


            if (app.getProfile().bonusUsage != null) {
                animateBonusProgress();

                // The bonus plan's getConsumed() fills both the remaining line and
                // bonusDataUsedPercent, which gets a bare amount plus unit rather than a
                // percentage.
                if (app.getProfile().bonusUsage.getConsumed() < 1024) {
                    // we show mb
                    bonusDataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), String.valueOf(app.getProfile().bonusUsage.getConsumed()), getString(R.string.mb)));
                    bonusDataUsedPercent.setText(app.getProfile().bonusUsage.getConsumed() + getString(R.string.mb));
                } else {
                    // we show gb
                    float dataTotalInGb = app.getProfile().bonusUsage.getConsumed() / 1024f;
                    bonusDataRemainingAmount.setText(String.format(getString(R.string.remaining_data_msg), oneDecimalFormat.format(dataTotalInGb), getString(R.string.gb)));
                    // Two decimals here: 1300 / 1024 = 1.2695 shows as 1.27 followed by the GB
                    // string.
                    bonusDataUsedPercent.setText(twoDecimalFormat.format(dataTotalInGb) + getString(R.string.gb));
                }


                // getRemaining() feeds the bonus used line, switched at 1024 like the others.
                if (app.getProfile().bonusUsage.getRemaining() < 1024) {
                    // we show mb
                    bonusDataUsedAmount.setText(String.format(getString(R.string.used_data_msg), String.valueOf(app.getProfile().bonusUsage.getRemaining()), getString(R.string.mb)));
                } else {
                    // we show gb
                    float dataTotalInGb = app.getProfile().bonusUsage.getRemaining() / 1024f;
                    bonusDataUsedAmount.setText(String.format(getString(R.string.used_data_msg), oneDecimalFormat.format(dataTotalInGb), getString(R.string.gb)));
                }

                // Its own try keeps a failure in the expiry text from skipping the text, voice and
                // charge updates that follow.
                try {

                    final String expireText = formatExpiryDate(app.getProfile().bonusUsage.getLabel());
                    bonusDataExpire.setText(getString(R.string.expire_on, expireText));
                    if(app.getProfile().bonusUsage.getLabel() == null || app.getProfile().bonusUsage.getLabel().equalsIgnoreCase("null"))
                        bonusDataExpire.setVisibility(View.GONE);
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The text section mirrors the voice one below: the percent is getRemainingPercent(),
            // the used template receives getRemaining() and the remaining template receives
            // getConsumed(); text and voice counts have no unit switch.
            animateTextProgress();
            textUsedPercent.setText(String.valueOf(app.getProfile().textUsage.getRemainingPercent()) + "%");


            textUsedAmount.setText(String.format(getString(R.string.used_text_msg), String.valueOf(app.getProfile().textUsage.getRemaining())));
            textRemainingAmount.setText(String.format(getString(R.string.remaining_text_msg), String.valueOf(app.getProfile().textUsage.getConsumed())));



            animateVoiceProgress();
            voiceUsedPercent.setText(String.valueOf(app.getProfile().voiceUsage.getRemainingPercent()) + "%");
            voiceUsedAmount.setText(String.format(getString(R.string.used_voice_msg), String.valueOf(app.getProfile().voiceUsage.getRemaining())));
            voiceRemainingAmount.setText(String.format(getString(R.string.remaining_voice_msg), String.valueOf(app.getProfile().voiceUsage.getConsumed())));

            // If setting any charge text throws, the whole terms block is hidden rather than left
            // half filled.
            try {
                chargesMainTitle.setText(app.getProfile().title);
                chargesDataDescription.setText(app.getProfile().dataText);
                chargesSmsDescription.setText(app.getProfile().smsText);
                chargesVoiceDescription.setText(app.getProfile().voiceText);
                termsLayout.setVisibility(View.VISIBLE);
            }catch (Exception e){
                e.printStackTrace();
                termsLayout.setVisibility(View.GONE);
            }

            // Ends on the data tab on every redraw, whatever tab was open before. An exception
            // earlier in this method reaches the empty catch below, which skips this call and any
            // updates not yet made.
            showDataTab();

        } catch (Exception e) {

        }

    }

    /*
     * reset all progress bars to zero
     */
    private void resetProgressBars() {
        // Zeros all six bars before a repeat-tap scroll; afterwards only the tapped tab's bar is
        // animated again, so the others stay at zero until something else animates them.
        voiceProgressBar.setProgress(0);
        dataProgressBar.setProgress(0);
        textProgressBar.setProgress(0);

        youthDataProgressBar.setProgress(0);
        socialDataProgressBar.setProgress(0);
        bonusDataProgressBar.setProgress(0);
    }

    /**
     * Makes data the selected tab: shows the youth section, plus the bonus and add-on sections
     * when present, expands the data card, counts the centre number to totalUsedPercent() and
     * shows only the data charge text.
     */
    private void showDataTab() {

        // Tab codes compared by onClick: 1 voice, 2 data, 3 text; the initial 0 means no tab has
        // been chosen yet.
        selectedTab = 2;

        dataProgressLayout.setVisibility(View.GONE);
        youthDataLayout.setVisibility(View.VISIBLE);
        textProgressLayout.setVisibility(View.GONE);
        voiceProgressLayout.setVisibility(View.GONE);

        dataUsageLabel.setVisibility(View.VISIBLE);
        if(app.getProfile().bonusUsage == null ) {
            bonusDataLayout.setVisibility(View.GONE);
        } else {
            bonusDataLayout.setVisibility(View.VISIBLE);
        }

        if(app.getProfile().usages.size() == 0) {
            socialDataLayout.setVisibility(View.GONE);
        } else {
            socialDataLayout.setVisibility(View.VISIBLE);
        }





        // Collapsing a card that is already collapsed only replays its short shrink on a hidden
        // layout and leaves the normal layout showing.
        collapseTextCard();
        collapseVoiceCard();
        expandDataCard();

        // update text
        ValueAnimator valueAnimator = new ValueAnimator();
        // The count starts from the number currently displayed; if that text is not a plain
        // integer it starts from 0.
        int currentValue = 0;
        try {

            currentValue = Integer.parseInt(percentageValue.getText().toString());

        } catch (NumberFormatException ex) {

        }
        // Target example: 900 remaining of 1200 allocated gives 100 - 75 = 25.
        valueAnimator.setObjectValues(currentValue, (int)totalUsedPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)animation.getAnimatedValue();
                // Negative values display as 0: 1500 remaining of 1200 allocated gives a target of
                // -25, so the number counts down and stops at 0.
                if (value <= 0) {
                    value = 0;
                }
                percentageValue.setText(String.valueOf(value));
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        // The centre number animates over 1000 ms, longer than the 800 ms bars.
        valueAnimator.setDuration(1000);
        valueAnimator.start();

       percentageType.setText(getString(R.string.data_used));


       animateDataProgress();

        // Only the data title gets the accent colour; the other two titles are reset to the normal
        // text colour and then hidden along with their descriptions.
        chargesDataTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.data));
        chargesSmsTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        chargesVoiceTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));

        chargesDataTitle.setVisibility(View.VISIBLE);
        chargesSmsTitle.setVisibility(View.GONE);
        chargesVoiceTitle.setVisibility(View.GONE);

        chargesDataDescription.setVisibility(View.VISIBLE);
        chargesSmsDescription.setVisibility(View.GONE);
        chargesVoiceDescription.setVisibility(View.GONE);

    }

    /**
     * Starts the selected layout at 95% scale and half opacity, the state a collapse leaves it in,
     * then grows it to full size and opacity in 100 ms. The normal layout is hidden at once, and
     * the shared bobbing arrow animation is attached to this card's arrow.
     */
    private void expandDataCard() {

        dataSelectedLayout.setAlpha(0.5f);
        dataSelectedLayout.setScaleX(0.95f);
        dataSelectedLayout.setScaleY(0.95f);
        dataSelectedLayout.setVisibility(View.VISIBLE);
        dataSelectedLayout.animate().setDuration(100).scaleX(1).scaleY(1).alpha(1);

        dataNormalLayout.setVisibility(View.GONE);
        dataArrow.setAnimation(arrowAnimation);

    }

    /**
     * Makes text the selected tab: the youth, bonus and add-on sections and the data label are
     * hidden, the text card expands and the centre number counts to the text plan's remaining
     * percent.
     */
    private void showTextTab() {

        selectedTab = 3;

        dataProgressLayout.setVisibility(View.GONE);
        youthDataLayout.setVisibility(View.GONE);
        textProgressLayout.setVisibility(View.VISIBLE);
        voiceProgressLayout.setVisibility(View.GONE);

        dataUsageLabel.setVisibility(View.GONE);
        bonusDataLayout.setVisibility(View.GONE);
        socialDataLayout.setVisibility(View.GONE);


        collapseDataCard();
        collapseVoiceCard();
        expandTextCard();


        // Same count as in showDataTab, starting from the displayed integer or 0 and showing
        // negatives as 0.
        ValueAnimator valueAnimator = new ValueAnimator();
        int currentValue = 0;
        try {

            currentValue = Integer.parseInt(percentageValue.getText().toString());

        } catch (NumberFormatException ex) {

        }
        // The target is the textUsage plan, parsed from "sms".
        valueAnimator.setObjectValues(currentValue, app.getProfile().textUsage.getRemainingPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)animation.getAnimatedValue();
                if (value <= 0) {
                    value = 0;
                }
                percentageValue.setText(String.valueOf(value));
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(1000);
        valueAnimator.start();

       percentageType.setText(getString(R.string.text_usage));


        animateTextProgress();

        chargesDataTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        chargesSmsTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text));
        chargesVoiceTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));

        chargesDataTitle.setVisibility(View.GONE);
        chargesSmsTitle.setVisibility(View.VISIBLE);
        chargesVoiceTitle.setVisibility(View.GONE);

        chargesDataDescription.setVisibility(View.GONE);
        chargesSmsDescription.setVisibility(View.VISIBLE);
        chargesVoiceDescription.setVisibility(View.GONE);

    }

    /**
     * Same grow-in as expandDataCard, applied to the text card.
     */
    private void expandTextCard() {

        textSelectedLayout.setAlpha(0.5f);
        textSelectedLayout.setScaleX(0.95f);
        textSelectedLayout.setScaleY(0.95f);
        textSelectedLayout.setVisibility(View.VISIBLE);
        textSelectedLayout.animate().setDuration(100).scaleX(1).scaleY(1).alpha(1);

        textNormalLayout.setVisibility(View.GONE);
        textArrow.setAnimation(arrowAnimation);

    }

    /**
     * Makes voice the selected tab, mirroring showTextTab with the voice plan, card, bar and
     * charge text.
     */
    private void showVoiceTab() {

        selectedTab = 1;

        dataProgressLayout.setVisibility(View.GONE);
        youthDataLayout.setVisibility(View.GONE);
        textProgressLayout.setVisibility(View.GONE);
        voiceProgressLayout.setVisibility(View.VISIBLE);

        dataUsageLabel.setVisibility(View.GONE);
        bonusDataLayout.setVisibility(View.GONE);
        socialDataLayout.setVisibility(View.GONE);


        collapseDataCard();
        collapseTextCard();
        expandVoiceCard();

        ValueAnimator valueAnimator = new ValueAnimator();
        int currentValue = 0;
        try {

            currentValue = Integer.parseInt(percentageValue.getText().toString());

        } catch (NumberFormatException ex) {

        }
        // The target is the voiceUsage plan, parsed from "voice".
        valueAnimator.setObjectValues(currentValue, app.getProfile().voiceUsage.getRemainingPercent());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)animation.getAnimatedValue();
                if (value <= 0) {
                    value = 0;
                }
                percentageValue.setText(String.valueOf(value));
            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(1000);
        valueAnimator.start();


        percentageType.setText(getString(R.string.voice_usage));

        animateVoiceProgress();

        chargesDataTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        chargesSmsTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        chargesVoiceTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.voice));

        chargesDataTitle.setVisibility(View.GONE);
        chargesSmsTitle.setVisibility(View.GONE);
        chargesVoiceTitle.setVisibility(View.VISIBLE);

        chargesDataDescription.setVisibility(View.GONE);
        chargesSmsDescription.setVisibility(View.GONE);
        chargesVoiceDescription.setVisibility(View.VISIBLE);
    }

    private void expandVoiceCard() {

        voiceSelectedLayout.setAlpha(0.5f);
        voiceSelectedLayout.setScaleX(0.95f);
        voiceSelectedLayout.setScaleY(0.95f);
        voiceSelectedLayout.setVisibility(View.VISIBLE);
        voiceSelectedLayout.animate().setDuration(100).scaleX(1).scaleY(1).alpha(1);

        voiceNormalLayout.setVisibility(View.GONE);
        voiceArrow.setAnimation(arrowAnimation);

    }

    /**
     * Slides the circle from its centred offset back to zero and the cards up from below, both
     * decelerating; the view property animator and the ObjectAnimator each move the circle's
     * translationY to 0.
     */
    private void revealCards() {

        circleLayout.animate().setDuration(500).translationY(0);
        ObjectAnimator circleAnimator = ObjectAnimator.ofFloat(circleLayout, "translationY", 0);
        circleAnimator.setDuration(200);
        circleAnimator.setInterpolator(new DecelerateInterpolator());
        circleAnimator.start();

        ObjectAnimator cardsAnimator = ObjectAnimator.ofFloat(cardsLayout, "translationY", 0);
        cardsAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The progress sections become visible only now, after the cards have reached
                // their place.
                contentLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        cardsAnimator.setDuration(500);
        cardsAnimator.setInterpolator(new DecelerateInterpolator());
        cardsAnimator.start();

    }

    /**
     * Adds up getConsumed() over the add-on list, giving 0 for an empty list; used as the add-on
     * remaining amount and inside totalRemaining().
     */
    public int sumAddOnRemaining(){
        int sum = 0;
        for(ServiceUsage usage: app.getProfile().usages){
            sum += usage.getConsumed();
        }
        return sum;
    }

    /**
     * Adds up getAllowance() over the add-on list; part of totalAllocation().
     */
    public int sumAddOnTotal(){
        int sum = 0;
        for(ServiceUsage usage: app.getProfile().usages){
            sum += usage.getAllowance();
        }
        return sum;
    }

    /**
     * Adds up getRemaining() over the add-on list; used as the add-on used amount and inside
     * totalUsed().
     */
    public int sumAddOnUsed(){
        int sum = 0;
        for(ServiceUsage usage: app.getProfile().usages){
            sum += usage.getRemaining();
        }
        return sum;
    }

    /**
     * Same formula as totalUsedPercent, limited to add-ons: 256 consumed of 1024 allowed gives
     * 0.25, so round(100 - 25) = 75. Sums accumulate in floats.
     */
    public int addOnUsedPercent(){
        float allocation = 0;
        float used = 0;
        for(ServiceUsage usage: app.getProfile().usages){
            used += usage.getConsumed();
            allocation += usage.getAllowance();
        }

        // An empty list or a zero total allowance returns 0 before the division is reached.
        if(allocation == 0){
            return 0;
        }

        float preValue = used / allocation;
        float value = (100 - (preValue * 100));
        return Math.round(value);
    }

    /**
     * Sums the allowances of the bonus plan (0 when absent), the plan stored in dataUsage and
     * every add-on. Example: 0 + 2048 + 1024 = 3072.
     */
    public int totalAllocation(){
        int allocation = 0;
        // A missing bonus plan counts as 0; dataUsage and usages must be non-null or this throws
        // NullPointerException.
        int bonusAllocation = app.getProfile().bonusUsage !=null ? app.getProfile().bonusUsage.getAllowance() : 0;
        int dataAllocation = app.getProfile().dataUsage.getAllowance();
        int other = app.getProfile().usages.size() > 0 ? sumAddOnTotal() : 0;
        allocation = bonusAllocation + dataAllocation + other;
        return allocation;
    }

    /**
     * Sums getConsumed() over the bonus plan (0 when absent), dataUsage and the add-ons: 100 + 500
     * + 200 = 800. Feeds the data card value, remainingPercent() and totalUsedPercent().
     */
    public int totalRemaining(){
        int remaining = 0;
        int bonusConsumed = app.getProfile().bonusUsage != null ? app.getProfile().bonusUsage.getConsumed() : 0;
        int dataConsumed = app.getProfile().dataUsage.getConsumed();
        int otherConsumed = app.getProfile().usages.size() > 0 ? sumAddOnRemaining() : 0;
        remaining = bonusConsumed + dataConsumed + otherConsumed;
        return remaining;
    }

    /**
     * Returns totalRemaining() as an unrounded percentage of totalAllocation(), or 0 when nothing
     * is allocated; 800 of 3200 gives 25.0. Drives the data circle.
     */
    public float remainingPercent(){

        float allocation = totalAllocation();
        float remaining = totalRemaining();
        if(allocation == 0){
            return 0;
        }
        float value = remaining / allocation;
        return value * 100;
    }

    /**
     * Sums getRemaining() over the bonus plan, dataUsage and add-ons. The result is shown as the
     * used amount.
     */
    public int totalUsed(){
        int used = 0;
        int bonusRemaining = app.getProfile().bonusUsage != null ? app.getProfile().bonusUsage.getRemaining() : 0;
        int dataRemaining = app.getProfile().dataUsage.getRemaining();
        int otherRemaining = app.getProfile().usages.size() > 0 ? sumAddOnUsed() : 0;
        used = bonusRemaining + dataRemaining + otherRemaining;
        return used;
    }


    /**
     * Divides totalRemaining() by totalAllocation() and reports 100 minus that share. Example:
     * remaining 300 of 1200 gives 0.25, so 100 - 25 = 75.
     */
    public int totalUsedPercent(){
        // Returns 0 when nothing is allocated, so the division never runs on zero.
        float remaining = totalRemaining();
        float allocation = totalAllocation();
        if(allocation == 0){
            return 0;
        }
        float preValue = (remaining/allocation);


        float value = (100 - (preValue * 100));
        return Math.round(value);
    }



    /**
     * Handles taps on the three card areas and the social label. Tapping the card of the tab
     * already open scrolls up to the progress section and replays that tab's bar; tapping another
     * card switches tab. Each branch matches a different id, so one branch runs per click.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.layoutVoiceClick) {

            if (selectedTab == 1) {
                // since we have the tab open scroll up to voice tab
                resetProgressBars();
                // Scrolls to the top of the content section in 400 ms, accelerating, and replays
                // the voice bar from zero only once the scroll finishes.
                ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY", contentLayout.getTop());
                anim.setDuration(400);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateVoiceProgress();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                anim.start();
                return;
            }
            // A different tab was open, so switch to voice.
            showVoiceTab();
        }

        if (view.getId() == R.id.layoutDataClick) {

            if (selectedTab == 2) {
                // since we have the tab open scroll up to data tab progress
                resetProgressBars();
                ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY", contentLayout.getTop());
                anim.setDuration(400);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateDataProgress();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                anim.start();
                return;
            }
            showDataTab();
        }

        if (view.getId() == R.id.layoutTextClick) {
            if (selectedTab == 3) {
                // since we have the tab open scroll up to text progress
                resetProgressBars();
                ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY", contentLayout.getTop());
                anim.setDuration(400);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateTextProgress();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                anim.start();
                return;
            }
            showTextTab();
        }

        // The social label opens the social media screen through the host activity.
        if(view.getId() == R.id.txtSocialTapClick) {
            mainActivity.showSocialMedia();
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The application and host activity casts come first because the toolbar calls below and
        // every later fill method depend on them; no usage is drawn here, that waits for onResume.
        app = (App)getActivity().getApplication();
        mainActivity = (MainActivity)getActivity();
        mainActivity.setToolbarTitle(getString(R.string.home));
        mainActivity.selectHomeTab();

        // container
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        scrollView = rootView.findViewById(R.id.scrollView);
        // Scroll changes of the scroll view arrive in onScrollChanged.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

        customProgressView = rootView.findViewById(R.id.customProgressView);

        circleLayout = rootView.findViewById(R.id.layoutCircle);
        circleLayout.setOnClickListener(this);
        dataCircle = rootView.findViewById(R.id.circleProgressBarData);
        voiceCircle = rootView.findViewById(R.id.circleProgressBarVoice);
        textCircle = rootView.findViewById(R.id.circleProgressBarText);
        percentageValue = rootView.findViewById(R.id.textViewPercentageValue);
        percentageType = rootView.findViewById(R.id.textViewPercentageType);

        cardsLayout = rootView.findViewById(R.id.layoutCards);

        rootView.findViewById(R.id.layoutVoiceClick).setOnClickListener(this);
        voiceNormalLayout = rootView.findViewById(R.id.layoutVoiceNormal);
        voiceValueNormal = rootView.findViewById(R.id.textViewVoiceValueNormal);
        voiceSelectedLayout = rootView.findViewById(R.id.layoutVoiceSelected);
        voiceValueSelected = rootView.findViewById(R.id.textViewVoiceValueSelected);
        voiceArrow = rootView.findViewById(R.id.imageViewVoiceArrow);

        dataNormalLayout = rootView.findViewById(R.id.layoutDataNormal);
        dataValueNormal = rootView.findViewById(R.id.textViewDataValueNormal);
        dataUnitNormal = rootView.findViewById(R.id.textViewDataUnitNormal);
        dataSelectedLayout = rootView.findViewById(R.id.layoutDataSelected);
        dataValueSelected = rootView.findViewById(R.id.textViewDataValueSelected);
        dataUnitSelected = rootView.findViewById(R.id.textViewDataUnitSelected);
        dataArrow = rootView.findViewById(R.id.imageViewDataArrow);

        rootView.findViewById(R.id.layoutDataClick).setOnClickListener(this);
        textNormalLayout = rootView.findViewById(R.id.layoutTextNormal);
        textValueNormal = rootView.findViewById(R.id.textViewTextValueNormal);
        textSelectedLayout = rootView.findViewById(R.id.layoutTextSelected);
        textValueSelected = rootView.findViewById(R.id.textViewTextValueSelected);
        textArrow = rootView.findViewById(R.id.imageViewTextArrow);

        rootView.findViewById(R.id.layoutTextClick).setOnClickListener(this);

        arrowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.down_arrow);
        // Repeats forever, reversing each time, so the arrow bobs back and forth while attached to
        // an expanded card.
        arrowAnimation.setRepeatCount(Animation.INFINITE);
        arrowAnimation.setRepeatMode(Animation.REVERSE);

        contentLayout = rootView.findViewById(R.id.layoutContent);
        // Hidden until revealCards finishes sliding the cards in.
        contentLayout.setVisibility(View.GONE);
        dataProgressLayout = rootView.findViewById(R.id.layoutDataProgress);
        dataProgressBar = rootView.findViewById(R.id.progressBarData);
        dataUsedPercent = rootView.findViewById(R.id.textViewDataUsedPercentage);
        dataUsedAmount = rootView.findViewById(R.id.textViewDataUsedAmount);
        dataRemainingAmount = rootView.findViewById(R.id.textViewDataRemainingAmount);
        textProgressLayout = rootView.findViewById(R.id.layoutTextProgress);
        textProgressBar = rootView.findViewById(R.id.progressBarText);
        textUsedPercent = rootView.findViewById(R.id.textViewTextUsedPercentage);
        textUsedAmount = rootView.findViewById(R.id.textViewTextUsedAmount);
        textRemainingAmount = rootView.findViewById(R.id.textViewTextRemainingAmount);
        voiceProgressLayout = rootView.findViewById(R.id.layoutVoiceProgress);
        voiceProgressBar = rootView.findViewById(R.id.progressBarVoice);
        voiceUsedPercent = rootView.findViewById(R.id.textViewVoiceUsedPercentage);
        voiceUsedAmount = rootView.findViewById(R.id.textViewVoiceUsedAmount);
        voiceRemainingAmount = rootView.findViewById(R.id.textViewVoiceRemainingAmount);
        termsLayout = rootView.findViewById(R.id.layoutTerms);
        chargesMainTitle = rootView.findViewById(R.id.textViewChargesMainTitle);
        chargesDataTitle = rootView.findViewById(R.id.textViewChargesDataTitle);
        chargesDataDescription = rootView.findViewById(R.id.textViewChargesDataDescription);
        chargesSmsTitle = rootView.findViewById(R.id.textViewChargesSMSTitle);
        chargesSmsDescription = rootView.findViewById(R.id.textViewChargesSMSDescription);
        chargesVoiceTitle = rootView.findViewById(R.id.textViewChargesVoiceTitle);
        chargesVoiceDescription = rootView.findViewById(R.id.textViewChargesVoiceDescription);
        youthDataLayout = rootView.findViewById(R.id.layoutYouthDataProgress);
        dataUsageLabel = rootView.findViewById(R.id.txtdataUsage);
        youthDataProgressBar = rootView.findViewById(R.id.progressBarYouthData);
        youthDataRemainingAmount = rootView.findViewById(R.id.textViewYouthDataRemainingAmount);
        youthDataUsedPercent = rootView.findViewById(R.id.textViewYouthDataUsedPercentage);
        youthDataUsedAmount = rootView.findViewById(R.id.textViewYouthDataUsedAmount);

        socialDataLayout = rootView.findViewById(R.id.layoutSocialDataProgress);
        socialDataProgressBar = rootView.findViewById(R.id.progressBarSocialData);
        socialDataUsedPercent = rootView.findViewById(R.id.textViewSocialDataUsedPercentage);
        socialDataRemainingAmount = rootView.findViewById(R.id.textViewSocialDataRemainingAmount);
        socialDataUsedAmount = rootView.findViewById(R.id.textViewSocialDataUsedAmount);

        socialTapLabel = rootView.findViewById(R.id.txtSocialTapClick);
        socialTapLabel.setOnClickListener(this);

        bonusDataLayout = rootView.findViewById(R.id.layoutBonusDataProgress);
        bonusDataProgressBar = rootView.findViewById(R.id.progressBarBonusData);
        bonusDataUsedPercent = rootView.findViewById(R.id.textViewBonusDataUsedPercentage);
        bonusDataRemainingAmount = rootView.findViewById(R.id.textViewBonusDataRemainingAmount);
        bonusDataUsedAmount = rootView.findViewById(R.id.textViewBonusDataUsedAmount);
        bonusDataExpire = rootView.findViewById(R.id.textViewBonusDataExpire);

        bonusDataLabel = rootView.findViewById(R.id.tvBonusData);
        addOnDataLabel = rootView.findViewById(R.id.tvAddOnData);

        // The gradient runs from (0, 0) to (60, 20) in the label's text coordinates; CLAMP keeps
        // the end colour beyond that span.
        Shader bonusLabelShader = new LinearGradient(0, 0, 60, 20,
                new int[]{Color.parseColor("#FA3E3A"), Color.parseColor("#FF4868")},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        bonusDataLabel.getPaint().setShader(bonusLabelShader);

        Shader addOnLabelShader = new LinearGradient(0, 0, 60, 20,
                new int[]{Color.parseColor("#66DF00"), Color.parseColor("#AFE511")},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        addOnDataLabel.getPaint().setShader(addOnLabelShader);




        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Skips all work while the fragment is not the visible page; setUserVisibleHint calls this
        // again once it becomes visible.
        if (!getUserVisibleHint()) {
            return;
        }

        // Any exception in this block is swallowed, and the analytics call below still runs.
        try {

            // Fetches when more than one second (1000 ms) has passed since the App's balance time;
            // otherwise redraws from the stored profile.
            if (System.currentTimeMillis() - app.getBalanceTime() > (1 * 1000)) {
                fetchUsage();
            } else {
                // refresh the progress
                if (!(app.getProfile() == null) && !(app.getProfile().dataUsage == null) && !(app.getProfile().textUsage == null) && !(app.getProfile().voiceUsage == null)) {
                    // The redraw waits for the next pre-draw pass so prepareCards can read
                    // measured heights, and happens only when the profile and its three required
                    // plans exist.
                    rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Remove after the first run so it doesn't fire forever
                            rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                            prepareCards();
                            return true;
                        }
                    });
                }
            }

        } catch (Exception ex) {

        }

        //---- analytics
        ((App)getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(),
                getClass().getSimpleName(), getClass().getSimpleName());


    }

    /**
     * The scroll listener joined the window's observer when the view was attached and stays there
     * after the view is removed, so it is taken off that observer here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    /**
     * Replays the data and text bars when their sections come into view, using the shown flags so
     * a bar animates once per entry and again after it scrolls out and back.
     */
    @Override
    public void onScrollChanged() {

        // animate the progress bars when their layouts scroll into view
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);

        // getLocalVisibleRect returns true when any part of the view is visible on screen and
        // writes that visible part into the rect.
        if (textProgressLayout.getLocalVisibleRect(scrollBounds)) {
            if (textProgressShown == false) {
                textProgressShown = true;
                animateTextProgress();
            }
        } else {
            textProgressShown = false;
        }

        if(dataProgressLayout.getLocalVisibleRect(scrollBounds)) {
            if(dataProgressShown == false) {
                dataProgressShown = true;
                animateDataProgress();
            }
        } else {
            dataProgressShown = false;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment becomes visible while already resumed, onResume runs again so the
        // usage refreshes; the visibility check at the top of onResume lets this call through.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

}
