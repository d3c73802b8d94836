/*
 * Settings screen that opens the about, FAQ and live-chat screens, shows the installed version
 * name, and turns OneSignal push notifications on or off. The notification checkbox starts from
 * the current subscription state, and each later toggle calls disablePush with the opposite of the
 * checked value.
 */
package com.norbeto.android.youthapp.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.onesignal.OneSignal;

import base.BaseActivity;

import mv.com.dhiraagu.youth.R;

public class SettingsActivity extends BaseActivity {
    private TextView versionText;
    private CheckBox notificationCheckBox;

    public void onClick(View v) {
        if(v.getId() == R.id.layoutBack) {
            // Closes the screen with the default transition. Unlike the registration screen, it
            // sets no custom animation.
            finish();
        }

        if(v.getId() == R.id.layoutAbout) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        if(v.getId() == R.id.layoutFaq) {
            Intent intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        }

        if(v.getId() == R.id.layoutLiveChat) {
            Intent intent = new Intent(this, LiveChatActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        versionText = findViewById(R.id.textViewVersion);
        notificationCheckBox = findViewById(R.id.checkboxNotification);
        // The initial state is set before the listener is attached, so this setChecked does not
        // call disablePush.
        notificationCheckBox.setChecked(OneSignal.getDeviceState().isSubscribed());
        notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means disablePush(false), which turns push on. Unchecked turns it off.
                OneSignal.disablePush(!isChecked);
            }
        });

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);

            String version = pInfo.versionName;
            // The version name fills the placeholder in R.string.version. If the package lookup
            // fails, the text keeps its layout default.
            versionText.setText(String.format(getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
