/*
 * Shows the payment methods as a row of cards in a ViewPager: the current card is full size, and
 * its neighbours peek in, scaled down and faded. The cards live in the pages list, which the
 * adapter serves directly. The pager's touch listener turns sideways swipes into page moves and an
 * upward swipe into opening the current card's top-up. A pre-draw pass sets a negative page margin
 * once the pager has a width, and the page-change callbacks keep each card's overlay scale and
 * content alpha in step with the scroll.
 */
package app.addons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.custom.views.NonSwipeableViewPager;

import app.contacts.DimensionUtils;
import app.contacts.PageSwipeListener;

import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

public class TopUpFragment extends Fragment implements ViewPager.OnPageChangeListener
{
    private MainActivity activity;

    private NonSwipeableViewPager pager;
    private PaymentPagerAdapter pagerAdapter;
    /**
     * Built once in onCreateView and kept for the life of the fragment instance, so a recreated
     * view reuses the same two card fragments instead of adding more.
     */
    private List<PaymentMethodFragment> pages = new ArrayList<>();

    /**
     * Swipes are turned into page moves here: left and right move one card with animation and stop
     * at either end, and up opens the current card.
     */
    private PageSwipeListener touchHandler = new PageSwipeListener( getActivity())
    {
        @Override
        public void onSwipeUp()
        {
            pages.get( pager.getCurrentItem()).openTopUpWithTransition();
        }

        @Override
        public void onSwipeLeft()
        {
            // E.g. on the second of two cards (index 1), next is 2, which is past the last index,
            // so nothing happens.
            int next = pager.getCurrentItem() + 1;

            if (next > pager.getAdapter().getCount() - 1)
            {
                return;
            }

            pager.setCurrentItem(next, true);
        }

        @Override
        public void onSwipeRight()
        {
            int next = pager.getCurrentItem() - 1;

            if (next < 0)
            {
                return;
            }

            pager.setCurrentItem(next, true);
        }
    };

    /**
     * Returns the same fragment instances held in pages, so the scroll callbacks can call getItem
     * to reach the live cards.
     */
    public class PaymentPagerAdapter extends FragmentPagerAdapter
    {
        private List<PaymentMethodFragment> items;

        public PaymentPagerAdapter(FragmentManager fm, List<PaymentMethodFragment>fragments)
        {
            super(fm);
            items = fragments;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return items.get( position);
        }
    }

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     *
     * @return A new instance of this fragment.
     */
    public static TopUpFragment newInstance()
    {
        TopUpFragment fragment = new TopUpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_top_up, container, false);

        try
        {
            pager = view.findViewById(R.id.viewPager);

            if (pages.size() == 0)
            {
                // Each card gets its position number, a title string, a colour and a drawable.
                pages.add(PaymentMethodFragment.newInstance(1, getString( R.string.top_up_via_bml), R.color.bml_payment_title, R.drawable.payment_bml));
                pages.add(PaymentMethodFragment.newInstance(2, getString( R.string.top_up_via_voucher), R.color.voucher_payment_title, R.drawable.payment_reload));
            }
            // The child fragment manager is used because the cards are nested inside this
            // fragment.
            pagerAdapter = new PaymentPagerAdapter(getChildFragmentManager(), pages);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(this);
            pager.setClipToPadding(false);
            pager.setOnTouchListener( touchHandler);
            pager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // The listener removes itself first so the margin is computed only once;
                    // returning true lets the current frame draw.
                    pager.getViewTreeObserver().removeOnPreDrawListener(this);

                    int cardWidth = getResources().getDimensionPixelSize(R.dimen.pmt_method_card_width);
                    // E.g. a pager width of 1080 px, a card width of 800 px and 20 dp at 3x
                    // density (60 px) give an offset of 220, so the margin becomes -220.
                    int offset = (int) (pager.getWidth() - cardWidth - DimensionUtils.dpToPx(getActivity(), 20f));

                    // Negative page margin lets the neighbouring cards show beside the current one.
                    pager.setPageMargin(-offset);
                    return true;
                }
            });
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Reruns onResume when the page turns visible while already resumed, since onResume skips
        // its work while hidden; this is how the screen gets logged then.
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

        App application = (App) getActivity().getApplication();
        application.getAnalytics().setCurrentScreen( getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // When scrolling settles, the current card is set to exactly full scale and opacity and
        // each existing neighbour to 0.9 and 0.5, replacing any in-between value left by the last
        // scroll frame.
        if (state == ViewPager.SCROLL_STATE_IDLE)
        {
            PaymentMethodFragment current = (PaymentMethodFragment) pagerAdapter.getItem(pager.getCurrentItem());
            current.setOverlayScaleY( 1f);
            current.setContentAlpha( 1f);

            if (pager.getCurrentItem() > 0)
            {
                PaymentMethodFragment leftCard = (PaymentMethodFragment) pagerAdapter.getItem(pager.getCurrentItem() - 1);
                leftCard.setOverlayScaleY(.90f);
                leftCard.setContentAlpha( .5f);
            }

            if (pager.getCurrentItem() + 1 < pager.getAdapter().getCount())
            {
                PaymentMethodFragment rightCard = (PaymentMethodFragment) pagerAdapter.getItem(pager.getCurrentItem() + 1);
                rightCard.setOverlayScaleY(.90f);
                rightCard.setContentAlpha( 0.5f);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // As positionOffset goes from 0 to 1, the card at position shrinks to 0.9 and fades to 0.5
        // while the next one grows back; e.g. offset 0.4 gives 0.96 and 0.8 for the current card
        // and 0.94 and 0.7 for the next.
        PaymentMethodFragment currentCard = (PaymentMethodFragment) pagerAdapter.getItem(position);
        currentCard.setOverlayScaleY(1 - (.1f * positionOffset));
        currentCard.setContentAlpha( 1 - (.5f * positionOffset));

        if (position + 1 < pager.getAdapter().getCount())
        {
            PaymentMethodFragment nextCard = (PaymentMethodFragment) pagerAdapter.getItem(position + 1);
            nextCard.setOverlayScaleY(0.9f + (.1f * positionOffset));
            nextCard.setContentAlpha( .5f + (.5f * positionOffset));
        }
    }

    @Override
    public void onPageSelected(int position)
    {

    }
}
