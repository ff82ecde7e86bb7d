package com.meldetec.suaraburungkakatuaoffline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a list of the app's screens, followed by the store link.
 */
public class AndromoDashboardActivity extends ActionBarListDashboardActivity {

    private static final Class<?>[] SCREENS = {Audio156567.class, Audio156570.class, Audio156574.class, Audio156576.class, Audio156577.class};
    private static final int[] SCREEN_TITLES = {R.string.Audio156567_activity_title, R.string.Audio156570_activity_title, R.string.Audio156574_activity_title, R.string.Audio156576_activity_title, R.string.Audio156577_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<String> rows = new ArrayList<String>();
        for (int titleResId : SCREEN_TITLES) {
            rows.add(getString(titleResId));
        }
        rows.add(getString(R.string.Market111031_title));

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market111031().runIntent(this);
        }
    }
}
