/*
 * Reads and writes the access token and the terms-acceptance flag in one private SharedPreferences
 * file, opened through the held Context on every call.
 */
package app.contacts;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    public SharedPreferences getPrefs(){
        return context.getSharedPreferences("com.norbeto.android.youthapp.utils.settings", Context.MODE_PRIVATE);
    }

    public void setAccessToken(String token){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("AccessToken", token);
        // commit blocks until the write is stored, so a read right after this call sees the new
        // token.
        editor.commit();
    }

    public String getAccessToken(){
        SharedPreferences prefs = getPrefs();
        // Returns an empty string when no token has been stored.
        return prefs.getString("AccessToken", "");
    }

    public boolean isTermsAccepted() {
        SharedPreferences prefs = getPrefs();
        // Stays false until setTermsAccepted(true) is called.
        return prefs.getBoolean("TermsAccepted", false);
    }

    public void setTermsAccepted(boolean accepted) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("TermsAccepted", accepted);
        editor.commit();
    }
}
