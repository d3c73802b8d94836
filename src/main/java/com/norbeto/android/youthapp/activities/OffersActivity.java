package com.norbeto.android.youthapp.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ResponseCallback;
import app.contacts.FixedHeightDecoration;
import app.contacts.ModelParser;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.PaymentRecord;
import app.model.Usage;

import adapters.OfferAdapter;

import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merchant screen. The content slides up, then offers and favourite state load. Tapping an offer
 * opens its code screen over a blurred background.
 */
public class OffersActivity extends BaseActivity implements OfferAdapter.OfferClickListener {
	
	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	private RoundedImageView logoImage;
	private ImageView favoriteIcon;
	private TextView shopNameText;
	private TextView shopDescriptionText;
	private CustomProgressView progressView;
	private RecyclerView offersList;
	private boolean isFavourite = false;
	
	private OfferAdapter offersAdapter;

    private PaymentRecord merchant;
	        		
	/**
	 * The content starts one decor-view height below and rises over 800 ms. Offers load only when
	 * the slide ends.
	 */
	private void slideInContent() {
		int screenHeight = getWindow().getDecorView().getHeight();
		contentLayout.setTranslationY(screenHeight);
		ObjectAnimator slideUp = ObjectAnimator.ofFloat(contentLayout,
				"translationY", 0);
		slideUp.setDuration(800);
		
    	//Play animation
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				loadOffers();
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
		});
		animatorSet.playTogether(slideUp);
		animatorSet.start();
	}
	
	/**
	 * Slides the content down one decor-view height, then finishes. The finish override suppresses
	 * the window transition.
	 */
	private void slideOutContent() {
		int screenHeight = getWindow().getDecorView().getHeight();
		ObjectAnimator slideUp = ObjectAnimator.ofFloat(contentLayout,
				"translationY", screenHeight);
		slideUp.setDuration(800);
		
    	//Play animation
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				finish();
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
		});
		animatorSet.playTogether(slideUp);
		animatorSet.start();
	}
	
	private void loadOffers() {
		try {
			// The path ends with merchant.getAmountCents(). After a load, that comes from the
			// merchant parsed from the response.
			HttpRequest request = new HttpRequest("https://api.offers.example/api/merchants/" + merchant.getAmountCents(),
					HttpRequest.HttpMethod.GET);
			ApiCall apiCall = new ApiCall(this, request, new ResponseCallback() {
				@Override
				public void onResponse(HttpResponse httpResponse) {
					onOffersLoaded(httpResponse);
				}
			});
			// Shown here, and hidden in onOffersLoaded whether or not the response succeeded.
			progressView.show();
			apiCall.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onOffersLoaded(HttpResponse response) {
		if (response.isSuccessful()) {
			try {
				String message = response.getMessage();
				// Expects "data" holding "is_favourite" and an "offers" array. A missing key
				// throws. It is caught, leaving the list, icon and merchant as they were.
				JSONObject json = new JSONObject(message).getJSONObject("data");
				isFavourite = json.getBoolean("is_favourite");
				merchant = ModelParser.parseMerchant(json);
				JSONArray jArray = json.getJSONArray("offers");
				int count = jArray.length();
				List<Usage> offers = new ArrayList<>();
				for (int i=0; i<count; i++) {
					Usage offer = ModelParser.parseVoucher(jArray.getJSONObject(i));
					offers.add(offer);
				}

				// A new adapter on each load replaces the whole list.
				offersAdapter = new OfferAdapter(this, offers, this);
		        offersList.setAdapter(offersAdapter);
		        updateFavouriteIcon();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}        	
		}
		progressView.hide();
	}
	
	private void onFavouriteToggled(HttpResponse response) {
		if (response.isSuccessful()) {
			try {
				String message = response.getMessage();
				JSONObject json = new JSONObject(message);
				// The toggle reply has "is_favourite" at the top level, not under "data". The icon
				// follows the server's value, not a local flip.
				isFavourite = json.getBoolean("is_favourite");
				updateFavouriteIcon();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}        	
		}
		progressView.hide();
	}
	
	private void toggleFavourite() {
		try {
			HttpRequest request = new HttpRequest("https://api.offers.example/api/starMerchant/" + merchant.getAmountCents(),
					HttpRequest.HttpMethod.POST);
			ApiCall apiCall = new ApiCall(this, request, new ResponseCallback() {
				@Override
				public void onResponse(HttpResponse httpResponse) {
					onFavouriteToggled(httpResponse);
				}
			});
			progressView.show();
			apiCall.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateFavouriteIcon() {
		if (isFavourite) {
			favoriteIcon.setImageResource(R.drawable.favorite_selected);
		} else {
			favoriteIcon.setImageResource(R.drawable.favorite_normal);
		}
	}
	
	@Override
	public void onOfferClick(OfferAdapter.OfferViewHolder holder) {
		Usage offer = offersAdapter.getOffer(holder.getAdapterPosition());
		
		Intent intent = new Intent(this, OfferCodeActivity.class);
		intent.putExtra("offer", offer);
		
		//Layout
		int[] locations = new int[2];
		// Screen coordinates and size of the tapped row let the code screen start its card exactly
		// over it.
		holder.layout.getLocationOnScreen(locations);
		intent.putExtra("layout.left", locations[0]);
		intent.putExtra("layout.top", locations[1]);
		intent.putExtra("layout.width", holder.layout.getWidth());
		intent.putExtra("layout.height", holder.layout.getHeight());
		
		//Launch the activity
	    startActivity(intent);
		// No transition, so the card appears at once over the row while the background blurs.
		overridePendingTransition(0,0);
		
		//Blur background
		Blurry.with(this).radius(5).sampling(8).color(Color.argb(150, 255, 227, 249)).async().animate(800).onto(rootLayout);		
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,0);
	}

	@Override
	public void onBackPressed() {
		//Animate out
		slideOutContent();
	}
	
	public void onClick(View view) {
		if (view.getId() == R.id.layoutBack) {
			onBackPressed();
		}
		if (view.getId() == R.id.layoutFav) {
			toggleFavourite();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offers);

        // Requires the "merchant" extra.
        merchant = (PaymentRecord) getIntent().getExtras().get("merchant");
		
		rootLayout = (RelativeLayout) findViewById(R.id.layoutRoot);
		contentLayout  = (RelativeLayout) findViewById(R.id.layoutContent);
		logoImage = (RoundedImageView) findViewById(R.id.imageViewLogo);
		favoriteIcon = (ImageView) findViewById(R.id.ivFav);
		shopNameText  = (TextView) findViewById(R.id.textViewShopName);
		shopDescriptionText  = (TextView) findViewById(R.id.textViewShopDescription);
		progressView = (CustomProgressView) findViewById(R.id.customProgressView);

        offersList  = (RecyclerView) findViewById(R.id.recyclerView);
        offersList.setLayoutManager(new LinearLayoutManager(this));
        offersList.addItemDecoration(new FixedHeightDecoration());

        try	{
	        ImageLoader.getInstance().displayImage(merchant.getCurrency(), logoImage);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		shopNameText.setText(merchant.getMethod());
		// A null or empty reference hides the description line.
		if (merchant.getReference() != null && merchant.getReference().length() > 0) {
			shopDescriptionText.setText(merchant.getReference());
			shopDescriptionText.setVisibility(View.VISIBLE);
		} else {
			shopDescriptionText.setVisibility(View.GONE);
		}

		// Waits for pre-draw so the decor view height used by slideInContent is known. It is
		// removed so the slide runs once.
		logoImage.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						logoImage.getViewTreeObserver().removeOnPreDrawListener(this);
						slideInContent();
						return true;
					}
				});

		// Shows the default icon until the server reply sets isFavourite.
		updateFavouriteIcon();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the blur added in onOfferClick when returning from the code screen.
		Blurry.delete(rootLayout);
	}
}
