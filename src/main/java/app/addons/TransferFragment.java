/*
 * Shows the user's transfer history as a paged list, and lets a downward pull followed by a
 * sideways swipe open the send or request money dialogs. Each page is fetched with ApiCall, and
 * its response adds rows to the adapter, stores the next page address in nextPageUrl and clears
 * isLoadingMore so the scroll listener may ask for the following page. TouchLayout reports drag
 * directions that are forwarded to swipeListener: pulling straight down opens an overlay, then
 * sliding right or left plays a GIF, and ending the drag opens the send or request dialog. If no
 * contacts are loaded yet, the choice is kept in pendingAction, contacts are loaded through
 * ContactManager, and onEmpty opens the waiting dialog. Successful sends, requests, responses and
 * ignores reload both the list and the user profile.
 */
package app.addons;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.norbeto.android.youthapp.custom.views.TouchLayout;

import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

import app.callback.ResponseCallback;

import adapters.TransferAdapter;

import app.model.Transfer;

import app.contacts.ContactManager;
import app.contacts.LoadingDialog;
import app.contacts.ModelParser;
import app.contacts.PreferenceStore;
import app.contacts.SnackbarHelper;
import app.contacts.SwipeListener;

import app.dialog.RequestMoneyDialog;
import app.dialog.RespondRequestDialog;
import app.dialog.SendDialogFragment;
import app.dialog.TermsDialogFragment;

import app.fragments.WalletFragment;

import java.util.ArrayList;
import java.util.Date;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements six listener interfaces so that the adapter, the touch layout, the contact manager
 * and the three money dialogs all report back to this one fragment; each dialog is given this
 * fragment as its listener before it is shown.
 */
