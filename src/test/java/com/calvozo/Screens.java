/*
 * Holds the helpers the tests and Start share: opening a screen once the stub server is up,
 * waiting on asynchronous loads, and reading rows as their adapter binds them.
 */
package com.calvozo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.ShopServer;

/** What the tests and the start share: the stub shop server, and reading a screen as it loads. */
final class Screens {

    /**
     * Starts the stub shop server once for this JVM and points the setting calvozo.server at it,
     * then opens the screen with the extra "id", as the app does, until its list has rows.
     */
    static <T extends Activity> T open(Class<T> screen, String id) throws Exception {
        // A system property lasts for the whole JVM, so only the first call starts a server; port
        // 0 lets the system pick a free port. Urls reads the property when it first loads, so this
        // has to run before any screen reaches Urls.
        if (System.getProperty("calvozo.server") == null) {
            System.setProperty("calvozo.server", "http://localhost:" + new ShopServer(0).port() + "/");
        }
        T opened = Robolectric.buildActivity(screen, new Intent().putExtra("id", id)).setup().get();
        RecyclerView list = opened.findViewById(R.id.categoryList);
        // Loads arrive on the main looper, so the list is empty right after setup.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return opened;
    }

    /** Runs the main looper, where the HTTP and image callbacks land, until done or 20 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("the screen didn't get there in 20 s");
            }
            // idleFor runs tasks posted to the main looper over 10 ms of looper time; the sleep
            // gives the server and loading threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The row at position, as the list's own adapter binds it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder rather than a laid-out child, so rows that are off screen, such as row 19,
        // can still be read; view type 0 is passed for every row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The name and price that a row shows. */
    static String text(View row) {
        return ((TextView) row.findViewById(R.id.productName)).getText() + " "
                + ((TextView) row.findViewById(R.id.productPrice)).getText();
    }
}
