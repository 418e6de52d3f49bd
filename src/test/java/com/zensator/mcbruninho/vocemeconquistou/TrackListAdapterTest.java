/*
 * Builds a two-track playlist with one asset and one remote track, shows it through
 * TrackListAdapter in a RecyclerView sized 480 by 800, and checks the second row. The checks cover
 * its text, bold styling for the current track, the position reported on a tap, and the
 * context-menu groups for each row.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Asserts that every menu item's id equals the row position, and returns the item group ids in
     * menu order.
     */
    private static List<Integer> groups(ContextMenu menu, int position) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void bindsRowsReportsATapAndAddsTheCacheEntriesForARemoteTrackOnly() {
        // The arrays are read in parallel as file names, titles, descriptions and types; index 0
        // is an asset and index 1 is a track at the test server.
        Playlist playlist = new Playlist.PlaylistExpander("Audio352284/playlist_1", "Tracks").addTracks(
                new String[] {"track_1.wav", TestServer.REMOTE_TRACK}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"asset", "remote"}).build();
        // Making index 1 current is what the bold-typeface check on the second row depends on.
        playlist.setCurrentIndex(1);
        final List<Integer> taps = new ArrayList<>();

        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new TrackListAdapter(context, new TrackListAdapter.OnTrackSelectedListener() {
            @Override
            public void onTrackSelected(int position) {
                taps.add(position);
            }
        }, new TrackListAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                // The listener adds only group 6, with the row position as item id; any other
                // group in the menu comes from the adapter itself.
                menu.add(6, position, 0, "Track info");
            }
        }, playlist, R.layout.audio_list_row_audio352284));
        // RecyclerView creates child rows only during layout, so without an explicit measure and
        // layout, getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Child 1 is the second playlist entry, the remote track, as laid out from the top.
        View row = list.getChildAt(1);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        assertEquals("Two", title.getText().toString());
        assertEquals("Second", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());

        row.performClick();
        assertEquals(Arrays.asList(1), taps);

        ContextMenu menu = new ContextMenuBuilder(context);
        list.getChildAt(0).createContextMenu(menu);
        assertEquals(Arrays.asList(6), groups(menu, 0));
        menu = new ContextMenuBuilder(context);
        row.createContextMenu(menu);
        // The remote row's menu carries groups 11 to 19 after the listener's group 6, while the
        // asset row above shows only group 6.
        assertEquals(Arrays.asList(6, 11, 12, 13, 14, 15, 16, 17, 18, 19), groups(menu, 1));
    }
}
