/*
 * Fills the version view by formatting the package's versionName into the version string resource,
 * and finishes when the back layout is clicked.
 */
package com.norbeto.android.youthapp.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;

import mv.com.dhiraagu.youth.R;

/**
 * About screen: the app name and its version.
 */
public class AboutActivity extends BaseActivity {

    public void onClick(View v) {
        if (v.getId() == R.id.layoutBack) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            // On NameNotFoundException the trace is logged and the version view keeps whatever
            // text the layout gave it.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textViewVersion)).setText(String.format(getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
