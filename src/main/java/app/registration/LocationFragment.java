/*
 * Lets the user pick a location during registration from a list shared through the App object,
 * fetching and sorting it from the backend only when that list is null or empty. onCreateView
 * either starts the fetch, whose callback fills app.locations and then calls setupList, or calls
 * setupList directly. Each keystroke narrows the adapter by case-insensitive substring match and
 * clears the chosen Option, while a tap on a row stores the Option and writes its text back
 * without that clearing. Continue copies the selection into the RegisterActivity and hands control
 * back to it.
 */
package app.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import adapters.LocationAdapter;
import app.animation.ShakeAnimator;
import app.callback.ResponseCallback;
import app.contacts.ModelParser;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Option;
import app.progress.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;

/**
 * Registration step "5": picks a location from the list cached in app.locations and filters it as the
 * user types. Typing text without picking an entry blocks Continue; an empty field does not.
 */
public class LocationFragment extends Fragment implements View.OnClickListener, TextWatcher, LocationAdapter.OnLocationClickListener {

    private RegisterActivity activity;
    private LocationAdapter adapter;

    private EditText     locationInput;
    private RecyclerView recyclerView;
    /**
     * The Option that Continue stores on the activity; null means nothing was picked or the text
     * was edited after picking.
     */
    private Option       selectedLocation;
    private RelativeLayout     contentLayout;
    private CustomProgressView progressView;

    private App app;

    /**
     * Set when setupList restores an earlier choice; the first text change afterwards reads it and
     * then resets it to false.
     */
    private boolean prefilled = false;

    /**
     * Compares each option's toString, lower-cased, with the lower-cased search, so "mal" finds
     * "Male". A null or empty search shows the whole cached list, and a search with no matches
     * clears the adapter instead of passing it an empty list.
     */
    private void filterLocations(String search) {
        List<Option> items = app.locations;
        if (search != null && search.length() > 0) {
            items = new ArrayList<>();
            for (Option option : app.locations) {
                String text = option.toString().toLowerCase();
                if (text.contains(search.toLowerCase())) {
                    items.add(option);
                }
            }
            if (items.size() <= 0) {
                adapter.clear();
                return;
            }
        }
        adapter.setLocations(items);
    }

    /**
     * Hides the content and shows the progress view until onLocationsLoaded runs; an exception
     * while building or starting the request goes to a snackbar.
     */
    private void fetchLocations() {
        try {
            HttpRequest  request  = new HttpRequest("https://backend.example/api/locations", HttpRequest.HttpMethod.GET);
            ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onLocationsLoaded(response);
                }
            });
            progressView.show();
            contentLayout.setVisibility(View.GONE);
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    /**
     * Needs app.locations already filled. The earlier location is written into the field before
     * the TextWatcher is attached, so that setText does not run onTextChanged and wipe the
     * restored selection.
     */
    private void setupList() {
        adapter = new LocationAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setLocations(app.locations);

        contentLayout.setVisibility(View.VISIBLE);
        progressView.hide();

        if (activity.location != null) {
            selectedLocation = activity.location;
            locationInput.setText(selectedLocation.toString());
            prefilled = true;
        }

        // Attached last; onLocationClick detaches it again around its own writes to the field.
        locationInput.addTextChangedListener(this);
    }


    public static LocationFragment newInstance() {
        LocationFragment fragment = new LocationFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Replaces app.locations with the parsed array, sorted, before setupList reads it. If parsing
     * throws partway, app.locations keeps the items added so far and setupList is not reached.
     */
    private void onLocationsLoaded(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONArray raw = new JSONArray(response.getMessage());
                int       len = raw.length();

                app.locations = new ArrayList<>();
                Option option;
                for (int i = 0; i < len; i++) {
                    option = ModelParser.parseAtoll(raw.getJSONObject(i));
                    app.locations.add(option);
                }

                // String.compareTo is case-sensitive, so names with an uppercase initial sort
                // before names starting in lowercase.
                Collections.sort(app.locations, new LocationComparator());

                setupList();
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }

        progressView.hide();
    }

    /**
     * Turns the field red midway through the shake, when the animator reports progress 50;
     * onTextChanged and onLocationClick restore the normal colours.
     */
    private void showInputError() {
        ShakeAnimator animator = new ShakeAnimator(locationInput);
        animator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int animProgress) {
                if (animProgress == 50) {
                    locationInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.edittext_error_text_color));
                    locationInput.setBackgroundResource(R.drawable.edit_text_bg_error);
                }
            }
        });
        animator.shake();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The position indexes the adapter's current, possibly filtered list, not app.locations. The
     * watcher is removed while the text is replaced, so the write does not reach onTextChanged,
     * which would refilter the list and null the selection just made. Clearing and then appending
     * leaves the cursor after the inserted text.
     */
    @Override
    public void onLocationClick(int position) {
        selectedLocation = adapter.getLocation(position);

        locationInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        locationInput.setBackgroundResource(R.drawable.edit_text_bg_normal);

        locationInput.removeTextChangedListener(this);

        locationInput.setText("");
        locationInput.append(selectedLocation.toString());

        locationInput.addTextChangedListener(this);
    }

    /**
     * Blocks only typed text with no chosen option; with an empty field selectedLocation may be
     * null, and that null is stored on the activity.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textViewContinue) {
            if (locationInput.getText().length() > 0 && selectedLocation == null) {
                showInputError();
            } else {
                activity.location = selectedLocation;
                activity.onLocationEntered();
            }
        }
    }

    /**
     * Marks step "5" and takes over the activity's shared Continue button, enabled from the start
     * because an empty location is accepted. The list comes from the App cache when it holds any
     * items, otherwise from the network.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (App) getActivity().getApplication();

        activity = (RegisterActivity) getActivity();
        activity.setCurrentStep("5");

        View               view             = inflater.inflate(R.layout.fragment_location, container, false);

        locationInput = view.findViewById(R.id.editTextLocation);
        contentLayout = view.findViewById(R.id.layoutContent);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressView = view.findViewById(R.id.customProgressView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        activity.continueButton.setOnClickListener(this);
        activity.continueStyler.enable();

        if (app.locations == null || app.locations.size() <= 0) {
            fetchLocations();
        } else {
            setupList();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        App app = (App) getActivity().getApplication();
        app.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    /**
     * Restores the normal colours after an error shake and refilters on every change.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        locationInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        locationInput.setBackgroundResource(R.drawable.edit_text_bg_normal);
        filterLocations(s.toString());
        // the prefilled text, restored unchanged, keeps the stored selection once; any edit clears it
        if (!prefilled || !s.toString().equals(selectedLocation.toString())) {
            selectedLocation = null;
        }
        prefilled = false;
    }

    /**
     * Orders by toString alone, so two options with equal text compare as 0.
     */
    class LocationComparator implements Comparator<Option> {

        @Override
        public int compare(Option lhs, Option rhs) {
            return lhs.toString().compareTo(rhs.toString());
        }
    }
}
