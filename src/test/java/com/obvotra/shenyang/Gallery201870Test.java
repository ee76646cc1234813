/*
 * Robolectric tests that start the launcher activity through StartApp and check the gallery
 * screen: toolbar title and actions, pager size, the photo Glide draws, sharing from toolbar and
 * context menu, a failed copy, caption toggling across paging and recreation, and Up. Photo checks
 * compare pixel (0,0) of the drawn bitmap with the decoded asset. Share checks follow the chooser
 * to its inner SEND intent and read the content URI back through the content resolver, comparing
 * bytes, type, name and size with the asset. Glide's static state is torn down after each test.
 */
package com.obvotra.shenyang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Gallery201870Test {

    /**
     * Kept so a test can recreate the same activity through its controller.
     */
    private ActivityController<Gallery201870> controller;

    @After
    public void tearDownGlide() throws Exception {
        // Glide's tearDown is reached by reflection and invoked with a null receiver as a static
        // method, clearing the shared Glide instance so the next test does not reuse one bound to
        // an earlier application.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @SuppressWarnings("unchecked")
    private Gallery201870 start() throws ClassNotFoundException {
        // The cast is unchecked; if the launcher were another activity, the ClassCastException
        // would surface only when controller.get() is returned as Gallery201870.
        controller = (ActivityController<Gallery201870>) StartApp.launch();
        return controller.get();
    }

    /** The colour of the first pixel of the page's photo, once Glide has drawn it. */
    private static int drawnColour(Gallery201870 activity, int position) throws InterruptedException {
        // Assumes Glide drew within waitForPhoto's limit and produced a GlideBitmapDrawable; a
        // null drawable makes this call fail rather than return a colour.
        return ((GlideBitmapDrawable) StartApp.waitForPhoto(activity, position).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static String assetPath(Gallery201870 activity, int position) {
        // The array entry is joined to the gallery's asset folder, so position must be a valid
        // index into the photo files array.
        return "Gallery201870/gallery_970793_504518_201870/"
                + activity.getResources().getStringArray(R.array.Gallery201870_photo_files)[position];
    }

    private static int assetColour(Gallery201870 activity, int position) throws IOException {
        return BitmapFactory.decodeStream(activity.getAssets().open(assetPath(activity, position))).getPixel(0, 0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns 0 or -1, then closes the stream, so callers must not reuse it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Checks that the started activity is a share chooser for exactly the bytes of the page's photo. */
    private static void assertSharesPhoto(Gallery201870 activity, int position) throws IOException {
        // getNextStartedActivity removes the intent it returns, so each share can be checked once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The read grant lets the receiving app open the content URI without its own access to the
        // files.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.obvotra.shenyang.provider", uri.getAuthority());
        byte[] expected = readAll(activity.getAssets().open(assetPath(activity, position)));
        // Reading through the content resolver goes to the provider registered for the authority,
        // so this proves the served bytes equal the asset's.
        assertArrayEquals(expected, readAll(activity.getContentResolver().openInputStream(uri)));
        assertTrue(activity.getContentResolver().getType(uri).startsWith("image/"));
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(uri.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // The reported size must equal the asset's byte count, so a partial copy fails here.
        assertEquals(expected.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        cursor.close();
    }

    @Test
    public void startShowsToolbarPagesFirstPhotoAndHiddenAdSlot() throws Exception {
        Gallery201870 activity = start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Gallery201870_activity_title), toolbar.getTitle().toString());
        // One pager page per entry in the photo files array.
        assertEquals(activity.getResources().getStringArray(R.array.Gallery201870_photo_files).length,
                activity.pager.getAdapter().getCount());
        assertEquals(assetColour(activity, 0), drawnColour(activity, 0));
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.captions));
        assertNull(menu.findItem(R.id.set_as_wallpaper));
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void pagingShowsNextPhoto() throws Exception {
        Gallery201870 activity = start();
        activity.pager.setCurrentItem(1, false);
        // Idling the main looper runs the posted work, so the new page's fragment and view exist
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(assetColour(activity, 1), drawnColour(activity, 1));
    }

    @Test
    public void toolbarShareSendsCurrentPhoto() throws Exception {
        Gallery201870 activity = start();
        activity.pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share, 0));
        assertSharesPhoto(activity, 1);
    }

    @Test
    public void longPressShareSendsCurrentPhoto() throws Exception {
        Gallery201870 activity = start();
        // Long-pressing the photo opens the context menu that PhotoViewerFragment registered; the
        // test expects it as the latest AlertDialog with one share item.
        assertTrue(StartApp.page(activity, 0).findViewById(R.id.photo).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals(1, items.getCount());
        assertEquals(activity.getString(R.string.photo_context_menu_share), items.getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        assertSharesPhoto(activity, 0);
    }

    @Test
    public void failedCopyStartsNothingAndKeepsScreen() throws Exception {
        Gallery201870 activity = start();
        // A plain file where the files dir should be makes the photo copy fail.
        File filesDir = activity.getFilesDir();
        // The directory's files are removed first because File.delete fails on a non-empty
        // directory.
        for (File file : filesDir.listFiles()) {
            file.delete();
        }
        // Both steps must succeed, leaving a plain file at the files dir path.
        assertTrue(filesDir.delete() && filesDir.createNewFile());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share, 0));
        // With the copy failing, no chooser is started and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!activity.isFinishing());
    }

    /**
     * Returns false as soon as the panel is hidden; only a visible panel also has its title and
     * caption checked against the arrays for the position.
     */
    private static boolean captionShown(Gallery201870 activity, int position) {
        View view = StartApp.page(activity, position);
        if (view.findViewById(R.id.caption_panel).getVisibility() != View.VISIBLE) {
            return false;
        }
        String[] titles = activity.getResources().getStringArray(R.array.Gallery201870_photo_titles);
        String[] captions = activity.getResources().getStringArray(R.array.Gallery201870_photo_captions);
        assertEquals(titles[position], ((TextView) view.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(captions[position], ((TextView) view.findViewById(R.id.photo_caption)).getText().toString());
        return true;
    }

    @Test
    public void captionsToggleFollowPagingAndSurviveRecreate() throws Exception {
        Gallery201870 activity = start();
        // Captions start hidden on both the current page and the neighbouring page the pager
        // already built.
        assertTrue(!captionShown(activity, 0) && !captionShown(activity, 1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.captions));
        // A toggle changes live pages together, not only the current one.
        assertTrue(captionShown(activity, 0) && captionShown(activity, 1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.captions));
        assertTrue(!captionShown(activity, 0) && !captionShown(activity, 1));
        // The third click leaves captions on; paging to 2 then shows that a page built afterwards
        // picks up the current setting.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.captions));
        activity.pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(captionShown(activity, 2));

        // After recreation pages 1 and 2 still show captions, so the setting outlives the activity
        // instance.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(captionShown(activity, 2) && captionShown(activity, 1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.captions));
        // Turned off before recreation, captions stay off afterwards.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!captionShown(activity, 2) && !captionShown(activity, 1));
    }

    @Test
    public void upFinishesScreenWithoutParent() throws Exception {
        Gallery201870 activity = start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // A navigation icon means Up is shown in the toolbar.
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        // The screen finishes without starting a parent activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
