/*
 * Shows one payment option as a title and logo read from its arguments and opens the matching
 * top-up screen. openTopUpWithTransition picks TopUpVoucherActivity for type 2 and
 * TopUpBMLActivity otherwise, passing the on-screen bounds of logo, title and root layout as
 * extras and disabling the default window animation. setContentAlpha fades logo and title, and
 * setOverlayScaleY scales the root vertically.
 */
package app.addons;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.TopUpBMLActivity;
import com.norbeto.android.youthapp.activities.TopUpVoucherActivity;

import mv.com.dhiraagu.youth.R;

public class PaymentMethodFragment extends Fragment
{
	private ImageView logoView;
	private TextView titleView;
	private RelativeLayout rootLayout;
	private int paymentType;
	private int titleColor = 0;
	private int imageResId = 0;
	private String title = "";

	/** Get instance of this class */
	public static PaymentMethodFragment newInstance(int paymentType, String title, int titleColor, int imageResId)
	{
		PaymentMethodFragment fragment = new PaymentMethodFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("type", paymentType);
		arguments.putString("title", title);
		arguments.putInt("titleColor", titleColor);
		arguments.putInt("imageResId", imageResId);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View
	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* Inflate layout */
		View rootView = inflater.inflate(R.layout.fragment_payment_method, container, false);

		rootLayout = rootView.findViewById(R.id.layoutRoot);
		titleView = rootView.findViewById(R.id.textViewTitle);
		// The fields are filled from the arguments here, so onCreateView must run before
		// openTopUpWithTransition reads paymentType and the views.
		paymentType = getArguments().getInt("type");
		titleColor = getArguments().getInt("titleColor");
		titleView.setTextColor(ContextCompat.getColor(getActivity(), titleColor));
		titleView.setText(title = getArguments().getString("title"));
		logoView = rootView.findViewById(R.id.imageViewPhoto);
		logoView.setImageResource(imageResId = getArguments().getInt("imageResId"));

		return rootView;
	}

	public void openTopUpWithTransition()
	{
		/* Show child pages */
		Intent intent;
		if (paymentType == 2)
			intent = new Intent(getActivity(), TopUpVoucherActivity.class);
		else
			intent = new Intent(getActivity(), TopUpBMLActivity.class);

		// getLocationOnScreen overwrites the array each time, so each pair is copied into extras
		// before the next call.
		int[] coords = new int[2];

		logoView.getLocationOnScreen(coords);
		intent.putExtra("logo.left", coords[0]);
		intent.putExtra("logo.top", coords[1]);
		intent.putExtra("logo.width", logoView.getWidth());
		intent.putExtra("logo.height", logoView.getHeight());

		titleView.getLocationOnScreen(coords);
		intent.putExtra("title.left", coords[0]);
		intent.putExtra("title.top", coords[1]);
		intent.putExtra("title.width", titleView.getWidth());
		intent.putExtra("title.height", titleView.getHeight());

		rootLayout.getLocationOnScreen(coords);
		intent.putExtra("overlay.left", coords[0]);
		intent.putExtra("overlay.top", coords[1]);
		intent.putExtra("overlay.width", rootLayout.getWidth());
		intent.putExtra("overlay.height", rootLayout.getHeight());

		startActivity(intent);
		// Zero for both animations turns off the default activity transition.
		getActivity().overridePendingTransition(0,0);
	}

	public void setContentAlpha(float alpha)
	{
		logoView.setAlpha(alpha);
		titleView.setAlpha(alpha);
	}

	public void setOverlayScaleY(float scale)
	{
		rootLayout.setScaleY(scale);
		// invalidate asks for a redraw after the scale change.
		rootLayout.invalidate();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		/* Check if the fragment is visible */
		if (!getUserVisibleHint())
			return;

		/* Set current screen name */
		String screenName = this.getClass().getSimpleName();
		String screenClass = this.getClass().getSimpleName();
		((App) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), screenName, screenClass);
	}

	@Override
	public void setUserVisibleHint(boolean visible)
	{
		super.setUserVisibleHint(visible);
		// Becoming visible while already resumed reruns onResume so the screen is logged.
		if (visible && isResumed())
			onResume();
	}
}
