/*
 * Runs one Robolectric test from the command line: main stores the category id as a system
 * property, because JUnitCore passes no arguments to the test, and the test reads it back and
 * prints the screen.
 */
package com.calvozo;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stub shop server, then Category under Robolectric with the category id given, as
 * the home screen opens it; prints its title and the rows of its first page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // args[0] is required; with no argument, main throws before any test runs.
        System.setProperty("category", args[0]);
        // The exit status is 0 only when the test passed.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        Category category = Screens.open(Category.class, System.getProperty("category"));
        RecyclerView list = category.findViewById(R.id.categoryList);
        System.out.println(category.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            System.out.println(Screens.text(Screens.row(list, i)));
        }
    }
}
