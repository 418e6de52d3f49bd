/*
 * Shows the audio screens' titles as a list and starts the screen for the tapped row. SCREENS and
 * TITLES are parallel arrays: row i shows the string TITLES[i] and opens the activity SCREENS[i].
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {
    /**
     * Must stay in the same order and length as TITLES, since a row's position indexes both; a new
     * screen goes into both arrays at the same index.
     */
    static final Class<?>[] SCREENS = {
            Audio352284.class,
            Audio352285.class,
            Audio352352.class,
            Audio352353.class,
            Audio352355.class,
            Audio352357.class,
            Audio352360.class,
            Audio352361.class,
            Audio620398.class,
    };

    static final int[] TITLES = {
            R.string.Audio352284_activity_title,
            R.string.Audio352285_activity_title,
            R.string.Audio352352_activity_title,
            R.string.Audio352353_activity_title,
            R.string.Audio352355_activity_title,
            R.string.Audio352357_activity_title,
            R.string.Audio352360_activity_title,
            R.string.Audio352361_activity_title,
            R.string.Audio620398_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Titles are resolved in TITLES order, so an adapter position is also an index into
        // SCREENS.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The row position indexes SCREENS directly, which relies on SCREENS holding at least as
        // many entries as TITLES.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
