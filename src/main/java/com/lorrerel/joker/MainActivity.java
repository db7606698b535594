/*
 * Builds a plain ListView in code, with no layout file, fills it with the resolved titles and
 * handles its taps itself. The tapped row's position indexes straight into SCREENS to pick the
 * activity to start. SCREENS and TITLES are parallel arrays, so adding or reordering a screen
 * means changing both at the same index.
 */
package com.lorrerel.joker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the tapped one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** The screens in the build, in the order shown. */
    static final Class<?>[] SCREENS = {
            Audio596787.class,
            Audio596788.class,
            Audio596789.class,
            Audio596791.class,
            Audio596792.class,
            Audio596793.class,
            Audio596794.class,
            Audio596795.class,
            Audio596796.class,
            Audio596797.class,
            Audio596798.class,
    };

    /** Their titles, by the same index. */
    static final int[] TITLES = {
            R.string.Audio596787_activity_title,
            R.string.Audio596788_activity_title,
            R.string.Audio596789_activity_title,
            R.string.Audio596791_activity_title,
            R.string.Audio596792_activity_title,
            R.string.Audio596793_activity_title,
            R.string.Audio596794_activity_title,
            R.string.Audio596795_activity_title,
            R.string.Audio596796_activity_title,
            R.string.Audio596797_activity_title,
            R.string.Audio596798_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once here, in the current locale. The row count comes from
        // TITLES.length, so SCREENS needs at least as many entries.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position equals the array index, because the adapter holds the titles in TITLES
        // order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
