/*
 * Lets the user pick amounts of data, voice minutes and SMS to give back, using three sliders
 * whose maximum is the consumed amount in the cached profile; the selection is how far the thumb
 * sits below that maximum. onResume either loads the profile through fetchWallet and
 * handleWalletResponse or goes straight to updateSeekBars, which sets every slider to full. Each
 * drag end or arrow tap goes through adjustSlider. That method rounds the selection against the
 * app's rates into pendingAmounts, animates the labels, and calls recalculatePending and the
 * activity's panel methods. requestTakeback posts the counts, and a successful reply triggers a
 * silent refetch followed by resetSliders.
 */
package app.addons;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.ModelParser;
import app.contacts.SnackbarHelper;
import app.fragments.WalletFragment;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.ChargeSummary;
import app.model.Dashboard;
import app.model.ServiceUsage;

import java.text.DecimalFormat;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

/**
 * Registered as the listener for all three sliders and all six arrow images, so the callbacks tell
 * the sources apart by SeekBar identity or view id.
 */
public class TakebackFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
    private App app;
    private MainActivity activity;

    private ScrollView contentLayout;
    private CustomProgressView progressView;

    private SeekBar dataSeekBar;
    private TextView dataText;
    private TextView dataIndicator;

    private SeekBar voiceSeekBar;
    private TextView voiceText;
    private TextView voiceIndicator;

    private SeekBar smsSeekBar;
    private TextView smsRemainingText;
    private TextView smsIndicator;
    private TextView smsChargesText;

    private ImageView dataLeftArrow;
    private ImageView dataRightArrow;
    private ImageView voiceRightArrow;
    private ImageView voiceLeftArrow;
    private ImageView smsLeftArrow;
    private ImageView smsRightArrow;

    /**
     * Blocking dialog shown while a take request runs; updateSeekBars dismisses it after the
     * refetch, and the error paths dismiss it otherwise. The first load uses progressView instead.
     */
    private ProgressDialog progressDialog;

    /**
     * Total charge remembered from the last recalculatePending call and exposed through
     * getLastTotal; resetSliders sets it back to 0.
     */
    private double lastTotal = 0d;
    /**
     * Shared working state: adjustSlider writes the counts, recalculatePending writes the charges,
     * and submitTakeback posts the counts.
     */
    private ChargeSummary pendingAmounts = new ChargeSummary();
    /**
     * Always two decimals, e.g. 1.5 becomes "1.50"; used for the GB indicator and the data text.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     *
     * @return A new instance of this fragment.
     */
    public static TakebackFragment newInstance()
    {
        TakebackFragment fragment = new TakebackFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // These casts assume the host is a MainActivity whose application is App; any other host
        // throws ClassCastException here.
        app = (App) getActivity().getApplication();
        activity = (MainActivity) getActivity();
        progressDialog = new LoadingDialog( getActivity());

        View view = inflater.inflate(R.layout.fragment_takeback, container, false);

        contentLayout = view.findViewById( R.id.layoutContent);
        progressView = view.findViewById( R.id.customProgress);

        dataSeekBar = view.findViewById(R.id.seekBarData);
        // Only onStopTrackingTouch reacts, so dragging changes nothing until the finger lifts.
        dataSeekBar.setOnSeekBarChangeListener( this);
        dataText = view.findViewById(R.id.textViewData);
        dataIndicator = view.findViewById(R.id.textViewDataIndicator);

        voiceSeekBar = view.findViewById(R.id.seekBarVoice);
        voiceSeekBar.setOnSeekBarChangeListener( this);
        voiceText = view.findViewById(R.id.textViewVoice);
        voiceIndicator = view.findViewById(R.id.textViewVoiceIndicator);

        smsSeekBar = view.findViewById(R.id.seekBarText);
        smsSeekBar.setOnSeekBarChangeListener( this);
        smsRemainingText = view.findViewById(R.id.textViewText);
        smsIndicator = view.findViewById(R.id.textViewSMSIndicator);
        smsChargesText = view.findViewById(R.id.textViewSmsCharges);

        dataLeftArrow = view.findViewById(R.id.imageViewDataLeft);
        dataRightArrow = view.findViewById(R.id.imageViewDataRight);
        voiceRightArrow = view.findViewById(R.id.imageViewVoiceRight);
        voiceLeftArrow = view.findViewById(R.id.imageViewVoiceLeft);
        smsRightArrow = view.findViewById(R.id.imageViewSmsRight);
        smsLeftArrow = view.findViewById(R.id.imageViewSmsLeft);

        dataLeftArrow.setOnClickListener( this);
        dataRightArrow.setOnClickListener( this);
        voiceLeftArrow.setOnClickListener( this);
        voiceRightArrow.setOnClickListener( this);
        smsRightArrow.setOnClickListener( this);
        smsLeftArrow.setOnClickListener( this);

        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // upperLevel false lets the bottom panel open or close after a drag, and initialLoad false
        // lets the indicator label show.
        adjustSlider( seekBar, false, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // onResume returns early while the page is hidden, so it is run again here once the page
        // becomes visible, to load data and log the screen.
        if (isVisibleToUser && isResumed())
        {
            onResume();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( !getUserVisibleHint())
        {
            return;
        }

        // Any missing usage block triggers a network load with the full-screen progress; otherwise
        // the cached profile is reused without a request.
        if ( app.getProfile() == null || app.getProfile().dataUsage == null || app.getProfile().textUsage == null || app.getProfile().voiceUsage == null)
        {
            fetchWallet( false, false);
        }
        else
        {
            updateSeekBars();
        }

        App application = (App) getActivity().getApplication();
        application.getAnalytics().setCurrentScreen( getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    /**
     * silent skips progressView.show and is used after a take, while progressDialog is already up;
     * reset makes handleWalletResponse call resetSliders after the refresh.
     */
    private void fetchWallet( final boolean silent, final boolean reset)
    {
        try
        {
            final HttpRequest request = new HttpRequest( "https://wallet-api.example/api/wallet", HttpRequest.HttpMethod.GET);

            ApiCall call = new ApiCall( getActivity(), request, new ResponseCallback()
            {
                @Override
                public void onResponse( HttpResponse response)
                {
                    handleWalletResponse( response, reset);
                }
            });

            if ( !silent)
            {
                progressView.show();
            }
            call.execute();
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void hideLabel( TextView textView)
    {
        // The tag records the label's last state, so repeated calls while it is already hidden do
        // not restart the animation; a null tag matches neither state, so the first call always
        // animates.
        String tag = (String) textView.getTag();

        if ( tag != null && tag.equalsIgnoreCase( "close"))
        {
            return;
        }
        textView.setTag( "close");

        // Slides down from 1.5 label heights above its rest position while fading out, e.g. a 40
        // px tall label moves from -60 to 0.
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(textView, "translationY", -(textView.getHeight() * 1.5f), 0f);
        slideAnimator.setInterpolator( new DecelerateInterpolator());
        slideAnimator.setDuration(200);

        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0f);
        fadeAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether( slideAnimator, fadeAnimator);
        animatorSet.start();
    }

    private void showLabel( TextView textView, String text)
    {
        textView.setText( text);
        // The text is set before the tag check, so an open label still shows the new value without
        // animating again.
        String tag = (String) textView.getTag();
        if ( tag != null && tag.equalsIgnoreCase( "open"))
        {
            return;
        }
        textView.setTag( "open");

        // Reverse of hideLabel: rises to 1.5 heights above its rest position while fading in, over
        // 300 ms instead of 200.
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(textView, "translationY", 0f, -(textView.getHeight() * 1.5f));
        slideAnimator.setInterpolator( new DecelerateInterpolator());
        slideAnimator.setDuration(300);

        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(textView, "alpha", 0f, 1f);
        fadeAnimator.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether( slideAnimator, fadeAnimator);
        animatorSet.start();
    }

    /**
     * upperLevel true skips updatePanelState, which the bulk reset paths use to leave the panel
     * alone; initialLoad true forces the indicator hidden. Only the branch matching seekBar runs,
     * so a slider that is not one of the three changes nothing.
     */
    public void adjustSlider( final SeekBar seekBar, boolean upperLevel, boolean initialLoad)
    {
        if ( seekBar == dataSeekBar)
        {
            // The selection is the gap below the maximum, e.g. max 3000 and progress 2500 give
            // 500.
            double usage_left = seekBar.getMax() - seekBar.getProgress();
            // The charge is rounded down to whole units and then turned back into a count with
            // ceil. With mbRate 0.5 and usage_left 500, total is 250 and count is 500. With
            // mbRate 0.3 and usage_left 5, total is 1 and count is 4.
            double total = Math.floor(app.mbRate * usage_left);
            int count = ((int) Math.ceil(total / app.mbRate));

            // A selection worth less than one whole charge unit snaps the slider back to full and
            // clears the count. For example, mbRate 0.5 with usage_left 1 gives total 0.
            if ( total < 1)
            {
                // Clearing the stored count first makes the animator below run from 0 to 0, so the
                // data text goes straight to the full consumed value.
                pendingAmounts.dataCount = 0;
                // Putting the thumb at the maximum makes the selection zero, matching the cleared
                // count.
                seekBar.setProgress( seekBar.getMax() - 0);
                count = 0;
            }

            if ( initialLoad || count <= 0)
            {
                hideLabel( dataIndicator);
            }
            else
            {
                // Below 1024 the count is shown in MB; from 1024 up it is divided by 1024, e.g.
                // 1536 shows "-1.50 GB".
                if ( count < 1024)
                {
                    showLabel( dataIndicator, "-" + String.valueOf( count) + " MB");
                }
                else
                {
                    showLabel( dataIndicator, "-" + decimalFormat.format( count / 1024f) + " GB");
                }
            }

            ValueAnimator anim = new ValueAnimator();
            // The start value must be read before the next line overwrites it, so the label counts
            // from the previous selection to the new one.
            anim.setObjectValues(pendingAmounts.dataCount, count);
            pendingAmounts.dataCount = count;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int value = (int) animation.getAnimatedValue();
                    // Each frame shows consumed minus the animated count, so the text counts down
                    // as more is selected.
                    updateDataLabel(value);
                }
            });
            anim.setDuration(1000);
            anim.start();

            // Runs after the count is stored, so the charges use the new value.
            recalculatePending();

            if ( !upperLevel) updatePanelState();
        }

        if ( seekBar == voiceSeekBar)
        {
            double usage_left = seekBar.getMax() - seekBar.getProgress();
            // Unlike the data branch, this count uses floor. With fee 0.3 and usage_left 5, total
            // is 1 and count is 3.
            double total = Math.floor(   app.minuteRate * usage_left);
            int count = ((int) Math.floor(total / app.minuteRate));

            // With minuteRate 0.3 and usage_left 3, total is floor(0.9) = 0, so the slider snaps
            // back to full.
            if ( total < 1)
            {
                pendingAmounts.voiceCount = 0;
                seekBar.setProgress( seekBar.getMax() - 0);
                count = 0;
            }

            if ( initialLoad || count <= 0)
            {
                hideLabel( voiceIndicator);
            }
            else
            {
                // Voice and SMS labels have no unit conversion, e.g. count 30 shows "-30 MINS".
                showLabel( voiceIndicator, "-" + String.valueOf( count) + " MINS");
            }

            ValueAnimator anim = new ValueAnimator();
            anim.setObjectValues(pendingAmounts.voiceCount, count);
            pendingAmounts.voiceCount = count;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int value = (int) animation.getAnimatedValue();
                    updateVoiceLabel(value);
                }
            });
            anim.setDuration(1000);
            anim.start();

            recalculatePending();

            if ( !upperLevel) updatePanelState();
        }

        if ( seekBar == smsSeekBar)
        {
            double usage_left = seekBar.getMax() - seekBar.getProgress();
            // Same rounding as the voice branch, using smsRate.
            double total = Math.floor(app.smsRate * usage_left);
            int count = ((int) Math.floor(total / app.smsRate));

            // Same snap-back rule as the other branches: a selection whose floored charge is under
            // one unit is cancelled.
            if ( total < 1)
            {
                pendingAmounts.smsCount = 0;
                seekBar.setProgress( seekBar.getMax() - 0);
                count = 0;
            }

            if ( initialLoad || count <= 0)
            {
                hideLabel( smsIndicator);
            }
            else
            {
                showLabel( smsIndicator, "-" + String.valueOf( count) + " SMS");
            }

            ValueAnimator anim = new ValueAnimator();
            anim.setObjectValues(pendingAmounts.smsCount, count);
            pendingAmounts.smsCount = count;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int value = (int) animation.getAnimatedValue();
                    updateSmsLabel(value);
                }
            });
            anim.setDuration(1000);
            anim.start();

            recalculatePending();

            if ( !upperLevel) updatePanelState();
        }
    }

    private void updatePanelState()
    {
        // Each charge is tested on its own, so charges of 0.5 and 0.6 keep the panel closed even
        // though they add up to 1.1. Only user-driven adjustments reach this method.
        if ( !(pendingAmounts.dataCharge >= 1 || pendingAmounts.voiceCharge >= 1 || pendingAmounts.smsCharge >= 1))
        {
            activity.collapseToClosed();
        }
        else
        {
            activity.peekDetails();
        }
    }

    // Converts the selected amounts into charges and passes them on together with the previous total.
    private void recalculatePending()
    {
        // Charges are count times rate, e.g. 500 at mbRate 0.5 gives 250.0.
        pendingAmounts.dataCharge = ((double) pendingAmounts.dataCount) * app.mbRate;
        pendingAmounts.voiceCharge = ((double) pendingAmounts.voiceCount) * app.minuteRate;
        pendingAmounts.smsCharge = ((double) pendingAmounts.smsCount) * app.smsRate;

        // lastTotal is updated only after this call, so the activity receives the total from
        // before this change.
        activity.showTransactionSummary( false, lastTotal, pendingAmounts);
        lastTotal = pendingAmounts.getTotalCharge();
    }

    private void updateDataLabel( double progress)
    {
        // The value is divided by 1024 and shown with two decimals, e.g. consumed 2048 minus
        // progress 512 gives "1.50".
        double remaining = app.getProfile().dataUsage.getConsumed() - progress;
        dataText.setText( decimalFormat.format( remaining / 1024.0));
    }

    private void updateVoiceLabel( int progress)
    {
        int remaining = app.getProfile().voiceUsage.getConsumed() - progress;
        voiceText.setText( String.valueOf( remaining));
    }

    private void updateSmsLabel( int progress)
    {
        int remaining = app.getProfile().textUsage.getConsumed() - progress;
        smsRemainingText.setText( String.valueOf( remaining));
    }

    private void updateSeekBars()
    {
        try
        {
            // The parent may be missing or may not be a WalletFragment; the resulting exception is
            // swallowed so the sliders still load.
            WalletFragment walletFragment = (WalletFragment) getParentFragment();
            walletFragment.updateBalance();
        }
        catch ( Exception ex)
        {
        }

        // Each slider's maximum is the consumed amount; progress at the maximum means nothing is
        // selected. initialLoad true hides every indicator, and upperLevel true leaves the panel
        // untouched.
        dataSeekBar.setMax( app.getProfile().dataUsage.getConsumed());
        voiceSeekBar.setMax(app.getProfile().voiceUsage.getConsumed());
        smsSeekBar.setMax(app.getProfile().textUsage.getConsumed());

        dataSeekBar.setProgress( dataSeekBar.getMax());
        adjustSlider( dataSeekBar, true, true);
        voiceSeekBar.setProgress(voiceSeekBar.getMax());
        adjustSlider( voiceSeekBar, true, true);
        smsSeekBar.setProgress(smsSeekBar.getMax());
        adjustSlider( smsSeekBar, true, true);

        contentLayout.setVisibility( View.VISIBLE);
        // Ends the take flow after a successful refetch; on the first load this dialog was never
        // shown.
        progressDialog.dismiss();
    }

    /**
     * Keys map to fields as they stand: "voice" to voiceUsage, "data" to dataUsage, "sms" to
     * textUsage. A missing key throws before setProfile, so the cached profile stays as it was,
     * but setWallet may already have run.
     */
    private void handleWalletResponse( HttpResponse response, boolean reset)
    {
        if ( response.isSuccessful())
        {
            try
            {
                // The reply body must be one JSON object holding "user" and "usage".
                JSONObject jsonObject = new JSONObject( response.getMessage());
                app.setWallet( ModelParser.parseUser( jsonObject.getJSONObject( "user")));

                JSONObject usage = jsonObject.getJSONObject( "usage");

                Dashboard dashboard = new Dashboard();
                dashboard.voiceUsage = ModelParser.parsePlan( usage.getJSONObject( "voice"), ServiceUsage.ServiceType.VOICE);
                dashboard.dataUsage = ModelParser.parsePlan( usage.getJSONObject( "data"), ServiceUsage.ServiceType.DATA);
                dashboard.textUsage = ModelParser.parsePlan( usage.getJSONObject( "sms"), ServiceUsage.ServiceType.TEXT);
                // The title and the three display strings are stored on the dashboard but are not
                // read anywhere in this class.
                dashboard.title = usage.getString( "static_text");
                JSONObject text = usage.getJSONObject( "text");
                dashboard.dataText = text.getString( "data");
                dashboard.smsText = text.getString( "sms");
                dashboard.voiceText = text.getString( "voice");
                app.setProfile( dashboard);

                updateSeekBars();

                // reset is true only for the refetch after a successful take; the sliders then
                // also clear the counts and lastTotal and close the details panel.
                if ( reset) resetSliders();
            }
            catch ( Exception ex)
            {
                ex.printStackTrace();
                // After a take, which went through, the sliders are reset all the same.
                progressDialog.dismiss();
                SnackbarHelper.getInstance().showException( getActivity(), ex);
                if ( reset) resetSliders();
            }
        }
        else
        {
            progressDialog.dismiss();
            SnackbarHelper.getInstance().showError( getActivity(), response);
            if ( reset) resetSliders();
        }
        // Runs on every path and hides the full-screen indicator that a non-silent fetch showed.
        progressView.hide();
    }

    /**
     * Reads the stored profile, so when called from the error paths of handleWalletResponse the
     * sliders return to the last limits that were parsed successfully.
     */
    public void resetSliders()
    {
        dataSeekBar.setMax( app.getProfile().dataUsage.getConsumed());
        voiceSeekBar.setMax(app.getProfile().voiceUsage.getConsumed());
        smsSeekBar.setMax(app.getProfile().textUsage.getConsumed());

        dataSeekBar.setProgress( dataSeekBar.getMax());
        adjustSlider( dataSeekBar, true, true);
        voiceSeekBar.setProgress(voiceSeekBar.getMax());
        adjustSlider( voiceSeekBar, true, true);
        smsSeekBar.setProgress(smsSeekBar.getMax());
        adjustSlider( smsSeekBar, true, true);

        pendingAmounts.dataCount = 0;
        pendingAmounts.voiceCount = 0;
        pendingAmounts.smsCount = 0;
        lastTotal = 0;

        activity.closeDetails();
    }

    public ChargeSummary getPendingAmounts()
    {
        // Returns the live instance, so changes made by a caller affect what submitTakeback posts.
        return pendingAmounts;
    }

    public double getLastTotal()
    {
        return lastTotal;
    }

    public void requestTakeback()
    {
        // The whole charge total must reach 1; otherwise a short toast is shown and no request is
        // sent.
        if ( pendingAmounts.getTotalCharge() >= 1)
        {
            submitTakeback();
        }
        else
        {
            Toast.makeText( getActivity(), R.string.minimum_takeback_amount, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean hasPendingAmounts()
    {
        // Tests counts rather than charges, so any non-zero selection counts here even when it is
        // below the minimum that requestTakeback enforces.
        return pendingAmounts.dataCount > 0 || pendingAmounts.voiceCount > 0 || pendingAmounts.smsCount > 0;
    }

    private void submitTakeback()
    {
        try
        {
            HttpRequest request = new HttpRequest( "https://wallet-api.example/api/wallet/take", HttpRequest.HttpMethod.POST);

            // The body carries the selected counts in their own units, e.g.
            // {"data":500,"sms":0,"voice":30}; charges are not sent.
            JSONObject postdata = new JSONObject();
            postdata.put( "data", pendingAmounts.dataCount);
            postdata.put( "sms", pendingAmounts.smsCount);
            postdata.put( "voice", pendingAmounts.voiceCount);
            request.setJsonBody( postdata);

            ApiCall call = new ApiCall( getActivity(), request, new ResponseCallback()
            {
                @Override
                public void onResponse( HttpResponse response)
                {
                    handleTakeResponse( response);
                }
            });

            // The dialog stays up through the refetch that follows a successful take and is
            // dismissed by updateSeekBars or by an error path.
            progressDialog.show();
            call.execute();
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();

            SnackbarHelper.getInstance().showException( getActivity(), ex);
        }
    }

    private void handleTakeResponse( HttpResponse response)
    {
        if ( response.isSuccessful())
        {
            try
            {
                JSONObject jsonObject = new JSONObject( response.getMessage());

                // An HTTP success whose "success" is false is treated as a failure; a missing key
                // throws and lands in the catch below.
                if ( jsonObject.getBoolean( "success"))
                {
                    // Silent because progressDialog is already showing, and reset so the sliders
                    // and totals clear once the fresh limits load.
                    fetchWallet( true, true);
                }
                else
                {
                    progressDialog.dismiss();
                    SnackbarHelper.getInstance().showGenericError( getActivity());
                }
            }
            catch ( Exception ex)
            {
                ex.printStackTrace();

                progressDialog.dismiss();
                SnackbarHelper.getInstance().showException( getActivity(), ex);
            }
        }
        else
        {
            progressDialog.dismiss();

            SnackbarHelper.getInstance().showError( getActivity(), response);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Right arrows raise progress, which shrinks the selection, and left arrows enlarge it.
        // Steps are 100 for data and SMS and 10 for voice, and SeekBar clamps progress to 0..max,
        // so progress 50 minus 100 becomes 0.
        if ( view.getId() == R.id.imageViewDataRight)
        {
            dataSeekBar.setProgress( dataSeekBar.getProgress() + 100);
            adjustSlider( dataSeekBar, false, false);
        }

        if ( view.getId() == R.id.imageViewDataLeft)
        {
            dataSeekBar.setProgress( dataSeekBar.getProgress() - 100);
            adjustSlider( dataSeekBar, false, false);
        }

        if ( view.getId() == R.id.imageViewVoiceRight)
        {
            voiceSeekBar.setProgress( voiceSeekBar.getProgress() + 10);
            adjustSlider( voiceSeekBar, false, false);
        }

        if ( view.getId() == R.id.imageViewVoiceLeft)
        {
            voiceSeekBar.setProgress( voiceSeekBar.getProgress() - 10);
            adjustSlider( voiceSeekBar, false, false);
        }

        if ( view.getId() == R.id.imageViewSmsRight)
        {
            smsSeekBar.setProgress( smsSeekBar.getProgress() + 100);
            adjustSlider( smsSeekBar, false, false);
        }

        if ( view.getId() == R.id.imageViewSmsLeft)
        {
            smsSeekBar.setProgress( smsSeekBar.getProgress() - 100);
            adjustSlider( smsSeekBar, false, false);
        }
    }
}
