/*
 * Lets the user assemble a custom bundle of data, voice minutes and SMS from three seek bars,
 * priced against the wallet balance, and submit it. On resume it either fetches wallet and usage
 * from the server or redraws from the profile already held by App. refreshViews sets each bar's
 * maximum from the balance divided by the unit rate and restores the counts kept in selection.
 * Every bar release or arrow click goes through adjustSeekBar, which snaps the value, caps it to
 * what the balance can pay, animates the totals label and calls recalculateCost. Submitting posts
 * the counts, then refetches the wallet in the background and clears the selection.
 */
package app.addons;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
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

import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.norbeto.android.youthapp.custom.views.CustomSeekBar;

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

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

import java.text.DecimalFormat;

public class PackageBuilderFragment extends Fragment
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	private CustomProgressView progressView;
	private ProgressDialog progressDialog;
	private CustomSeekBar dataSeekBar;
	private ImageView dataRightButton;
	private ImageView dataLeftButton;
	private TextView dataIndicator;
	private CustomSeekBar voiceSeekBar;
	private ImageView voiceRightButton;
	private ImageView voiceLeftButton;
	private TextView voiceIndicator;
	private CustomSeekBar smsSeekBar;
	private ImageView smsRightButton;
	private ImageView smsLeftButton;
	private TextView smsIndicator;
	private TextView smsTextView;
	private MainActivity activity;
	private ScrollView scrollContent;
	private App app;
	/**
	 * Set only by recalculateCost and resetSelection.
	 */
	private double totalCost = 0;
	/**
	 * Pending build: adjustSeekBar writes the counts, recalculateCost writes the charges, and
	 * submitBuild sends the counts.
	 */
	private ChargeSummary selection = new ChargeSummary();
	/**
	 * Two decimals, used both for the GB label in updateDataLabel and the GB indicator in
	 * adjustSeekBar.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00");
	private TextView voiceTextView;
	private TextView dataTextView;
	private TextView smsCharges;

	/** Get an instance of this class */
	public static PackageBuilderFragment newInstance()
	{
		PackageBuilderFragment fragment = new PackageBuilderFragment();
		// Arguments are empty; everything the fragment shows is read from App at runtime.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View
			onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// App supplies the profile, the wallet and the three unit rates read throughout this
		// class.
		app = (App) getActivity().getApplication();
		activity = (MainActivity)getActivity();
		progressDialog = new LoadingDialog(getActivity());
		
		/* Inflate fragment UI */
		View rootView = inflater.inflate(R.layout.fragment_build, container, false);

		scrollContent = rootView.findViewById(R.id.layoutContent);
		progressView = rootView.findViewById(R.id.customProgress);

		dataSeekBar = rootView.findViewById(R.id.seekBarData);
		// The listener acts only in onStopTrackingTouch, so a drag takes effect on release.
		dataSeekBar.setOnSeekBarChangeListener(this);
		dataTextView = rootView.findViewById(R.id.textViewData);
		dataIndicator = rootView.findViewById(R.id.textViewDataIndicator);

		voiceSeekBar = rootView.findViewById(R.id.seekBarVoice);
		voiceSeekBar.setOnSeekBarChangeListener(this);
		voiceTextView = rootView.findViewById(R.id.textViewVoice);
		voiceIndicator = rootView.findViewById(R.id.textViewVoiceIndicator);

		smsSeekBar = rootView.findViewById(R.id.seekBarText);
		smsSeekBar.setOnSeekBarChangeListener(this);
		smsTextView = rootView.findViewById(R.id.textViewText);
		smsIndicator = rootView.findViewById(R.id.textViewSMSIndicator);

		smsCharges = rootView.findViewById(R.id.textViewSmsCharges);

		/* Get reference to seek bar control buttons */
		dataLeftButton = rootView.findViewById(R.id.imageViewDataLeft);
		dataRightButton = rootView.findViewById(R.id.imageViewDataRight);
		voiceLeftButton = rootView.findViewById(R.id.imageViewVoiceLeft);
		voiceRightButton = rootView.findViewById(R.id.imageViewVoiceRight);
		smsLeftButton = rootView.findViewById(R.id.imageViewSmsLeft);
		smsRightButton = rootView.findViewById(R.id.imageViewSmsRight);

		/* Data seek bar button interactions */
		dataLeftButton.setOnClickListener(PackageBuilderFragment.this);
		// All six arrows share onClick, which tells them apart by view id.
		dataRightButton.setOnClickListener(PackageBuilderFragment.this);
		voiceLeftButton.setOnClickListener(PackageBuilderFragment.this);
		voiceRightButton.setOnClickListener(PackageBuilderFragment.this);
		smsLeftButton.setOnClickListener(PackageBuilderFragment.this);
		smsRightButton.setOnClickListener(PackageBuilderFragment.this);

		return rootView;
	}
	
	@Override
	public void onResume()
	{
		// This also runs from setUserVisibleHint, so the hint check below keeps a hidden page from
		// loading or logging a screen.
		super.onResume();

		/* Check if the fragment is visible */
		if (!getUserVisibleHint())
			return;

		/* User wallet initialized ? */
		if (app.getProfile()==null || app.getProfile().dataUsage==null || app.getProfile().textUsage==null || app.getProfile().voiceUsage==null)
			fetchWallet(false, false);
		else
			refreshViews();
		
		/* Set current screen name */
		String screenName = this.getClass().getSimpleName();
		String screenClass = this.getClass().getSimpleName();
		((App) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), screenName, screenClass);
	}

	/**
	 * Needs App's profile and wallet to be set; dismissing the loading dialog here is how a
	 * successful build's dialog gets closed.
	 */
	private void refreshViews()
	{
		/* Update ui */
		updateDataLabel(selection.dataCount);
		updateVoiceLabel(selection.voiceCount);
		updateTextLabel(selection.smsCount);

		// A ClassCastException or NullPointerException from a parent of another type, or no
		// parent, is swallowed.
		try
		{
			((WalletFragment)getParentFragment()).updateBalance();
		}
		catch (Exception e)
		{
			/* Ignore */
		}

		/* Update max values */
		dataSeekBar.setMax((int)(app.getWallet().getBalance()/app.mbRate));
		// Each maximum, data's included, is what the whole balance can buy, cast down: a balance
		// of 20 at a rate of 0.5 gives 40.
		voiceSeekBar.setMax((int)(app.getWallet().getBalance()/app.minuteRate));
		smsSeekBar.setMax((int)(app.getWallet().getBalance()/app.smsRate));
		// Progress is restored after the maximum is set, then passed through adjustSeekBar with
		// notify and silent true, which re-applies snapping and the wallet cap and recalculates
		// cost without moving the details panel or the indicators.
		dataSeekBar.setProgress(selection.dataCount);
		adjustSeekBar(dataSeekBar, true, true);

		voiceSeekBar.setProgress(selection.voiceCount);
		adjustSeekBar(voiceSeekBar, true, true);

		smsSeekBar.setProgress(selection.smsCount);
		adjustSeekBar(smsSeekBar, true, true);
		scrollContent.setVisibility(View.VISIBLE);

		progressDialog.dismiss();
	}

	/**
	 * background true skips the inline progress view, as for the refetch after a build;
	 * submitPending is passed on so the selection is cleared once the refetch ends, on success,
	 * parse error or HTTP failure alike.
	 */
	private void fetchWallet(boolean background, final boolean submitPending)
	{
		try
		{
			HttpRequest request = new HttpRequest("https://api.example/api/wallet", HttpRequest.HttpMethod.GET);
			ApiCall apiCall = new ApiCall(getActivity(), request, new ResponseCallback()
			{
				@Override
				public void onResponse(HttpResponse response)
				{
					handleWalletResponse(response, submitPending);
				}
			});

			if (!background)
				progressView.show();

			apiCall.execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces App's wallet and profile from the response's user and usage objects, then redraws.
	 */
	private void handleWalletResponse(HttpResponse response, final boolean submitPending)
	{
		if (response.isSuccessful())
		{
			try
			{
				// A missing key throws JSONException into the catch below, after any setWallet
				// that already ran has taken effect.
				JSONObject json = new JSONObject(response.getMessage());
				app.setWallet(ModelParser.parseUser(json.getJSONObject("user")));

				JSONObject usage = json.getJSONObject("usage");
				Dashboard dashboard = new Dashboard();
				// The JSON keys map to the profile fields as follows: "voice" to voiceUsage, "data"
				// to dataUsage and "sms" to textUsage. The label methods read them in that
				// pairing.
				dashboard.voiceUsage = ModelParser.parsePlan(usage.getJSONObject("voice"), ServiceUsage.ServiceType.VOICE);
				dashboard.dataUsage = ModelParser.parsePlan(usage.getJSONObject("data"), ServiceUsage.ServiceType.DATA);
				dashboard.textUsage = ModelParser.parsePlan(usage.getJSONObject("sms"), ServiceUsage.ServiceType.TEXT);
				dashboard.title = usage.getString("static_text");

				// json is reused for the nested text object holding one string per service.
				json = usage.getJSONObject("text");
				dashboard.dataText = json.getString("data");
				dashboard.smsText = json.getString("sms");
				dashboard.voiceText = json.getString("voice");

				// The profile is set only after every field parsed, so a failed parse leaves the
				// previous profile in place.
				app.setProfile(dashboard);

				refreshViews();
				// Clearing after the redraw leaves the bars at zero against the new maximums, and
				// resetSelection's silent false collapses the indicators.
				if (submitPending)
					resetSelection();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// After a build, which went through, the selection is cleared all the same.
				progressDialog.dismiss();
				SnackbarHelper.getInstance().showException(getActivity(), e);
				if (submitPending)
					resetSelection();
			}
		}
		else
		{
			progressDialog.dismiss();
			SnackbarHelper.getInstance().showError(getActivity(), response);
			if (submitPending)
				resetSelection();
		}

		/* Hide the progress view */
		progressView.hide();
	}

	/**
	 * On a successful build the loading dialog stays open. The background refetch closes it in
	 * refreshViews, or on its own failure.
	 */
	private void handleBuildResponse(HttpResponse response)
	{
		if (response.isSuccessful())
		{
			try
			{
				JSONObject json = new JSONObject(response.getMessage());
				// A successful HTTP status is not enough: the body's success flag decides whether
				// to refetch; false leaves the selection as it is.
				if (json.getBoolean("success"))
					fetchWallet(true, true);
				else
				{
					progressDialog.dismiss();
					SnackbarHelper.getInstance().showGenericError(getActivity());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				progressDialog.dismiss();
				SnackbarHelper.getInstance().showException(getActivity(), e);
			}
		}
		else
		{
			progressDialog.dismiss();
			SnackbarHelper.getInstance().showError(getActivity(), response);
		}
	}

	/** Helper function to round raw decimal values into integers */
	private int roundToUnits(double val)
	{
		// Math.round returns a long, so dividing by 100 is integer division and drops the
		// fraction: 7.456 gives round(745.6)=746, then 746/100=7.
		return (int)(Math.round(val*100)/100);
	}

	/** Collapse a TextView */
	private void collapseIndicator(final TextView view)
	{
		/* If already collapsed */
		String state = (String)view.getTag();
		// The tag holds the last state, so repeated collapse calls do not replay the animation; a
		// view with no tag is collapsed.
		if (state!=null && state.equalsIgnoreCase("close"))
			return;
		view.setTag("close");

		/* Create ANIMATION-set */
		ObjectAnimator yTranslate = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight() * 1.5f, 0);
		yTranslate.setInterpolator(new DecelerateInterpolator());
		yTranslate.setDuration(200);
		ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0);
		alpha.setDuration(200);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(yTranslate, alpha);
		animSet.start();
	}

	/** Expand a TextView */
	private void expandIndicator(final TextView view, String text)
	{
		// Text is set before the state check so an indicator that is already open still shows the
		// new amount.
		view.setText(text);

		/* If already expanded */
		String state = (String)view.getTag();
		if (state!=null && state.equalsIgnoreCase("open"))
			return;
		view.setTag("open");

		/* Create ANIMATION-set */
		ObjectAnimator yTranslate = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight() * 1.5f);
		yTranslate.setInterpolator(new DecelerateInterpolator());
		yTranslate.setDuration(300);
		ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
		alpha.setDuration(300);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(yTranslate, alpha);
		animSet.start();
	}

	/** Update the data-usage label */
	private void updateDataLabel(double val)
	{
		// Adds the consumed amount from the profile and divides by 1024: 512 selected plus 512
		// consumed shows 1.00.
		int consumed = app.getProfile().dataUsage.getConsumed();
		/* Adjust selection */
		double sel = (val+consumed)/1024;
		/* Set label */
		dataTextView.setText(priceFormat.format(sel));
	}

	/** Update the sms tally label */
	private void updateTextLabel(int val)
	{
		// Consumed plus selected as a whole number; called on every animation frame with
		// interpolated values.
		int sel = val + app.getProfile().textUsage.getConsumed();
		smsTextView.setText(String.valueOf(sel));
	}

	/** Recalculate all costs */
	private void recalculateCost()
	{
		// Each charge is rate times count, e.g. 40 units at 0.5 gives 20.0.
		selection.dataCharge = app.mbRate*selection.dataCount;
		selection.voiceCharge = app.minuteRate*selection.voiceCount;
		// Only the data bar gets setSeekLock, true when the total reaches the balance and false
		// otherwise.
		selection.smsCharge = app.smsRate*selection.smsCount;

		/* Show transaction summary */
		activity.showTransactionSummary(true, totalCost, selection);

		/* Set total cost */
		totalCost = selection.getTotalCharge();

		/* If total cost reaches the wallet value */
		if (totalCost >= app.getWallet().getBalance())
			this.dataSeekBar.setSeekLock(true);
		else
			this.dataSeekBar.setSeekLock(false);
	}

	/** Update the voice usage label */
	private void updateVoiceLabel(int val)
	{
		// Same as the SMS label: consumed plus selected minutes as a whole number.
		int consumed = app.getProfile().voiceUsage.getConsumed();
		int sel = val + consumed;
		voiceTextView.setText(String.valueOf(sel));
	}

	/**
	 * Posts the three counts; the loading dialog opened here is closed by handleBuildResponse on
	 * failure or by refreshViews after the refetch.
	 */
	private void submitBuild()
	{
		try
		{
			/* Send HTTP request to submit package request */
			HttpRequest request = new HttpRequest("https://api.example/api/wallet/build", HttpRequest.HttpMethod.POST);

			JSONObject query = new JSONObject();
			query.put("data", selection.dataCount);
			query.put("sms", selection.smsCount);
			query.put("voice", selection.voiceCount);

			request.setJsonBody(query);

			ApiCall apiCall = new ApiCall(getActivity(), request, new ResponseCallback()
			{
				@Override
				public void onResponse(HttpResponse response)
				{
					handleBuildResponse(response);
				}
			});
			
			progressDialog.show();
			apiCall.execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			SnackbarHelper.getInstance().showException(getActivity(), ex);
		}
	}
	
	/** Reset current selection */
	public void resetSelection()
	{
		// Progress goes to zero before adjustSeekBar, which sets each count to zero and
		// recalculates cost; silent false collapses the indicators, notify true leaves the details
		// panel to closeDetails below.
		dataSeekBar.setProgress(0);
		adjustSeekBar(dataSeekBar, true, false);
		voiceSeekBar.setProgress(0);
		adjustSeekBar(voiceSeekBar, true, false);
		smsSeekBar.setProgress(0);
		adjustSeekBar(smsSeekBar, true, false);
		selection.dataCount = selection.voiceCount = selection.smsCount = 0;
		totalCost = 0;
		activity.closeDetails();
	}
	
	/** Get current selection */
	public ChargeSummary getSelection()
	{
		// Returns the live object, so callers see later changes.
		return selection;
	}
	
	/** Get current selection total charge */
	public double getTotalCost()
	{
		return totalCost;
	}

	/** Submit current selection build */
	public void onSubmit()
	{
		submitBuild();
	}

	/** Check if currently have a selection to build */
	public boolean hasSelection()
	{
		// True when any of the three counts is positive.
		return (selection.dataCount>0 || selection.voiceCount>0 || selection.smsCount>0);
	}

	@Override
	public void setUserVisibleHint(boolean visible)
	{
		super.setUserVisibleHint(visible);
		// Visibility can change without a new lifecycle call, so becoming visible while resumed
		// reruns onResume.
		if (visible && isResumed())
			onResume();
	}

	/**
	 * Applies one bar's new progress: snaps it, caps it so the charges stay within the balance,
	 * updates the indicator, animates the label, then recalculates cost. notify false marks a user
	 * action and moves the details panel; silent true skips the indicator. A SeekBar other than
	 * the three fields does nothing.
	 */
	public void adjustSeekBar(SeekBar bar, final boolean notify, boolean silent)
	{
		int progress;
		double amount;
		int adjust;

		/* Process data bar */
		if (bar==dataSeekBar)
		{
			/* Get ranged frame progress */
			progress = bar.getProgress();
			/* Snap progress to whole units */
			amount = Math.floor(progress * app.mbRate);
			// Progress is snapped down so its charge is a whole number: at a rate of 0.5, progress
			// 15 costs 7.5, floors to 7, and becomes 14.
			adjust = (int)Math.floor(amount/app.mbRate);
			dataSeekBar.setProgress(adjust);

			/* If exceeding wallet */
			if ((amount+app.minuteRate*selection.voiceCount+app.smsRate*selection.smsCount) > app.getWallet().getBalance())
			{
				// The check uses this bar's new charge plus the others' charges from their counts;
				// the room left is the balance minus selection.getTotalCharge(), cut to whole
				// units by roundToUnits.
				amount = roundToUnits(app.getWallet().getBalance()-selection.getTotalCharge());
				/* If positives */
				if (amount>0)
				{
					/* Calculate positive delta */
					int validMax = roundToUnits(amount/app.mbRate)+selection.dataCount;
					// validMax adds the units the room can buy to the current count: with 8 left
					// at 0.5 and 10 already chosen it is 26.
					if (adjust>validMax)
						dataSeekBar.setProgress(validMax);
				}
				else
				{
					// With no room left the bar may not rise above the current count; the early
					// return skips label, indicator and cost, which stay unchanged.
					int max = selection.dataCount;
					if (adjust>max)
					{
						dataSeekBar.setProgress(max);
						return;
					}
				}
			}

			/* Update transaction charge indicator */
			adjust = dataSeekBar.getProgress();
			// Under 1024 the indicator shows MB, otherwise GB with two decimals: 1536 shows +1.50
			// GB.
			if (!silent)
			{
				if (adjust > 0)
				{
					if (adjust < 1024)
						expandIndicator(dataIndicator, "+" + String.valueOf(adjust) + " MB");
					else
						expandIndicator(dataIndicator, "+" + priceFormat.format((adjust) / 1024f) + " GB");
				}
				else
					collapseIndicator(dataIndicator);
			}

			/* Update selection value */
			ValueAnimator animator = new ValueAnimator();
			// The start value is read before selection.dataCount is overwritten on the next line,
			// so the label counts from the old amount to the new one over one second.
			animator.setObjectValues(selection.dataCount, dataSeekBar.getProgress());
			selection.dataCount = dataSeekBar.getProgress();
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					int num = (int)animation.getAnimatedValue();
					updateDataLabel(num);
				}
			});

			/* Animate label */
			animator.setEvaluator(new TypeEvaluator<Integer>()
			{
				// setObjectValues needs an evaluator; this one rounds the linear blend to a whole
				// Integer.
				public Integer evaluate(float fraction, Integer startValue, Integer endValue)
				{
					return Math.round(startValue + (endValue - startValue) * fraction);
				}
			});
			animator.setDuration(1000);
			animator.start();

			// On a user action the details panel peeks when anything is selected and collapses
			// when all three counts are zero.
			if (!notify)
			{
				if (selection.dataCount>0 || selection.voiceCount>0 || selection.smsCount>0)
					activity.peekDetails();
				else
					activity.collapseToClosed();
			}

			/* Recalculate total charge */
			recalculateCost();
		}

		/* Process voice bar */
		if (bar==voiceSeekBar)
		{
			/* Get ranged frame progress */
			progress = bar.getProgress();

			/* Snap progress to whole units */
			amount = Math.floor(progress * app.minuteRate);
			// Same snapping, cap, animation and panel steps as the data branch, using the minute
			// rate and a MINS indicator.
			adjust = (int)Math.floor(amount/app.minuteRate);
			voiceSeekBar.setProgress(adjust);

			/* If exceeding wallet */
			if ((app.mbRate*selection.dataCount+amount+app.smsRate*selection.smsCount) > app.getWallet().getBalance())
			{
				amount = roundToUnits(app.getWallet().getBalance()-selection.getTotalCharge());
				/* If positives */
				if (amount>0)
				{
					/* Calculate positive delta */
					int validMax = roundToUnits(amount/app.minuteRate)+selection.voiceCount;
					if (adjust>validMax)
						voiceSeekBar.setProgress(validMax);
				}
				else
				{
					int max = selection.voiceCount;
					if (adjust>max)
					{
						voiceSeekBar.setProgress(max);
						return;
					}
				}
			}

			/* Update transaction charge indicator */
			adjust = voiceSeekBar.getProgress();
			if (!silent)
			{
				if (adjust > 0)
					expandIndicator(voiceIndicator, "+" + String.valueOf(adjust) + " MINS");
				else
					collapseIndicator(voiceIndicator);
			}

			/* Update selection value */
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(selection.voiceCount, voiceSeekBar.getProgress());
			selection.voiceCount = voiceSeekBar.getProgress();
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					int num = (int)animation.getAnimatedValue();
					updateVoiceLabel(num);
				}
			});

			/* Animate label */
			animator.setEvaluator(new TypeEvaluator<Integer>()
			{
				public Integer evaluate(float fraction, Integer startValue, Integer endValue)
				{
					return Math.round(startValue + (endValue - startValue) * fraction);
				}
			});
			animator.setDuration(1000);
			animator.start();

			if (!notify)
			{
				if (selection.dataCount>0 || selection.voiceCount>0 || selection.smsCount>0)
					activity.peekDetails();
				else
					activity.collapseToClosed();
			}

			/* Recalculate total charge */
			recalculateCost();
		}

		/* Process sms bar */
		if (bar==smsSeekBar)
		{
			/* Get ranged frame progress */
			progress = bar.getProgress();

			/* Snap progress to whole units */
			amount = Math.floor(progress * app.smsRate);
			// Same steps again with the SMS rate; the indicator shows a plain SMS count.
			adjust = (int)Math.floor(amount/app.smsRate);
			smsSeekBar.setProgress(adjust);

			/* If exceeding wallet */
			if ((app.mbRate*selection.dataCount+app.minuteRate*selection.voiceCount+amount) > app.getWallet().getBalance())
			{
				amount = roundToUnits(app.getWallet().getBalance()-selection.getTotalCharge());
				/* If positives */
				if (amount>0)
				{
					/* Calculate positive delta */
					int validMax = roundToUnits(amount/app.smsRate)+selection.smsCount;
					if (adjust>validMax)
						smsSeekBar.setProgress(validMax);
				}
				else
				{
					int max = selection.smsCount;
					if (adjust>max)
					{
						smsSeekBar.setProgress(max);
						return;
					}
				}
			}

			/* Update transaction charge indicator */
			adjust = smsSeekBar.getProgress();
			if (!silent)
			{
				if (adjust > 0)
					expandIndicator(smsIndicator, "+" + String.valueOf(adjust) + " SMS");
				else
					collapseIndicator(smsIndicator);
			}

			/* Update selection value */
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(selection.smsCount, smsSeekBar.getProgress());
			selection.smsCount = smsSeekBar.getProgress();
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					int num = (int)animation.getAnimatedValue();
					updateTextLabel(num);
				}
			});

			/* Animate label */
			animator.setEvaluator(new TypeEvaluator<Integer>()
			{
				public Integer evaluate(float fraction, Integer startValue, Integer endValue)
				{
					return Math.round(startValue + (endValue - startValue) * fraction);
				}
			});
			animator.setDuration(1000);
			animator.start();

			if (!notify)
			{
				if (selection.dataCount>0 || selection.voiceCount>0 || selection.smsCount>0)
					activity.peekDetails();
				else
					activity.collapseToClosed();
			}

			/* Recalculate total charge */
			recalculateCost();
		}
	}

	/**
	 * Intermediate drag values are ignored; the selection changes only on release.
	 */
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// notify false, so releasing a drag moves the details panel just as an arrow click does.
		adjustSeekBar(seekBar, false, false);
	}

	/** Handle button clicks */
	@Override
	public void onClick(View button)
	{
		// Data and SMS arrows step by 100 and voice by 10; adjustSeekBar then snaps and caps each
		// step.
		int progress = 0;

		if (button.getId() == R.id.imageViewDataRight)
		{
			progress = dataSeekBar.getProgress();
			progress += 100;
			dataSeekBar.setProgress(progress);
			adjustSeekBar(dataSeekBar, false,false);
		}

		if (button.getId() == R.id.imageViewDataLeft)
		{
			progress = dataSeekBar.getProgress();
			progress -= 100;
			dataSeekBar.setProgress(progress);
			adjustSeekBar(dataSeekBar, false,false);
		}

		if (button.getId() == R.id.imageViewVoiceRight)
		{
			progress = voiceSeekBar.getProgress();
			progress += 10;
			voiceSeekBar.setProgress(progress);
			adjustSeekBar(voiceSeekBar, false, false);
		}

		if (button.getId() == R.id.imageViewVoiceLeft)
		{
			progress = voiceSeekBar.getProgress();
			progress -= 10;
			voiceSeekBar.setProgress(progress);
			adjustSeekBar(voiceSeekBar, false, false);
		}

		if (button.getId() == R.id.imageViewSmsRight)
		{
			progress = smsSeekBar.getProgress();
			progress += 100;
			smsSeekBar.setProgress(progress);
			adjustSeekBar(smsSeekBar, false, false);
		}

		if (button.getId() == R.id.imageViewSmsLeft)
		{
			progress = smsSeekBar.getProgress();
			progress -= 100;
			smsSeekBar.setProgress(progress);
			adjustSeekBar(smsSeekBar, false, false);
		}
	}
}
