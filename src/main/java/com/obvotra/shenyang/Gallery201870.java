/*
 * Shows the bundled photos of one gallery as a swipeable pager, where each page is a
 * PhotoViewerFragment built from three parallel string arrays: files, titles and captions. The
 * user can toggle captions, share the current photo or set it as wallpaper. The adapter keeps weak
 * references to its fragments by position, so caption changes reach pages that already exist.
 * Sharing copies the asset into internal storage and hands it out through a provider Uri.
 * Wallpaper requests pass a storage permission check first, and a receiver registered in onCreate
 * and unregistered in onDestroy shows a toast only for wallpaper changes this activity started.
 */
package com.obvotra.shenyang;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the page listener itself so that scrolling and selection keep each visible fragment's
 * caption state in step with captionsVisible.
 */
public class Gallery201870 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;

    /**
     * Holds 2 while a wallpaper request is in flight, matching case 2 in
     * onRequestPermissionsResult; the direct request path passes the literal 2 as well.
     */
    private int permissionRequestCode;

    int selectedIndex = -1;

    /**
     * When true, onCreate jumps to the page given by the "index_position" extra; it stays false
     * here, so the pager opens on its first page.
     */
    private boolean useIndexExtra = false;

    /**
     * Gates every wallpaper entry point: the context menu item, the options menu item, and the
     * body of setWallpaper itself.
     */
    private boolean wallpaperEnabled = false;

    /**
     * Gates the share context item, the share toolbar action, and both share builders, which
     * return null when it is false.
     */
    private boolean shareEnabled = true;

    /**
     * Gives the caption state on a fresh start and also decides whether the captions toggle stays
     * in the options menu.
     */
    private boolean captionsDefault = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    /**
     * Toasts success only when this activity set wallpaperPending, then clears it so wallpaper
     * changes made later by other apps stay silent.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Pages are created lazily from resource arrays; state-based paging lets off-screen fragments
     * be destroyed and rebuilt from saved state.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; the references are weak so this map never keeps a destroyed
         * fragment alive, and its entries may point to nothing.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the reference but keeps the map entry, so the caption loop in
            // onOptionsItemSelected gets null and skips that position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragments.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the array on every call, so the page count always equals the number of
            // photo file entries.
            return getResources().getStringArray(R.array.Gallery201870_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index) {
            // The title and caption arrays are indexed with the same position as the files array,
            // so each must be at least as long. If resources are unavailable this returns null.
            Resources res = getResources();
            Fragment fragment = null;
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery201870_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery201870_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery201870_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String imagePath = "Gallery201870/gallery_970793_504518_201870/" + photoFiles[index];
                    String title = photoTitles[index];
                    String caption = photoCaptions[index];
                    // The current captionsVisible is baked in at creation, so pages built after a
                    // toggle already show the new state.
                    fragment = PhotoViewerFragment.newInstance(imagePath, title, caption, captionsVisible, appHelper);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns an existing fragment for this position when one is attached,
            // and otherwise builds one through getItem. The cast assumes every page is a
            // PhotoViewerFragment.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) item;
                WeakReference<Fragment> fragmentRef = fragments.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                // Replaces any older reference, so the map always holds the latest instance for
                // each position.
                fragments.put(position, new WeakReference<>(frag));
            }
            return item;
        }
    }

    /**
     * Set to true just before a stream is handed to WallpaperManager; set back to false on
     * failure, or by the receiver after it shows its toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Fields initialise in textual order, and captionsDefault is declared above, so this starts
     * false; onCreate then overwrites it.
     */
    private boolean captionsVisible = captionsDefault;

    /**
     * Created in onCreate before the adapter is attached, so every fragment built in getItem
     * receives a non-null helper.
     */
    private AppHelper appHelper = null;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private static final String CAPTION_STATE_KEY = "CaptionState";

    private Uri copyImageToPictures(int pos, boolean wallpaper) {
        String filename = getPhotoPath(pos);
        File newFile = null;
        if (filename != "") {
            Uri baseUri = Uri.parse(filename);
            if (baseUri == null) {
                return null;
            }
            String base = baseUri.getLastPathSegment();
            String extension = base.substring(base.lastIndexOf("."));
            if (wallpaper) {
                if (base == null || "".equals(base)) {
                    base = "wallpaper";
                    extension = ".jpg";
                } else {
                    extension = base.substring(base.lastIndexOf("."));
                    base = "wallpaper";
                }
            } else if (base == null || "".equals(base)) {
                base = "image";
                extension = ".jpg";
            }
            File newDir;
            // The public Pictures directory API exists only from API level 8; older devices build
            // the same path from the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                newDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Shenyang Bus Map Offline");
            } else {
                newDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Shenyang Bus Map Offline");
            }
            // Creates the folder, including any missing parents, the first time a photo is saved.
            if (!newDir.exists()) {
                newDir.mkdirs();
            }
            String uri = newDir.getAbsolutePath();
            if (uri != null) {
                uri = uniqueFileUri(uri, base, extension);
            }
            Uri newUri = null;
            if (uri != null) {
                newUri = Uri.parse(uri);
                if (newUri != null) {
                    newFile = new File(newUri.getPath());
                }
            }
            if (newFile != null) {
                try {
                    // AssetManager.openFd works only on assets stored uncompressed in the package;
                    // an IOException here is only logged, and the scan broadcast is skipped.
                    copyAssetToFile(getResources().getAssets().openFd(filename), newFile);
                    // The scan adds the copy to MediaStore, which lets the _data query in
                    // setWallpaper find it and makes the image visible to gallery apps.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(newUri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return newUri;
        }
        return null;
    }

    // Appends an increasing number to the base name until no file with that name exists.
    private static String uniqueFileUri(String dir, String base, String extension) {
        // For example, with base "wallpaper" and extension ".jpg" this tries wallpaper.jpg, then
        // wallpaper1.jpg, then wallpaper2.jpg, and so on.
        int i = 0;
        String filename = base + extension;
        File newFile = new File(dir, filename);
        while (newFile.exists()) {
            i++;
            filename = base + i + extension;
            newFile = new File(dir, filename);
        }
        return "file://" + dir + File.separator + filename;
    }

    /**
     * Sets the current page as wallpaper right away if storage write permission is held. Otherwise
     * it shows a rationale dialog or requests the permission directly, and the result comes back
     * through onRequestPermissionsResult case 2.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both dialog buttons share the same handler, and it requests only for
            // BUTTON_POSITIVE, so Cancel just closes the dialog.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Gallery201870.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                return;
                            default:
                                return;
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Gallery201870.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                return;
                            default:
                                return;
                        }
                    }
                }).create().show();
                return;
            }
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            setWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Out-of-range positions are ignored. Because instantiateItem returns the attached fragment
     * for an existing page, this updates the live page, and it also refreshes the weak map entry.
     */
    private void updatePhotoFragment(int pos, boolean captionsVisible, boolean animate) {
        if (pos >= 0 && pos < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, pos);
            if (frag != null) {
                frag.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, both the page leaving and the page coming in (position + 1) get the
        // current state without animation. On the last page, position + 1 equals the count and is
        // dropped by the range check.
        updatePhotoFragment(position, captionsVisible, false);
        updatePhotoFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        updatePhotoFragment(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery201870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and leaves any other style
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the theme is material.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group ids added in onCreateContextMenu: 1 is wallpaper and 3 is share.
     * Group 2 is consumed with no action, and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = pager.getCurrentItem();
        if (pos != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent shareChooser = createShareChooser(pos);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery201870_activity_title);
        if (savedInstanceState != null) {
            // A restored bundle without the key defaults to showing captions, unlike a fresh
            // start, which uses captionsDefault.
            captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
        } else {
            captionsVisible = captionsDefault;
        }
        // Must come before the adapter is set, because getItem passes appHelper to every fragment.
        appHelper = AppHelper.create(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // The margin is 16dp; for example, 32px at a density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIndexExtra) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // The false argument jumps straight to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }
        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // The group ids 1 and 3 added here are the values onContextItemSelected switches on.
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // With captionsDefault false, the captions toggle is removed, so the caption state
            // stays as it was initialised or restored.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // SHOW_AS_ACTION_ALWAYS keeps share as a toolbar icon.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page animates its change, and every other fragment still reachable
                // through the weak map is updated without animation. Pages created later pick up
                // the new value in getItem.
                captionsVisible = !captionsVisible;
                int pos = pager.getCurrentItem();
                updatePhotoFragment(pos, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment frag = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(i);
                    if (fragmentRef != null) {
                        frag = (PhotoViewerFragment) fragmentRef.get();
                    }
                    // Skips the current page, which is already updated, and skips positions whose
                    // fragment was collected or cleared by destroyItem.
                    if (!(i == pos || frag == null)) {
                        frag.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                // Any failure while building the share intent yields null, and then nothing is
                // launched.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // A denial does nothing, with no message to the user.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pager.getCurrentItem());
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the flag again, with the same default of true as onCreate, before the superclass
        // restores view state.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the caption flag so onCreate and onRestoreInstanceState can bring it back after
        // the activity is recreated.
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean(CAPTION_STATE_KEY, captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Errors are logged and rethrown to the
     * caller, and both streams are closed in finally, the source first, with any close error
     * rethrown as well.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File target) throws IOException {
        InputStream sourceStream = null;
        OutputStream targetStream = null;
        try {
            int read;
            byte[] buffer = new byte[8192];
            sourceStream = new BufferedInputStream(source.createInputStream());
            targetStream = new BufferedOutputStream(new FileOutputStream(target));
            while (true) {
                read = sourceStream.read(buffer);
                if (read == -1) {
                    break;
                }
                targetStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (sourceStream != null) {
                    sourceStream.close();
                }
                if (targetStream != null) {
                    targetStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset into the app's internal files directory under a fresh name made of the
     * current milliseconds plus the original extension, such as 123456789.jpg. It then wraps that
     * file in a provider Uri for ACTION_SEND. Every share writes a new file, and any exception
     * during the copy or the Uri lookup returns null.
     */
    private Intent createShareIntent(int pos) {
        if (!shareEnabled) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        String filename = getPhotoPath(pos);
        if (filename == "") {
            return null;
        }
        String destinationFilename = System.currentTimeMillis() + filename.substring(filename.lastIndexOf("."));
        try {
            byte[] buffer = new byte[1024];
            File cacheFile = new File(getFilesDir(), destinationFilename);
            // Reads in 1 KB chunks; a read of 0 or -1 ends the loop, and try-with-resources closes
            // both streams.
            try (InputStream in = getAssets().open(filename);
                    FileOutputStream out = new FileOutputStream(cacheFile)) {
                while (true) {
                    int size = in.read(buffer, 0, 1024);
                    if (size <= 0) {
                        break;
                    }
                    out.write(buffer, 0, size);
                }
            }
            // The provider authority is the package name with ".provider" appended.
            Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", cacheFile);
            // The read grant lets the receiving app read the provider Uri.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            return shareIntent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null result from createShareIntent is passed on, and both callers then skip startActivity.
     */
    private Intent createShareChooser(int pos) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(pos);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Builds the asset-relative path under the gallery folder. It returns "" for a position
     * outside the array, such as -1 or the array length, and for an empty entry; callers test for
     * "".
     */
    private String getPhotoPath(int pos) {
        String[] arr = getResources().getStringArray(R.array.Gallery201870_photo_files);
        if (pos < 0 || pos >= arr.length || arr[pos] == "") {
            return "";
        }
        return "Gallery201870/gallery_970793_504518_201870/" + arr[pos];
    }

    /**
     * Below API 9 on devices other than a Nook, this streams the asset straight to
     * WallpaperManager. On newer devices it copies the photo to Pictures, finds or creates its
     * MediaStore row, and offers a "set as" chooser with the content Uri. If no app can handle
     * that, it falls back to a device wallpaper action or to a direct WallpaperManager stream.
     */
    private void setWallpaper(int pos) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !DeviceUtils.isNook()) {
                String imagePath = getPhotoPath(pos);
                if (imagePath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast this triggers
                        // produces the success toast.
                        wallpaperPending = true;
                        InputStream wallpaperAsset = getResources().getAssets().open(imagePath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(wallpaperAsset);
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            } else if (wallpaperEnabled) {
                String imagePath = getPhotoPath(pos);
                if (imagePath != "") {
                    // wallpaperEnabled is true in this branch, so the copy is named "wallpaper"
                    // plus a number if needed, keeping the asset's extension.
                    Uri newFileUri = copyImageToPictures(pos, wallpaperEnabled);
                    File newFile = new File(newFileUri.getPath());
                    Uri pictureUri;
                    String filePath = newFile.getAbsolutePath();
                    // Looks up the copied file by its path in the _data column, to reuse a row the
                    // media scanner may already have added.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        // A row is inserted only when the copy exists on disk; a missing copy
                        // leaves pictureUri null, and nothing is launched.
                        if (newFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put("_data", filePath);
                            pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            pictureUri = null;
                        }
                    } else {
                        // The content Uri is the images collection plus the row id; for example,
                        // id 42 gives the collection Uri ending in /42.
                        pictureUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    }
                    if (pictureUri != null) {
                        Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        setAsIntent.setDataAndType(pictureUri, "image/*");
                        setAsIntent.putExtra("mimeType", "image/*");
                        // Grants both read and write Uri permission to the chosen app.
                        setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooseIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                        // The new-task flag lets the chooser start from the application context as
                        // well as from this activity.
                        chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooseIntent);
                            return;
                        } catch (ActivityNotFoundException noSetAsHandler) {
                            // Devices without a "set as" handler get their own wallpaper action.
                            if (DeviceUtils.isNook() || DeviceUtils.needsSetWallpaperAction()) {
                                Intent intent = new Intent();
                                if (DeviceUtils.isNook()) {
                                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                                } else if (DeviceUtils.needsSetWallpaperAction()) {
                                    intent.setAction(Intent.ACTION_SET_WALLPAPER);
                                }
                                try {
                                    startActivity(intent);
                                    return;
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // Last fallback, reached when neither the chooser nor a
                            // device-specific action applies; it repeats the direct
                            // WallpaperManager stream used on older devices.
                            try {
                                if (imagePath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream wallpaperAsset = getResources().getAssets().open(imagePath);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        manager.setStream(wallpaperAsset);
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
