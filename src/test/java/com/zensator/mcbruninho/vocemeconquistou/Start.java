/*
 * Creates the main activity under Robolectric and can switch to another screen. If a screen name
 * is given, it clicks every launcher row equal to that name and builds the activity named by the
 * recorded start intent. It then prints the shown activity's title and, depth first, the text of
 * each visible, non-empty TextView in its window.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts the app from its launcher under Robolectric and prints what
 * the screen shows; with -Dscreen="title" it opens that screen from the launcher and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity shown = Robolectric.setupActivity(MainActivity.class);
        // An empty default means the launcher itself is printed.
        String screen = System.getProperty("screen", "");

        if (!screen.isEmpty()) {
            ListView list = ((MainActivity) shown).getListView();
            for (int i = 0; i < list.getCount(); i++) {
                // The row item is compared with the string through equals, so a match requires
                // list items that are strings equal to the given name.
                if (screen.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            // Robolectric only records the start intent that a click produces; the named activity
            // is created here from that same intent, so it receives the intent's extras.
            Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        host.run();
        System.out.println("== " + shown.getTitle());
        print(shown.getWindow().getDecorView());
    }

    /**
     * Visits children in index order, so the output follows the layout's child order.
     */
    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so children of a hidden
        // group are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView, such as buttons, are printed too; text that is empty is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