public class TransferFragment extends Fragment implements TransferAdapter.TransferClickListener, TouchLayout.SwipeCallback, ContactManager.ContactListener, SendDialogFragment.SendListener, RequestMoneyDialog.RequestResultListener, RespondRequestDialog.ResponseResultListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int REQUEST_PERMISSIONS = 52;

    private MainActivity mainActivity;
    private App app;

    private CustomProgressView progressView;
    private TouchLayout touchLayout;

    private RelativeLayout emptyLayout;
    private RelativeLayout transfersLayout;
    private RecyclerView recyclerView;

    private RelativeLayout overlayLayout;
    private TextView tipTextView;
    private RelativeLayout pullDownLayout;
    private GifImageView requestGif;
    private ImageView dotImage;
    private GifImageView sendGif;

    private GifDrawable requestDrawable;
    private GifDrawable sendDrawable;
    private Vibrator vibrator;
    /**
     * Becomes true only after the pull-down slide in showOverlay has finished, and until then the
     * sideways animations and swipe actions return early. hideOverlay sets it back to false at
     * once rather than after its animation.
     */
    private boolean isPulledDown = false;
    /**
     * Which dialog to open once contacts arrive through onEmpty: 1 means send, 2 means request,
     * and 0 means neither.
     */
    private int pendingAction = 0;

    private TransferAdapter adapter;
    private LinearLayoutManager layoutManager;

    private boolean isLoadingMore;
    private int totalItemCount;
    private int lastVisiblePosition;
    /**
     * How many rows from the end the last visible row may be before scrollListener asks for the
     * next page.
     */
    private int visibleThreshold = 1;
    /**
     * Address of the next page to fetch; an empty string means no further pages remain, and
     * loadTransfers then makes no request.
     */
    private String nextPageUrl = "";

    /**
     * Shown while contacts load or an ignore request runs; closed by the contact callbacks and by
     * handleAcceptResponse.
     */
    private LoadingDialog loadingDialog;

    /**
     * Turns drag direction reports into overlay and swipe behaviour; the fragment's own
     * SwipeCallback methods forward here.
     */
    private SwipeListener swipeListener = new SwipeListener() {
        @Override
        public void onSwipeEnd(Direction horizontal, Direction vertical) {
            // A drag that ends down and right sends, and one that ends down and left requests;
            // every end, including any other direction, closes the overlay through hideOverlay.
            if(vertical == Direction.DOWN && horizontal == Direction.RIGHT) {
                onSwipeRightAction();
            } else if(vertical == Direction.DOWN && horizontal == Direction.LEFT) {
                onSwipeLeftAction();
            }
            hideOverlay();
        }

        @Override
        public void onDirectionChanged(Direction horizontal, Direction vertical) {
            // The first straight-down report opens the overlay. Once it is open, returning to
            // straight down undoes the sideways GIF and dot offset instead, so the user can switch
            // between send and request during one drag.
            if (vertical == Direction.DOWN && horizontal == Direction.NONE) {
                if(isPulledDown) {
                    resetSwipe();
                } else {
                    showOverlay();
                }
            }
            if (vertical == Direction.DOWN && horizontal == Direction.RIGHT) {
                animateRightSwipe();
            }
            if (vertical == Direction.DOWN && horizontal == Direction.LEFT) {
                animateLeftSwipe();
            }
        }
    };

    /**
     * Requests the current user record; handleUserResponse stores it as the wallet and asks the
     * parent wallet screen to redraw the balance. Errors while building or starting the call are
     * only printed.
     */
    private void fetchUserProfile(){
        try {
            String url = "https://api.backend.example/api/user";
            HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.GET);
            ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUserResponse(response);
                }
            });
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches whatever page nextPageUrl points to, so callers choose the page by setting that
     * field first. isPaging only decides whether the full progress view appears.
     */
    private void loadTransfers(boolean isPaging){
        try {
            // With an empty nextPageUrl nothing is sent, and isLoadingMore stays true as both
            // callers leave it, which keeps the scroll listener from asking again.
            if(nextPageUrl.length() > 0){
                HttpRequest request = new HttpRequest(nextPageUrl, HttpRequest.HttpMethod.GET);
                ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        handleTransfersResponse(response);
                    }
                });
                if(!isPaging)
                    progressView.show();
                call.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    /**
     * Makes this fragment the contact manager's listener before loading, so its ContactListener
     * callbacks arrive here.
     */
    private void registerForContacts(){
        app.getContactManager().setListener(this);
        app.getContactManager().loadContacts(false);
    }

    /**
     * Slides the dot 150 pixels left and, 80 ms later, starts the request GIF with a 100 ms
     * vibration; the completion listener set in onCreateView stops the GIF after one loop.
     */
    private void animateLeftSwipe() {
        if(!isPulledDown){
            return;
        }
        dotImage.animate().setDuration(150).translationX(-150);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestDrawable.start();
                vibrator.vibrate(100);
            }
        }, 80);
    }

    /**
     * Mirror of animateLeftSwipe: the dot moves 150 pixels right and the send GIF plays.
     */
    private void animateRightSwipe() {
        if(!isPulledDown){
            return;
        }
        dotImage.animate().setDuration(150).translationX(150);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendDrawable.start();
                vibrator.vibrate(100);
            }
        }, 80);
    }

    /**
     * Creates the fragment with an empty arguments bundle; the shown code reads no arguments.
     */
    public static TransferFragment newInstance() {
        TransferFragment fragment = new TransferFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application, activity and vibrator are read here because getActivity only returns
        // the host once the fragment is attached.
        app = (App) getActivity().getApplication();
        mainActivity = (MainActivity) getActivity();
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        loadingDialog = new LoadingDialog(getActivity());

        View view = inflater.inflate(R.layout.fragment_transfer, container, false);

        progressView = view.findViewById(R.id.customProgress);
        touchLayout = view.findViewById(R.id.layoutTouch);
        emptyLayout = view.findViewById(R.id.layoutEmpty);
        transfersLayout = view.findViewById(R.id.layoutTransfers);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(scrollListener);

        // TouchLayout receives the list and reports drag directions back through this fragment's
        // SwipeCallback methods.
        touchLayout.setRecyclerView(recyclerView);
        touchLayout.setCallback(this);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter reports respond and ignore taps on request rows to this fragment.
        adapter = new TransferAdapter(getActivity(), this);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        overlayLayout = view.findViewById(R.id.layoutOverlay);
        tipTextView = view.findViewById(R.id.textViewTip);
        tipTextView.setText(Html.fromHtml(getString(R.string.transfer_msg)));
        pullDownLayout = view.findViewById(R.id.layoutPullDown);
        // Before the first draw, the pull-down panel is moved 300 pixels up out of view and the
        // dot 100 pixels down. The listener removes itself so this runs once, and dotImage is
        // assigned below before it runs. hideOverlay restores the same offsets.
        pullDownLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                pullDownLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                pullDownLayout.setTranslationY(-300);
                dotImage.setTranslationY(100);
                return true;
            }
        });

        requestGif = view.findViewById(R.id.imageViewRequest);
        dotImage = view.findViewById(R.id.imageViewDot);
        sendGif = view.findViewById(R.id.imageViewSend);

        // Each GIF is stopped at once so it rests on its first frame until a sideways swipe starts
        // it, and it stops itself again at the end of each loop.
        requestDrawable = (GifDrawable) requestGif.getDrawable();
        requestDrawable.stop();
        requestDrawable.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int loopNumber) {
                requestDrawable.stop();
            }
        });

        sendDrawable = (GifDrawable) sendGif.getDrawable();
        sendDrawable.stop();
        sendDrawable.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int loopNumber) {
                sendDrawable.stop();
            }
        });

        // Loads page one as soon as the view exists.
        refreshTransfers();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics screen name is set only when getUserVisibleHint reports the fragment as
        // visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }
        App app = (App) getActivity().getApplication();
        app.getAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            totalItemCount = layoutManager.getItemCount();
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            // Loads the next page once the last visible row is within visibleThreshold of the end.
            // For example, with 20 items and the last visible position at 19, 20 <= 19 + 1 fires.
            // isLoadingMore is cleared only in handleTransfersResponse; refreshTransfers sets it.
            if (!isLoadingMore && totalItemCount <= (lastVisiblePosition + visibleThreshold)) {
                loadTransfers(true);
                isLoadingMore = true;
            }
        }
    };

    /**
     * Parses one page: reads next_page_url, turns each element of data into a Transfer through
     * ModelParser, and appends the results after the old loader row is removed.
     */
    private void handleTransfersResponse(HttpResponse response){
        if(response.isSuccessful()){
            try {
                JSONObject responseObject = new JSONObject(response.getMessage());
                // A missing or null next_page_url becomes "". For example, on the last page
                // nextPageUrl ends empty, no loader row is added, and later scrolls make no
                // request.
                nextPageUrl = responseObject.has("next_page_url") && !responseObject.isNull("next_page_url") ?  responseObject.getString("next_page_url") : "";
                JSONArray array = responseObject.getJSONArray("data");
                int count = array.length();
                ArrayList<Transfer> transfers = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.getJSONObject(i);
                    Transfer transfer = ModelParser.parseTransfer(object);
                    transfers.add(transfer);
                }
                // A page with no items hides the list and shows the empty layout.
                if(transfers.size() > 0){
                    // The previous loader row is removed before new rows are appended, so a new
                    // loader can be added after the newest rows.
                    adapter.removeLoader();
                    adapter.addItems(transfers);
                    // loader row at the end while more pages remain
                    if(nextPageUrl.length() > 0) {
                        adapter.addItem(new Transfer(Transfer.TransferType.LOADER, new Date(-2208988800000L)));
                    }
                    transfersLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    transfersLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }
        // Runs after both the success and the error branches, so the progress view and the paging
        // guard are released whatever the response was.
        progressView.hide();
        isLoadingMore = false;
    }

    /**
     * Rewinds both GIFs to frame 0, fades the dimming overlay to 0.8 alpha, slides the panel into
     * place and pushes both content layouts 250 pixels down, all over 200 ms. isPulledDown turns
     * true only when the panel slide ends, so a sideways swipe during the slide does nothing.
     */
    private void showOverlay() {
        if(isPulledDown) {
            return;
        }
        sendDrawable.stop();
        requestDrawable.stop();
        sendDrawable.seekToFrame(0);
        requestDrawable.seekToFrame(0);
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setAlpha(0);
        pullDownLayout.animate().setDuration(200).translationY(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                isPulledDown = true;
            }
        });
        overlayLayout.animate().setDuration(200).alpha(0.8F);
        emptyLayout.animate().setDuration(200).translationY(250);
        transfersLayout.animate().setDuration(200).translationY(250);

        // After 180 ms, near the end of the slide, the dot dips a further 20 pixels from its 100
        // pixel offset and then rises to translation 0, in two 150 ms steps.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dotImage.animate().setDuration(150).translationYBy(20).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        dotImage.animate().setDuration(150).translationY(0);
                    }
                });
            }
        }, 180);
    }

    /**
     * Reverses showOverlay over 200 ms: the panel returns to -300, the overlay fades and is then
     * hidden, and the layouts return to 0. The dot offsets are reset only once the panel is out of
     * view.
     */
    private void hideOverlay(){
        pullDownLayout.animate().setDuration(200).translationY(-300).withEndAction(new Runnable() {
            @Override
            public void run() {
                dotImage.setTranslationY(100);
                dotImage.setTranslationX(0);
            }
        });
        overlayLayout.animate().setDuration(200).alpha(0F).withEndAction(new Runnable() {
            @Override
            public void run() {
                overlayLayout.setVisibility(View.GONE);
            }
        });
        emptyLayout.animate().setDuration(200).translationY(0);
        transfersLayout.animate().setDuration(200).translationY(0);
        isPulledDown = false;
    }

    public void refreshTransfers() {
        // Clears the list and restarts paging from page 1 with the full progress view. The paging
        // guard is set until page 1 answers, so a layout of the empty list does not ask again.
        adapter.clearItems();
        nextPageUrl = "https://api.backend.example/api/transfer/history?page=1";
        isLoadingMore = true;
        loadTransfers(false);
    }

    /**
     * Contact manager callback that carries out the swipe that was waiting for contacts:
     * pendingAction 1 opens send and 2 opens request. Those dialogs still check getLinkedContacts
     * themselves and show the no-friends message when the list is empty.
     */
    @Override
    public void onEmpty() {
        if(pendingAction == 1){
            showSendDialog();
        } else if(pendingAction == 2){
            showRequestDialog();
        }
        loadingDialog.dismiss();
    }

    /**
     * Both failure callbacks close the loading dialog and show the same toast, and no pending
     * dialog is opened.
     */
    @Override
    public void onSyncFailed() {
        loadingDialog.dismiss();
        Toast.makeText(getActivity(), getString(R.string.contact_load_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError() {
        loadingDialog.dismiss();
        Toast.makeText(getActivity(), getString(R.string.contact_load_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a terms dialog; accepting stores the choice and retries the contact load, while
     * rejecting leaves the screen as it is.
     */
    @Override
    public void onTermsNotAccepted() {
        TermsDialogFragment dialogFragment = new TermsDialogFragment();
        dialogFragment.setListener(new TermsDialogFragment.TermsListener() {
            @Override
            public void onAccept() {
                new PreferenceStore(TransferFragment.this.getActivity()).setTermsAccepted(true);
                app.getContactManager().loadContacts(false);
            }

            @Override
            public void onReject() {
            }
        });
        dialogFragment.show(getChildFragmentManager(), "TermsDialogFragment");
    }

    @Override
    public void onPermissionMissing() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSIONS, where a
        // grant retries the contact load.
        requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Only the first result is read because only READ_CONTACTS is requested; an empty
                // array, as Android gives when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.getContactManager().loadContacts(false);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onLoading() {
        loadingDialog.show();
    }

    @Override
    public void onLoaded() {

    }

    /**
     * Both SwipeCallback methods forward to swipeListener so that the drag logic lives in one
     * place.
     */
    @Override
    public void onSwipeEnd(SwipeListener.Direction horizontal, SwipeListener.Direction vertical) {
        swipeListener.onSwipeEnd(horizontal, vertical);
    }

    @Override
    public void onDirectionChanged(SwipeListener.Direction horizontal, SwipeListener.Direction vertical) {
        swipeListener.onDirectionChanged(horizontal, vertical);
    }

    /**
     * Opens the respond dialog for the tapped request only when the wallet balance is above 10.0;
     * at exactly 10.0 or below, the low balance message is shown instead. The row is found by its
     * current adapter position.
     */
    @Override
    public void onRespondClick(RecyclerView.ViewHolder holder) {
        try {
            if(app.getWallet().getBalance() > 10.0) {
                Transfer transfer = adapter.getItem(holder.getAdapterPosition());
                RespondRequestDialog dialogFragment = new RespondRequestDialog();
                dialogFragment.setBlurTarget((ViewGroup) mainActivity.findViewById(android.R.id.content));
                dialogFragment.setRequest(transfer);
                dialogFragment.setListener(this);
                dialogFragment.show(getChildFragmentManager(), "RespondDialogFragment");
            } else {
                SnackbarHelper.getInstance().showMessage(getActivity(), getString(R.string.low_rb_msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declines a request without a dialog by posting accept false for the row's sequence; the
     * loading dialog stays up until handleAcceptResponse dismisses it.
     */
    @Override
    public void onIgnoreClick(RecyclerView.ViewHolder holder) {
        try {
            Transfer transfer = adapter.getItem(holder.getAdapterPosition());

            String url = "https://api.backend.example/api/transfer/accept/" + transfer.getSequence();
            HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.POST);
            JSONObject object = new JSONObject();
            object.put("accept", false);
            request.setJsonBody(object);

            ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleAcceptResponse(response);
                }
            });
            loadingDialog.show();
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder) {

    }

    /**
     * Needs at least one linked contact and a balance above 10.0, while showRequestDialog needs
     * only the contacts. Both pass the activity's content view to the dialog as its blur target.
     */
    private void showSendDialog(){
        try {
            if(app.getContactManager().getLinkedContacts() != null && app.getContactManager().getLinkedContacts().size() > 0) {
                if (app.getWallet().getBalance() > 10.0) {
                    SendDialogFragment dialogFragment = new SendDialogFragment();
                    dialogFragment.setBlurTarget((ViewGroup) mainActivity.findViewById(android.R.id.content));
                    dialogFragment.setListener(this);
                    dialogFragment.show(getChildFragmentManager(), "SendDialogFragment");
                } else {
                    SnackbarHelper.getInstance().showMessage(getActivity(), getString(R.string.low_rb_msg));
                }
            } else {
                SnackbarHelper.getInstance().showMessage(getActivity(), getString(R.string.no_friends_msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRequestDialog(){
        try {
            if(app.getContactManager().getLinkedContacts() != null && app.getContactManager().getLinkedContacts().size() > 0) {
                RequestMoneyDialog dialogFragment = new RequestMoneyDialog();
                dialogFragment.setBlurTarget((ViewGroup) mainActivity.findViewById(android.R.id.content));
                dialogFragment.setListener(this);
                dialogFragment.show(getChildFragmentManager(), "RequestDialogFragment");
            } else {
                SnackbarHelper.getInstance().showMessage(getActivity(), getString(R.string.no_friends_msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the drag ends. A non-empty getItems list counts as contacts already loaded;
     * otherwise pendingAction 2 is recorded and contacts are loaded so that onEmpty can open the
     * request dialog.
     */
    private void onSwipeLeftAction(){
        if(!isPulledDown){
            return;
        }
        try {
            if(app.getContactManager() != null && app.getContactManager().getItems() != null && app.getContactManager().getItems().size() > 0) {
                showRequestDialog();
            } else {
                pendingAction = 2;
                registerForContacts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes a sideways swipe while the overlay stays open: both GIFs return to frame 0 and the
     * dot slides back to x 0.
     */
    private void resetSwipe() {
        sendDrawable.stop();
        requestDrawable.stop();
        sendDrawable.seekToFrame(0);
        requestDrawable.seekToFrame(0);
        dotImage.animate().setDuration(150).translationX(0);
    }

    /**
     * Same as onSwipeLeftAction, but with pendingAction 1 and the send dialog.
     */
    private void onSwipeRightAction(){
        if(!isPulledDown){
            return;
        }
        if(app.getContactManager() != null && app.getContactManager().getItems() != null && app.getContactManager().getItems().size() > 0) {
            showSendDialog();
        } else {
            pendingAction = 1;
            registerForContacts();
        }
    }

    /**
     * The three dialog result callbacks share one rule: success reloads the list and the profile,
     * and failure shows the generic error.
     */
    @Override
    public void onSendFinished(boolean isSuccessful) {
        if(isSuccessful) {
            reloadTransfers();
        } else {
            SnackbarHelper.getInstance().showGenericError(getActivity());
        }
    }

    @Override
    public void onRequestResult(boolean isSuccessful) {
        if(isSuccessful) {
            reloadTransfers();
        } else {
            SnackbarHelper.getInstance().showGenericError(getActivity());
        }
    }

    @Override
    public void onResponseResult(boolean isSuccessful) {
        if(isSuccessful) {
            reloadTransfers();
        } else {
            SnackbarHelper.getInstance().showGenericError(getActivity());
        }
    }

    /**
     * Both calls are needed after money moves: the list gains the new transfer, and the profile
     * call brings the new balance.
     */
    private void reloadTransfers(){
        refreshTransfers();
        fetchUserProfile();
    }

    /**
     * The loading dialog is dismissed first so it closes on every outcome; the body's success
     * flag, and not only the HTTP status, decides whether to reload.
     */
    private void handleAcceptResponse(HttpResponse response){
        loadingDialog.dismiss();
        if(response.isSuccessful()){
            try {
                JSONObject responseObject = new JSONObject(response.getMessage());
                boolean success = responseObject.getBoolean("success");
                if(success) {
                    reloadTransfers();
                } else {
                    SnackbarHelper.getInstance().showGenericError(getActivity());
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }
    }

    /**
     * A parse failure returns before the balance update so the parent is not asked to redraw;
     * unsuccessful responses are ignored.
     */
    private void handleUserResponse(HttpResponse response){
        if(response.isSuccessful()){
            try {
                JSONObject responseObject = new JSONObject(response.getMessage());
                app.setWallet(ModelParser.parseUser(responseObject));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // A null parent, or one of another type, throws here and is caught below, which
                // leaves the shown balance unchanged.
                WalletFragment fragment = (WalletFragment) getParentFragment();
                fragment.updateBalance();
            } catch (Exception e) {
                // parent is not a wallet screen
            }
        }
    }

}
