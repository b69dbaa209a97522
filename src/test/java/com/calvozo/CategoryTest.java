/*
 * Drives Category under Robolectric against the stub shop server: the first page of catalogs in
 * two columns, loading further pages on scroll and retrying a failed one, filtering by fabric
 * through FilterCatalog, and opening a catalog. Robolectric doesn't launch started activities, so
 * the filter round trip is replayed by hand: the recorded intent builds FilterCatalog, and its
 * result goes back through receiveResult. The page counts 20 and 23 are what category 1 in the
 * stub data gives with pages of 20.
 */
package com.calvozo;

import static com.calvozo.Screens.row;
import static com.calvozo.Screens.text;
import static com.calvozo.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvozo.request.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    Category category;
    RecyclerView list;

    @Before
    public void openCategory() throws Exception {
        // Category 1 yields 20 rows on page one and 3 more on page two.
        category = Screens.open(Category.class, "1");
        list = category.findViewById(R.id.categoryList);
    }

    @Test
    public void listsPageOneInTwoColumns() throws Exception {
        assertEquals("Category", category.getSupportActionBar().getTitle());
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Rangoli Cotton Rs. 400", text(row(list, 0)));
        assertEquals("Kalyani Chiffon Rs. 450", text(row(list, 19)));
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.productImage)).getDrawable() != null);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        // Reaching the last row of page one asks for page two: 20 + 3 gives 23.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("Bandhej Cotton Rs. 500", text(row(list, 20)));
        list.scrollToPosition(22);
        // Half a second of looper time after the last page, so that any further request would have
        // had time to add rows before the count is checked again.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(23, list.getAdapter().getItemCount());
    }

    @Test
    public void aPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        // Urls.category is a static field; it is restored in finally even when a wait fails.
        String served = Urls.category;
        try {
            // The server's error page (no catalog has the id 1), then no server at all.
            for (String failing : new String[]{Urls.catalog, "http://localhost:1/"}) {
                Urls.category = failing;
                // Clears the previous round's toast, so the wait sees this round's message and not
                // the last.
                ShadowToast.reset();
                list.scrollToPosition(19);
                waitFor(() -> "Could not load catalogs".equals(ShadowToast.getTextOfLatestToast()));
                // Scrolls back to the top and waits until it gets there, so the next scroll to row
                // 19 is a new movement to the end.
                list.scrollToPosition(0);
                waitFor(() -> ((StaggeredGridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPositions(null)[0] == 0);
            }
        } finally {
            Urls.category = served;
        }
        // The same page two still loads, so the failed request did not count as a loaded page.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("Bandhej Cotton Rs. 500", text(row(list, 20)));
    }

    @Test
    public void aCatalogWithoutImagesKeepsItsPlaceInTheGrid() throws Exception {
        // The second catalog of category 3 has no images, yet it is still listed with its name and
        // price.
        RecyclerView three = Screens.open(Category.class, "3").findViewById(R.id.categoryList);
        assertEquals(3, three.getAdapter().getItemCount());
        assertEquals("Pari Silk Rs. 500", text(row(three, 1)));
    }

    @Test
    public void appliedFabricsReloadTheGridFromPageOne() throws Exception {
        // Position 1 in the fabric list is "Silk"; the grid then holds the 6 silk catalogs, and
        // paging restarts at page 1.
        Activity filter = chooseFabrics(1);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("[\"Silk\"]", shadowOf(filter).getResultIntent().getStringExtra("filterIndex"));
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        for (int i = 0; i < 6; i++) {
            assertTrue(text(row(list, i)).contains("Silk"));
        }
        assertEquals(1, category.currentPage);
    }

    @Test
    public void noFabricOrCancelLeavesTheGrid() throws Exception {
        // Applying with nothing checked sends "[]" and leaves the 20 rows.
        chooseFabrics();
        assertEquals(20, list.getAdapter().getItemCount());
        ShadowActivity.IntentForResult started = clickFilter();
        Activity filter = Robolectric.buildActivity(FilterCatalog.class, started.intent).setup().get();
        // Back sets no result, so Category receives RESULT_CANCELED and keeps its grid and title.
        filter.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
        shadowOf(category).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Category", category.getSupportActionBar().getTitle());
        assertEquals("Rangoli Cotton Rs. 400", text(row(list, 0)));
    }

    @Test
    public void tappingACatalogOpensIt() {
        // The third row is catalog 103.
        row(list, 2).performClick();
        Intent opened = shadowOf(category).getNextStartedActivity();
        assertEquals(CatalogInfo.class.getName(), opened.getComponent().getClassName());
        assertEquals("103", opened.getStringExtra("id"));
    }

    @Test
    public void upAndBackClose() {
        shadowOf(category).clickMenuItem(android.R.id.home);
        assertTrue(category.isFinishing());
        // A separate screen, since the first one is already finishing.
        Category other = Robolectric.buildActivity(Category.class, new Intent().putExtra("id", "2")).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    ShadowActivity.IntentForResult clickFilter() {
        category.findViewById(R.id.filterIcon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(category).getNextStartedActivityForResult();
        assertNotNull(started);
        // Category starts the filter with request code 10; receiveResult routes the result back by
        // that recorded intent.
        assertEquals(10, started.requestCode);
        return started;
    }

    /** Checks the fabrics at these positions in FilterCatalog, applies them and hands the result to Category. */
    Activity chooseFabrics(int... positions) {
        // The filter screen is built from the intent that Category recorded, because Robolectric
        // only records started activities and does not launch them.
        ShadowActivity.IntentForResult started = clickFilter();
        FilterCatalog filter = Robolectric.buildActivity(FilterCatalog.class, started.intent).setup().get();
        ListView fabrics = filter.findViewById(R.id.fabricList);
        for (int position : positions) {
            shadowOf(fabrics).performItemClick(position);
        }
        filter.findViewById(R.id.applyFilter).performClick();
        assertTrue(filter.isFinishing());
        // Passes the filter's result to Category by hand.
        shadowOf(category).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        return filter;
    }
}
