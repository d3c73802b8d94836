/*
 * Process-wide singleton that turns HTTP responses, exceptions and plain text into Material
 * Snackbars on the activity's content view. Every show path ends in showSnackbarWithAction, which
 * dismisses the previously shown snackbar before making a new one. Server error bodies are read as
 * an errors array whose texts are joined by newlines, and the messages map can replace the text
 * for a given error id. Sticky means indefinite duration; non-sticky uses the long duration.
 * messageFor and the messageFrom methods build the same texts without showing anything.
 */
package app.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.HttpResponse;

public class SnackbarHelper {
    /**
     * The last snackbar created, kept so the next call can dismiss it.
     */
    private Snackbar snackbar;
    /**
     * Consulted before each error's own message: when an error id is a key here, the mapped text
     * replaces the server's.
     */
    private HashMap<String, String> messages;
    private static SnackbarHelper instance;

    private SnackbarHelper() {
        messages = new HashMap<>();
    }

    /**
     * Lazily creates the single instance on the first call, without locking.
     */
    public static SnackbarHelper getInstance() {
        if (instance == null) {
            instance = new SnackbarHelper();
        }
        return instance;
    }

    /**
     * Parses the raw body as JSON and delegates; text that is not JSON gives the generic try-again
     * message.
     */
    private String messageFromBody(Activity activity, String responseBody) {
        if (activity == null) {
            return "";
        }

        try {
            JSONObject body = new JSONObject(responseBody);
            return messageFromErrors(activity, body);
        } catch (Exception e) {
            e.printStackTrace();
            return activity.getString(R.string.generic_error_msg_try_again);
        }
    }

