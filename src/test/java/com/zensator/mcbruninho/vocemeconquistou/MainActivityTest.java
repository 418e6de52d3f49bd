/*
 * Opens the launcher and checks that its list has one row for each entry of MainActivity.SCREENS,
 * each row showing the TITLES string at the same position.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherListsEachScreenByTitle() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();

        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), list.getItemAtPosition(i));
        }
    }
}
