/*
 * Loads the bundled FAQ JSON when the activity is created and shows it in an expandable list. A
 * file that cannot be read or parsed leaves the list empty.
 */
package com.norbeto.android.youthapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import adapters.FaqAdapter;
import base.BaseActivity;
import app.contacts.DimensionUtils;
import app.model.Tag;

import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity {
    private ExpandableListView listView;

    /**
     * Each array element needs an id, title and description, which map to the Tag's priority, code
     * and name in file order. Any missing key or read error drops the whole list, because no
     * adapter is set.
     */
    private void loadFaq() {
        try {
            String jsonData = DimensionUtils.readStream(getAssets().open("data/faq.json"));
            JSONArray jsonArray = new JSONArray(jsonData);
            int count = jsonArray.length();
            List<Tag> items = new ArrayList<Tag>();
            for (int i = 0; i < count; i++) {
                Tag item = new Tag();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                item.setPriority(jsonObject.getInt("id"));
                item.setCode(jsonObject.getString("title"));
                item.setName(jsonObject.getString("description"));
                items.add(item);
            }
            FaqAdapter faqAdapter = new FaqAdapter(this, items);
            listView.setAdapter(faqAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back row simply finishes the activity, with no result set.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.layoutBack) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        listView = findViewById(R.id.listView);
        loadFaq();
    }
}