    /**
     * Joins each error's text with newlines, for example errors "A" and "B" give "A\nB". An empty
     * errors array or an entry without an id gives the generic message, and a body with no errors
     * key gives "".
     */
    private String messageFromErrors(Activity activity, JSONObject body) {
        if (activity == null) {
            return "";
        }

        try {
            if (body.has("errors")) {
                JSONArray errors = body.getJSONArray("errors");

                String message = "";

                for (int i = 0, size = errors.length(); i < size; i++) {
                    JSONObject error = errors.getJSONObject(i);

                    String errorId = error.getString("id");

                    String errorMessage;

                    if (messages.containsKey(errorId)) {
                        errorMessage = messages.get(errorId);
                    } else {
                        errorMessage = error.getString("message");
                    }

                    message += errorMessage;

                    if (i != size - 1) {
                        message += "\n";
                    }
                }

                if (message.length() > 0) {
                    return message;
                }
                return activity.getString(R.string.generic_error_msg_try_again);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return activity.getString(R.string.generic_error_msg_try_again);
        }

        return "";
    }

    /**
     * Showing counterpart of messageFromBody: a body that is not JSON shows the generic message
     * through showExceptionMessage.
     */
    private void showErrorBody(Activity activity, String responseBody, boolean isSticky) {
        if (activity == null) {
            return;
        }

        try {
            JSONObject body = new JSONObject(responseBody);
            showErrors(activity, body, isSticky);
        } catch (Exception e) {
            e.printStackTrace();
            showExceptionMessage(activity, e, isSticky);
        }
    }

    /**
     * Joins error texts exactly as messageFromErrors does, but shows the result; a body without an
     * errors key shows no snackbar.
     */
    private void showErrors(Activity activity, JSONObject body, boolean isSticky) {
        if (activity == null) {
            return;
        }

        try {
            if (body.has("errors")) {
                JSONArray errors = body.getJSONArray("errors");

                String message = "";

                for (int i = 0, size = errors.length(); i < size; i++) {
                    JSONObject error = errors.getJSONObject(i);
                    String errId = error.getString("id");

                    String errorMessage;

                    if (messages.containsKey(errId)) {
                        errorMessage = messages.get(errId);
                    } else {
                        errorMessage = error.getString("message");
                    }

                    message += errorMessage;
                    if (i != size - 1) {
                        message += "\n";
                    }
                }

                if (message.length() > 0) {
                    showSnackbar(activity, message, isSticky);
                } else {
                    // Reached for an empty errors array.
                    showGenericErrorSticky(activity, isSticky);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showExceptionMessage(activity, e, isSticky);
        }
    }

    /**
     * For a transport error, code -4 gives the no-internet text, and any other code, or a failure
     * reading it, gives the generic text. A response without an error is parsed as a server error
     * body.
     */
    public String messageFor(Activity activity, HttpResponse response) {
        if (activity == null || response == null) {
            return "";
        }

        if (response.hasError()) {
            try {
                int errorCode = response.getError().getCode();
                // -4 signals that no network connection is available
                if (errorCode == -4) {
                    return activity.getString(R.string.no_internet_msg);
                } else {
                    return activity.getString(R.string.generic_error_msg_try_again);
                }
            } catch (Exception e) {
                return activity.getString(R.string.generic_error_msg_try_again);
            }
        } else {
            return messageFromBody(activity, response.getMessage());
        }
    }

    /**
     * Sticky snackbar whose close action finishes the activity; with a null activity the call
     * fails inside the try and nothing is shown.
     */
    public void showFatalError(Activity activity, String message) {
        try {
            showSnackbarWithAction(activity, true, message, activity.getString(R.string.close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sticky snackbar whose retry action runs the given listener.
     */
    public void showRetry(Activity activity, String message, View.OnClickListener listener) {
        if (activity == null) {
            return;
        }

        try {
            showSnackbarWithAction(activity, true, message, activity.getString(R.string.retry), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showError(Activity activity, HttpResponse response) {
        showResponseError(activity, response, false);
    }

    /**
     * A -4 code gets the no-internet snackbar with a settings action, always non-sticky whatever
     * isSticky says. Other error codes get the generic message, and an error-free response has its
     * body parsed for server errors.
     */
    public void showResponseError(Activity activity, HttpResponse response, boolean isSticky) {
        if (activity == null) {
            return;
        }

        if (response == null) {
            return;
        }

        if (response.hasError()) {
            try {
                int errorCode = response.getError().getCode();
                // -4 signals that no network connection is available
                if (errorCode == -4) {
                    showNoInternet(activity);
                } else {
                    showGenericErrorSticky(activity, isSticky);
                }
            } catch (Exception e) {
                showGenericErrorSticky(activity, isSticky);
            }
        } else {
            showErrorBody(activity, response.getMessage(), isSticky);
        }
    }

    public void showDismiss(Activity activity, String message, View.OnClickListener dismiss) {
        if (activity == null) {
            return;
        }

        try {
            showSnackbarWithAction(activity, true, message, activity.getString(R.string.dismiss), dismiss);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showGenericError(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            showSnackbar(activity, activity.getString(R.string.generic_error_msg_try_again), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showGenericErrorSticky(Activity activity, boolean isSticky) {
        if (activity == null) {
            return;
        }
        try {
            showSnackbar(activity, activity.getString(R.string.generic_error_msg_try_again), isSticky);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses generic_error_msg rather than the try-again text used elsewhere, shown sticky with a
     * retry action.
     */
    public void showErrorWithAction(Activity activity, View.OnClickListener retry) {
        if (activity == null) {
            return;
        }
        try {
            showRetry(activity, activity.getString(R.string.generic_error_msg), retry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showException(Activity activity, Exception e) {
        showExceptionMessage(activity, e, false);
    }

    /**
     * The exception's content is never shown; the user always sees the generic try-again text.
     */
    public void showExceptionMessage(Activity activity, Exception e, boolean isSticky) {
        if (activity == null) {
            return;
        }

        showSnackbar(activity, activity.getString(R.string.generic_error_msg_try_again), isSticky);
    }

    public void showMessage(Activity activity, String message) {
        showSnackbar(activity, message, false);
    }

    /**
     * The empty action label means showSnackbarWithAction adds no button.
     */
    public void showSnackbar(Activity activity, String message, boolean isSticky) {
        if (activity == null) {
            return;
        }

        showSnackbarWithAction(activity, isSticky, message, "", null);
    }

    public void showNoInternet(Activity activity) {
        showNoInternetSettings(activity, false);
    }

    public void showNoInternetSettings(Activity activity, boolean isSticky) {
        if (activity == null) {
            return;
        }

        // The action opens the system wireless settings; if starting that screen fails, the error
        // is only logged.
        showSnackbarWithAction(activity, isSticky, activity.getString(R.string.no_internet_msg), "Settings", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sticky no-internet message whose retry action runs the given listener.
     */
    public void showNoInternetRetry(Activity activity, View.OnClickListener listener) {
        if (activity == null) {
            return;
        }

        showSnackbarWithAction(activity, true, activity.getString(R.string.no_internet_msg),
                activity.getString(R.string.retry), listener);
    }

    /**
     * Anchors to the activity's content view, so the activity must have its layout set; any
     * failure while building or showing is logged and nothing appears.
     */
    public void showSnackbarWithAction(Activity activity, boolean isSticky, String text, String action, View.OnClickListener listener) {
        if (activity == null) {
            return;
        }

        try {
            // Dismissing the previous snackbar first keeps messages from stacking.
            if (snackbar != null) {
                snackbar.dismiss();
            }

            if (isSticky) {
                snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE);
            } else {
                snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
            }

            // The action button is added only for a non-empty label.
            if (action != null && action.length() > 0) {
                snackbar.setAction(action, listener);
                snackbar.setActionTextColor(Color.WHITE);
            }
            // Raising the line limit lets joined multi-error text show up to five lines; if the
            // lookup fails, the default limit stays.
            try {
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(5);
            } catch (Exception e) {
            }

            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
