/*
 * Runs the launch flow behind the splash screen's progress animation. Once the entry animation
 * ends, it checks the network, asks the server whether this app version needs updating, and then
 * either fetches the user, the usages and the rates in that order or ends the session. The fetched
 * results are stored on the shared App object for later screens. Each request's handler starts the
 * next request, and the chain ends with an exit status on the progress view: 2 goes on to the main
 * screen, while 1 and 3 log out to onboarding. Any failure shows a snackbar whose action repeats a
 * step of the chain.
 */
package com.norbeto.android.youthapp.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import com.onesignal.OneSignal;

import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ApiCall;

import app.callback.ResponseCallback;

import base.BaseActivity;

import java.util.ArrayList;

import app.dialog.MessageDialog;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Dashboard;
import app.model.ServiceUsage;

import app.contacts.ModelParser;
import app.contacts.PreferenceStore;
import app.contacts.SnackbarHelper;
import app.contacts.DimensionUtils;

import app.dialog.ConfirmationDialog;

/**
 * Implements the progress view's callbacks so the animation's start and end can drive the network
 * chain. No request starts before onEntryEnd, and no screen change happens before onExitEnd.
 */
public class SplashActivity extends BaseActivity implements CustomProgressView.ProgressCallback {

    /**
     * Shared application object that receives the parsed wallet, the dashboard profile and the
     * four rate values for use by later screens.
     */
    private App app;
    /**
     * Preference-backed session whose access token decides between fetching the user and logging
     * out, and which logout clears.
     */
    private PreferenceStore session;

    private CustomProgressView progressView;

