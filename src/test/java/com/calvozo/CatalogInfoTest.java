/*
 * Drives CatalogInfo for catalog 102 under Robolectric against the stub shop server: its details
 * and image grid, checking images, saving them into Pictures, sharing them to WhatsApp and sharing
 * its description. openCatalog resets the storage root, FileProvider's cached roots and Glide, so
 * files and images from one test don't reach the next. Loads and saves finish on other threads, so
 * tests wait through Screens.waitFor, which runs the main looper until a condition holds.
 * Robolectric's application starts with no granted permissions and no other apps, so tests that
 * need them call grantStorage and installWhatsApp.
 */
package com.calvozo;

import static com.calvozo.Screens.row;
import static com.calvozo.Screens.text;
import static com.calvozo.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CatalogInfoTest {
    /**
     * The file names that the stub gives catalog 102's three images, which the download test
     * expects under happy_fashion/Catalog_102.
     */
    static final String[] IMAGES = {"mayuri-silk-1.jpg", "mayuri-silk-2.jpg", "mayuri-silk-3.jpg"};
    CatalogInfo info;
    RecyclerView list;

    @Before
    public void openCatalog() throws Exception {
        // As on a device, Pictures lies in external storage, which the FileProvider's paths name.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // FileProvider keeps the roots it found, by authority, for as long as its class lives, and
        // each test has its own external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Nor does an earlier test's Glide, with the images it holds, lend this one its images.
        Glide.tearDown();
        // Screens.open returns only once the image grid has rows, so every test starts with the
        // three images listed.
        info = Screens.open(CatalogInfo.class, "102");
        // CatalogInfo uses the same view id for its image grid as Category does for its catalogs,
        // which is what Screens.open waits on.
        list = info.findViewById(R.id.categoryList);
    }

    @Test
    public void showsTheCatalogAndItsImages() throws Exception {
        assertEquals("Mayuri Silk", info.getSupportActionBar().getTitle());
        assertEquals("Mayuri Silk", shown(R.id.title));
        assertEquals("Rs. 450", shown(R.id.price));
        assertEquals("Stock :8", shown(R.id.stock));
        assertEquals("Fabric :Silk", shown(R.id.fabric));
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, list.getAdapter().getItemCount());
        // An image row shows its own title and price, not the catalog's name.
        assertEquals("Mayuri 2 Rs. 450", text(row(list, 1)));
        // The box shows because image rows carry inCatalog 1.
        assertEquals(View.VISIBLE, checkBox(2).getVisibility());
        // The large image arrives through an asynchronous load, so it is awaited rather than
        // asserted at once.
        waitFor(() -> ((ImageView) info.findViewById(R.id.img)).getDrawable() != null);
    }

    @Test
    public void selectAllChecksAndClearsEveryImageAndOneBoxMarksOne() {
        CheckBox selectAll = info.findViewById(R.id.selectAllImg);
        selectAll.performClick();
        // checked() reads through fresh binds, so these arrays are the models' flags, not the
        // leftover state of some view.
        assertArrayEquals(new boolean[]{true, true, true}, checked());
        selectAll.performClick();
        assertArrayEquals(new boolean[]{false, false, false}, checked());
        checkBox(1).performClick();
        assertArrayEquals(new boolean[]{false, true, false}, checked());
    }

    @Test
    public void downloadAsksForStorageThenSavesEveryImage() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "happy_fashion/Catalog_102");
        // Without the permission, the first click only asks for it, and nothing is written.
        info.findViewById(R.id.download_btn).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(info).getLastRequestedPermission().requestedPermissions);
        assertFalse(folder.exists());

        // The permission request is never answered here; the test grants it and clicks again
        // instead.
        grantStorage();
        info.findViewById(R.id.download_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        for (String image : IMAGES) {
            byte[] jpeg = Files.readAllBytes(new File(folder, image).toPath());
            // Both bytes are the start marker that every JPEG file opens with, so each file holds
            // the served image, not the stub's plain-text error.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadAndShareStopWithAMessageWhenNothingCanBeSaved() throws Exception {
        grantStorage();
        installWhatsApp();
        // A catalog with no images has nothing to download, and no dialog to wait on.
        CatalogInfo empty = Robolectric.buildActivity(CatalogInfo.class, new Intent().putExtra("id", "129")).setup().get();
        waitFor(() -> "Pari Silk".contentEquals(((TextView) empty.findViewById(R.id.title)).getText()));
        empty.findViewById(R.id.download_btn).performClick();
        // No dialog has been shown in this test at all, so the download never started.
        assertNull(ShadowDialog.getLatestDialog());
        // A file where the app's folder should be, so that the catalog's folder can't be made.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "happy_fashion");
        // createNewFile needs the Pictures folder to exist, or it throws instead of making the
        // file.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        info.findViewById(R.id.download_btn).performClick();
        waitFor(() -> "Download Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Sharing saves into the same blocked folder, so it fails too and starts nothing.
        checkBox(0).performClick();
        info.findViewById(R.id.share_bt).performClick();
        waitFor(() -> "Share Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheCheckedImagesToWhatsApp() throws Exception {
        grantStorage();
        installWhatsApp();
        // Rows 0 and 2 are the first and third images.
        checkBox(0).performClick();
        checkBox(2).performClick();
        info.findViewById(R.id.share_bt).performClick();
        waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        Intent sent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Mayuri Silk", sent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Compared as sets because the URIs may come in the order the images arrive; the size
        // check below still catches a URI sent twice.
        assertEquals(new HashSet<>(Arrays.asList(
                Uri.parse("content://com.calvozo.fileprovider/happy_fashion/Catalog_102/mayuri-silk-1.jpg"),
                Uri.parse("content://com.calvozo.fileprovider/happy_fashion/Catalog_102/mayuri-silk-3.jpg"))),
                new HashSet<>(uris));
        assertEquals(2, uris.size());
    }

    @Test
    public void shareAndDownloadWaitForEveryImageWhateverArrivesFirst() throws Exception {
        grantStorage();
        installWhatsApp();
        // The first share loads only the third image, which leaves it in Glide's memory for the
        // second share.
        checkBox(2).performClick();
        info.findViewById(R.id.share_bt).performClick();
        waitFor(() -> shadowOf(info).getNextStartedActivity() != null);
        // Glide now holds the third image and hands it back at once, before the others.
        checkBox(0).performClick();
        info.findViewById(R.id.share_bt).performClick();
        waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        // Two URIs means the share waited for the first image too instead of sending when the
        // cached one came back.
        assertEquals(2, shadowOf(info).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        info.findViewById(R.id.download_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No toast yet: the cached image alone did not end the download.
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSaysWhatIsMissing() throws Exception {
        grantStorage();
        info.findViewById(R.id.share_bt).performClick();
        // With nothing checked, the message appears at once, with no wait.
        assertEquals("Select Image to share", ShadowToast.getTextOfLatestToast());
        checkBox(1).performClick();
        // Starting an activity that nothing installed handles fails, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        info.findViewById(R.id.share_bt).performClick();
        // The share itself fails to start, since WhatsApp was never installed in this test.
        waitFor(() -> "Kindly install whatsapp first".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareDetailsSendsTheDescription() {
        grantStorage();
        info.findViewById(R.id.share_details).performClick();
        // The chooser is started at once, without any asynchronous wait.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals("Mayuri: silk sarees, 3 designs, Rs. 450 each.", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatsAppInquiryOpensTheShopsChat() throws Exception {
        info.findViewById(R.id.whatsAppInq).performClick();
        // checkActivities is off here, so this toast shows that CatalogInfo checks for the app
        // itself rather than failing when it starts the chat.
        assertEquals("Whatsapp not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivity());

        installWhatsApp();
        info.findViewById(R.id.whatsAppInq).performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("919800000001@s.whatsapp.net", chat.getStringExtra("jid"));
        // The message ends with the catalog's name.
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).endsWith("Mayuri Silk"));
    }

    @Test
    public void upCloses() {
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** WhatsApp as a device has it: it takes text, and images to share. */
    void installWhatsApp() throws Exception {
        // Registering the activity alone is not enough for an implicit intent to resolve; each
        // intent filter has to be added as well.
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        shadowOf(info.getPackageManager()).addActivityIfNotPresent(whatsApp);
        for (String[] share : new String[][]{{Intent.ACTION_SEND, "text/plain"}, {Intent.ACTION_SEND_MULTIPLE, "image/jpeg"}}) {
            IntentFilter filter = new IntentFilter(share[0]);
            // Implicit intents passed to startActivity match only filters with the default
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(share[1]);
            shadowOf(info.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        }
    }

    /**
     * Reads the text of a view in the catalog's detail area.
     */
    String shown(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    CheckBox checkBox(int position) {
        // A freshly bound row: clicking its box toggles it and fires ProductAdapter's listener,
        // which writes the model, even though the view isn't on screen.
        return row(list, position).findViewById(R.id.checkBox);
    }

    boolean[] checked() {
        // One entry per adapter row, in row order.
        boolean[] checked = new boolean[list.getAdapter().getItemCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = checkBox(i).isChecked();
        }
        return checked;
    }
}