    /**
     * Tries the store app's market scheme first. If no activity can handle it, the
     * ActivityNotFoundException falls through to the web page for the same package id. Any other
     * failure is only logged, so the caller's finish() still runs.
     */
    private void openPlayStore() {
        try {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the token to an empty string matters, because handleVersionResponse treats a
     * zero-length token as logged out on the next launch.
     */
    private void logout() {
        session.setAccessToken("");
        session.setTermsAccepted(false);

        // Removes the user tag and turns off push, so this device should no longer be targeted for
        // the logged-out user.
        OneSignal.deleteTag("user_id");
        OneSignal.disablePush(true);
        OneSignal.clearOneSignalNotifications();

        startActivity(new Intent(SplashActivity.this, OnBoardingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Finishing the activity keeps Back from returning to the splash screen.
        finish();
    }

    /**
     * Delays the switch by 500 ms after the exit animation has ended, then replaces this activity
     * with the main screen and shows no transition animation.
     */
    private void openMainActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                try {
                    // getExtras() is null when the launch intent carries no extras. The resulting
                    // exception is swallowed, so the main screen simply starts without push_param.
                    intent.putExtra("push_param", getIntent().getExtras().getString("push_param"));
                } catch (Exception ignored){}
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }, 500);
    }
    /**
     * Sends the installed versionName and the client string "android", then routes the reply to
     * handleVersionResponse. If reading the package info or building the JSON throws, the error is
     * only logged and no request is sent.
     */
    private void checkAppVersion() {
        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);


            HttpRequest request = new HttpRequest("https://api.provider.example/api/checkVersion ", HttpRequest.HttpMethod.POST);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("current_version", pInfo.versionName);
            jsonObject.put("client", "android");
            request.setJsonBody(jsonObject);

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleVersionResponse(response);
                }

            });

            call.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When offline, the snackbar's retry action calls this method again, so the user can retry any
     * number of times until a network is available.
     */
    private void checkConnectivity() {
        if (DimensionUtils.isNetworkAvailable(this))
            checkAppVersion();
        else
            SnackbarHelper.getInstance().showNoInternetRetry(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkConnectivity();
                }
            });
    }

    /**
     * First authenticated request and the restart point for every user-side retry. A retry here
     * refetches the wallet, the usages and the rates in turn.
     */
    private void fetchUserInfo() {
        try {

            HttpRequest request = new HttpRequest("https://api.provider.example/api/user", HttpRequest.HttpMethod.GET);

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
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
    private void fetchRates() {
        try {

            HttpRequest request = new HttpRequest("https://api.provider.example/api/rates", HttpRequest.HttpMethod.GET);

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleRatesResponse(response);
                }

            });

            // Only the rates request shows the progress view before it runs. Its success handler
            // then starts the exit animation with status 2.
            progressView.show();
            call.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchUsages() {
        try {

            HttpRequest request = new HttpRequest("https://api.provider.example/api/usages", HttpRequest.HttpMethod.GET);

            ApiCall call = new ApiCall(this, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUsagesResponse(response);
                }

            });


            call.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, stores the parsed wallet and goes on to usages. On failure, it chooses a message
     * and a retry action: transport errors retry this request, a 401 makes the retry action exit
     * with status 3 (logout), and any other failure retries the request.
     */
    private void handleUserResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                app.setWallet(ModelParser.parseUser(jsonObject));
                fetchUsages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (response.hasError()) {
                try {
                    // -4 signals that no connection could be made
                    if (response.getError().getCode() == -4)
                        SnackbarHelper.getInstance().showNoInternetRetry(this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fetchUserInfo();
                            }
                        });
                    else
                        SnackbarHelper.getInstance().showErrorWithAction(this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fetchUserInfo();
                            }
                        });
                } catch (Exception e) {
                    // Reached if getError() or getCode() throws. In that case a generic error with
                    // the same retry action is shown.
                    SnackbarHelper.getInstance().showErrorWithAction(this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchUserInfo();
                        }
                    });
                }
            }
            else if (response.getCode() == 401){
                try {
                    JSONObject jsonObject = new JSONObject(response.getMessage());
                    String message = jsonObject.getString("error");
                    SnackbarHelper.getInstance().showRetry(this, message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressView.exitWithStatus(3);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        JSONObject jsonObject = new JSONObject(response.getMessage());
                        JSONArray jsonArray = jsonObject.getJSONArray("errors");
                        JSONObject object = jsonArray.getJSONObject(0);
                        String message = object.getString("message");
                        SnackbarHelper.getInstance().showRetry(this, message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressView.exitWithStatus(3);
                            }
                        });
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        SnackbarHelper.getInstance().showErrorWithAction(this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressView.exitWithStatus(3);
                            }
                        });
                    }
                }
            }
            else
                SnackbarHelper.getInstance().showErrorWithAction(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchUserInfo();
                    }
                });

        }
    }

    /**
     * Reads four required keys. mb, sms and min are read as doubles, and mvr is read as an int, so
     * a value such as 15.5 is stored as 15. The exit with status 2 happens only after all four
     * have been assigned.
     */
    private void handleRatesResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                app.mbRate = (jsonObject.getDouble("mb"));
                app.smsRate = (jsonObject.getDouble("sms"));
                app.minuteRate = (jsonObject.getDouble("min"));
                app.mvrRate = (jsonObject.getInt("mvr"));
                progressView.exitWithStatus(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SnackbarHelper.getInstance().showResponseError(this, response, true);
        }
    }

    /**
     * Parses the "data" object into a Dashboard. The voice, data and sms plans, static_text and
     * the text block are required, and a missing one throws and is logged. The profile is stored
     * before the rates request starts.
     */
    private void handleUsagesResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonResponse = new JSONObject(response.getMessage());
                JSONObject jsonObject = jsonResponse.getJSONObject("data");

                Dashboard dashboard = new Dashboard();

                dashboard.voiceUsage = ModelParser.parsePlan(jsonObject.getJSONObject("voice"), ServiceUsage.ServiceType.VOICE);
                dashboard.dataUsage = ModelParser.parsePlan(jsonObject.getJSONObject("data"), ServiceUsage.ServiceType.DATA);
                dashboard.textUsage = ModelParser.parsePlan(jsonObject.getJSONObject("sms"), ServiceUsage.ServiceType.TEXT);

                // bonus_data is optional. Its absence is stored as null, so readers of bonusUsage
                // must check for null.
                if (jsonObject.has("bonus_data"))
                    dashboard.bonusUsage = ModelParser.parsePlan(jsonObject.getJSONObject("bonus_data"), ServiceUsage.ServiceType.BONUS);
                else
                    dashboard.bonusUsage = null;

                // When addons is absent, an empty list is stored instead of null, so usages can
                // always be iterated.
                if (jsonObject.has("addons"))
                    dashboard.usages = ModelParser.parsePlans(jsonObject.getJSONArray("addons"), ServiceUsage.ServiceType.ADDON);
                else
                    dashboard.usages = new ArrayList<>();

                dashboard.title = jsonObject.getString("static_text");
                JSONObject textObject = jsonObject.getJSONObject("text");
                dashboard.dataText = textObject.getString("data");
                dashboard.smsText = textObject.getString("sms");
                dashboard.voiceText = textObject.getString("voice");

                app.setProfile(dashboard);

                fetchRates();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A failed usages request restarts at fetchUserInfo rather than at fetchUsages, so the
            // wallet is fetched again as well.
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                String message = jsonObject.getString("error");
                SnackbarHelper.getInstance().showRetry(this, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchUserInfo();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showErrorWithAction(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchUserInfo();
                    }
                });
            }
        }
    }

    /**
     * Both flags are required ints. Examples: available=1 with required=0 shows the optional
     * dialog; required=1 shows the forced dialog whatever available is; available=0 with
     * required=0 continues straight away.
     */
    private void handleVersionResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {

                JSONObject jsonResponse = new JSONObject(response.getMessage());
                JSONObject jsonObject = jsonResponse.getJSONObject("data");
                int updateRequired = jsonObject.getInt("update_required");
                int updateAvailable = jsonObject.getInt("update_available");

                // The dismissible dialog is only for an optional update: when update_required is
                // also 1, the forced-update dialog below is shown instead.
                if (updateAvailable == 1 && updateRequired != 1) {
                    ConfirmationDialog dialog = new ConfirmationDialog();
                    dialog.setMessage("There is a new update available in the store with new features. Do you want to update it now?");
                    dialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onYes() {
                            openPlayStore();
                            // The splash screen closes after the store opens, so the rest of the
                            // launch flow is not run in this session.
                            finish();
                        }

                        @Override
                        public void onNo() {
                            // Declining the update follows the same path as when no update exists.
                            if (session.getAccessToken().length() > 0)
                                fetchUserInfo();
                            else
                                progressView.exitWithStatus(1);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                } else if (updateRequired == 1) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage("There is a new update available in the store. Please update the app to to get the latest features available");
                    dialog.setListener(new MessageDialog.MessageListener() {
                        @Override
                        public void onOk() {
                            openPlayStore();
                            // The forced dialog only offers OK, so the only way forward is the
                            // store, and the splash screen finishes either way.
                            finish();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "MessageDialogFragment");
                } else {
                    // A non-empty token means a saved login and continues with the user fetch. An
                    // empty one exits with status 1, which onExitEnd turns into logout and
                    // onboarding.
                    if (session.getAccessToken().length() > 0)
                        fetchUserInfo();
                    else
                        progressView.exitWithStatus(1);
                }

            } catch (Exception e) {
                // A malformed success body, such as one without the data object or an int flag,
                // offers a retry of the version check.
                e.printStackTrace();
                SnackbarHelper.getInstance().showErrorWithAction(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAppVersion();
                    }
                });
            }
        } else {
            // Error bodies are expected to carry an "error" string to show. Otherwise a generic
            // error is shown. Both offer a retry of the version check.
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                String message = jsonObject.getString("error");
                SnackbarHelper.getInstance().showRetry(this, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAppVersion();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showErrorWithAction(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAppVersion();
                    }
                });
            }
        }

    }


    @Override
    public void onExitStart() {

    }

    /**
     * The network flow starts only here, after the entry animation has finished.
     */
    @Override
    public void onEntryEnd() {
        checkConnectivity();
    }

    /**
     * Status values other than 1, 2 and 3 are ignored, which leaves the splash screen showing.
     */
    @Override
    public void onExitEnd(int status) {
        // statuses 1 and 3 end the session, 2 continues to the main screen
        switch (status) {
            case 1:
            case 3:
                logout();
                break;
            case 2:
                openMainActivity();
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app and session fields are set before the progress view's callbacks can run the flow
        // that uses them.
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        session = new PreferenceStore(this);

        try {
            // The cached contact list is cleared on every launch. Failures are only logged so
            // startup continues.
            app.getContactManager().setCachedValue(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_splash);

        progressView = this.findViewById(R.id.customProgressView);
        // Entry and exit animations are turned on so that onEntryEnd and onExitEnd can be
        // triggered.
        progressView.setEnableEntryExit(true);
        progressView.show();
        // The callback is registered before the entry animation starts in the pre-draw listener,
        // so onEntryEnd has a receiver when the animation ends.
        progressView.setCallback(this);

        // Waits for the first pre-draw pass, when the view has been laid out, before starting the
        // entry animation. The listener removes itself because onPreDraw fires before every frame.
        // Returning true lets that frame draw.
        progressView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                progressView.getViewTreeObserver().removeOnPreDrawListener(this);
                progressView.startEntryAnimation();
                return true;
            }
        });
    }

}
