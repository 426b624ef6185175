/*
 * Hosts the current Screen in one render view and holds the state the screens share: both image
 * slots, the mask painter, touch input and the density-based sizes set in onCreate. Images arrive
 * from share intents or picker results. resolveUri makes them readable, and loadImage either
 * decodes a file URI on a new thread or copies a content URI first. saveResult puts a decoded
 * bitmap into the slot that mode selects, steps the editor through resultMode and schedules
 * saveSessionThrottled. That save writes the paths, frame, fill settings and a mask PNG, which
 * loadSession and loadMaskBitmap read back on a later start. The static lock is held while images,
 * the frame buffer or the mask change, as the render thread draws them.
 */
package com.dranolio.backgroundreplacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.ads.Interstitials;
import app.background.assets.BitmapHolder;
import app.background.assets.MaskPainter;
import app.background.editor.BackgroundEditorView;
import app.background.editor.BackgroundLoader;
import app.background.editor.FilePathResolver;
import app.background.editor.ImageCopyTask;
import app.background.editor.ImageLoadTask;
import app.background.editor.ImageUtils;
import app.background.editor.LoadingScreen;
import app.background.editor.PathList;
import app.background.editor.TouchHandler;
import app.background.screen.Screen;
import app.background.util.PrefsKt;
import app.dialog.ReplaceDialog;

import com.dranolio.framework.impl.AndroidFastRenderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's one activity: it holds the images, the mask painter and the touch input, shows the
 * current screen in the render view and answers the screens' requests for pickers, permissions,
 * dialogs and the saved session.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /** Guards the mask and the images between the UI and render threads. */
    public static final Object lock = new Object();
    /**
     * Pixel sizes derived from the display density in onCreate; they are static, so they can be
     * read without an activity reference, and each new activity's onCreate writes them again.
     */
    public static int touchRadius;
    public static int buttonSize;
    public static float rectStrokeWidth;
    public static float pointStrokeWidth;
    public static int frameWidth;

    /**
     * Only asked for below Android 13; requestPermission treats it as held from then on.
     */
    static final String READ_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * The request codes share one space: 1 to 4 are menu actions replayed after a permission, 5 to
     * 8 are picker sources, 9 is the shared-image read permission and 100 is the save permission.
     * onRequestPermissionsResult and onActivityResult branch on these ranges, so a new code must
     * not fall inside them.
     */
    static final int REQUEST_SHARED_IMAGE = 9;
    static final int REQUEST_SAVE = 100;
    /**
     * The minimum number of milliseconds between two session saves in saveSessionThrottled.
     */
    static final long SESSION_INTERVAL = 1000L;
    /**
     * Preference keys of the saved session: saveSession writes these six, loadSession reads them
     * and clearSavedFiles removes them, so a new key belongs in all three.
     */
    static final String SESSION_IMAGE1 = "session_image1";
    static final String SESSION_IMAGE2 = "session_image2";
    static final String SESSION_FRAME = "session_frame";
    static final String SESSION_TILED = "session_tiled";
    static final String SESSION_SOLID = "session_solid";
    static final String SESSION_COLOR = "session_color";
    /**
     * Brush scale factors in ascending order, one per row of R.array.brush_sizes in the same
     * order; showSizeDialog maps a row index straight into this array.
     */
    static final float[] BRUSH_SIZES = {0.5f, 1.0f, 1.5f, 2.0f};

    public View layout;
    public MaskPainter graphics;
    public TouchHandler input;
    /** Image 1, the photo that is cut out. */
    public BitmapHolder image1 = new BitmapHolder();
    /** Image 2, the picture put behind it. */
    public BitmapHolder image2 = new BitmapHolder();
    public Bitmap tiledBitmap;
    public Bitmap frameBitmap;
    /**
     * progressDialog is the plain spinner shown for a direct file decode; progressDiag is the 0 to
     * 100 bar shown while copying.
     */
    public ProgressDialog progressDialog;
    public ProgressDialog progressDiag;
    public Screen screen;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Set while the mask comes from the saved session, so a reload keeps it. */
    public boolean maskRestored;
    /** Shows the Image 1 / Image 2 bar. */
    public boolean barShown;
    /** True once Image 2 is loaded beside Image 1. */
    public boolean image2Shown;
    public boolean isInterstitialShown;
    public boolean isPanelVisible;
    public boolean showQuickHelp;
    public boolean isSoundOn;
    /** 1 while a load runs, 2 when it is done, 3 when it failed; read by the editor's update. */
    public volatile int resultMode;
    public Uri imageUri;
    /** The tab a load goes into: 1 for Image 1, 2 for Image 2. */
    public int mode = 1;

    private AndroidFastRenderView renderView;
    /**
     * Views found once by id so later lookups skip the tree walk.
     */
    private final SparseArray<View> viewCache = new SparseArray<>();
    /**
     * The MediaStore entry made for a camera shot; onActivityResult takes the image from here for
     * code 6.
     */
    private Uri cameraUri;
    /**
     * The number of resumes so far; onResume passes the count before increasing it, so the first
     * resume reports 0.
     */
    private int pauses;
    /**
     * The SystemClock.uptimeMillis of the last saveSession run, including a run that saved
     * nothing.
     */
    private long lastSessionSave;
    /**
     * True while sessionSaver is queued on handler; it is only read and written on the main
     * thread.
     */
    private boolean sessionSavePending;
    /**
     * Clears the flag first, so a change made during or after this save can schedule the next one.
     */
    private final Runnable sessionSaver = () -> {
        sessionSavePending = false;
        saveSession();
    };

    /** Hands the render view's layout to the activity's editor. */
    public static final class LayoutListener implements AndroidFastRenderView.OnLayoutListener {
        public final MainActivity activity;

        public LayoutListener(MainActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Sets up the view, the density sizes, the painter and the input, and reads the sound and
     * quick-help settings. It then shows the LoadingScreen and runs its first update directly
     * rather than from the render thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(layout);
        renderView = (AndroidFastRenderView) findCachedView(R.id.render_view);
        renderView.attach(this);
        renderView.setOnLayoutEvent(new LayoutListener(this));
        // At density 2.0 this gives a 48 px touch radius, 96 px buttons, 4 px rectangle strokes
        // and 24 px point strokes.
        float density = getResources().getDisplayMetrics().density;
        touchRadius = (int) (24 * density);
        buttonSize = (int) (48 * density);
        rectStrokeWidth = 2 * density;
        pointStrokeWidth = 12 * density;
        graphics = new MaskPainter(getAssets(), this);
        input = new TouchHandler(this);
        SharedPreferences prefs = prefs();
        isSoundOn = prefs.getBoolean("isSoundOn", true);
        showQuickHelp = prefs.getBoolean("showQuickHelp", true);
        // A shared image is only remembered here; restoreSessionOrIntent acts on it once the
        // assets are loaded.
        imageUri = sharedImage(getIntent());
        setScreen(new LoadingScreen(this));
        screen.update(0f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (screen != null) {
            screen.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screen != null) {
            screen.onResume(pauses++);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back action, which closes the activity, runs only when there is no screen or
        // the screen leaves the press unhandled.
        if (screen == null || !screen.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent, so later getIntent calls see this share.
        setIntent(intent);
        Uri uri = sharedImage(intent);
        if (uri == null) {
            return;
        }
        imageUri = uri;
        // When Image 1 is already open, the user picks which slot the new image replaces; when it
        // is not, the image loads straight away into the current tab.
        if (image1.bitmap != null) {
            ReplaceDialog dialog = new ReplaceDialog(this);
            dialog.setListener(this);
            dialog.show();
        } else {
            loadSharedImage();
        }
    }

    /**
     * The Replace prompt's answer: index 0 loads the shared image as Image 1, 1 as Image 2. The
     * editor is switched to that image's tab as a tap on the bar does, so the load goes there.
     */
    public void onImageLoaded(ReplaceDialog dialog, int index) {
        BackgroundEditorView editor = editor();
        // The bar's halves are centred at one quarter and three quarters of the width: on a 1080
        // px layout, index 0 gives x = 270 and index 1 gives x = 810.
        int x = layout.getWidth() * (2 * index + 1) / 4;
        // A down followed by an up at the bar's mid-height, so the editor sees a whole tap.
        editor.onTouchDown(x, graphics.barHeight / 2);
        editor.onTouchUp(x, graphics.barHeight / 2);
        loadSharedImage();
    }

    private void loadSharedImage() {
        // resolveUri turns imageUri into a URI the app can read, or null, which shows the
        // load-failure toast.
        Uri readable = resolveUri(imageUri);
        if (readable == null) {
            showToastById(R.string.couldnt_load_image);
        } else {
            loadImage(readable);
        }
    }

    /** The image an ACTION_SEND or ACTION_VIEW intent carries, or null. */
    private static Uri sharedImage(Intent intent) {
        if (intent == null) {
            return null;
        }
        // ACTION_SEND carries the image in the EXTRA_STREAM extra and ACTION_VIEW carries it as
        // the intent's data; any other action yields null.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * The old screen is hidden and then disposed before the new one is shown; next must not be
     * null, because its onShow is called.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.onHide();
            screen.onDispose();
        }
        screen = next;
        next.onShow();
    }

    /**
     * An id with no view is stored as null, so it is looked up again on each call.
     */
    public View findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public BitmapHolder getImage2() {
        return image2;
    }

    public BitmapHolder getImage1() {
        return image1;
    }

    public Bitmap getTiledBitmap() {
        return tiledBitmap;
    }

    public boolean isMaskRestored() {
        return maskRestored;
    }

    public void setMaskRestored(boolean maskRestored) {
        this.maskRestored = maskRestored;
    }

    public void setBarShown(boolean barShown) {
        this.barShown = barShown;
    }

    public void setImage2Shown(boolean image2Shown) {
        this.image2Shown = image2Shown;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setMode(int tab) {
        mode = tab;
    }

    public void showToastById(int id) {
        showToastById(id, false, false);
    }

    public void showToastById(int id, boolean longDuration, boolean centered) {
        Toast toast = Toast.makeText(this, id, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    private SharedPreferences prefs() {
        return PrefsKt.prefs(this);
    }

    /**
     * Null whenever another screen, such as the LoadingScreen, is current.
     */
    private BackgroundEditorView editor() {
        return screen instanceof BackgroundEditorView ? (BackgroundEditorView) screen : null;
    }

    /**
     * Runs once the assets are loaded: a shared image is loaded after the read permission, a saved
     * session is restored when the last start got as far as the editor, and otherwise the empty
     * editor opens.
     */
    public void restoreSessionOrIntent() {
        // Posted to the UI thread, so this can be called from a loading thread.
        runOnUiThread(() -> {
            if (imageUri != null) {
                // When the permission is already held, the loading screen is told at once;
                // otherwise the answer comes later through onRequestPermissionsResult with
                // REQUEST_SHARED_IMAGE.
                if (requestPermission(READ_PERMISSION, REQUEST_SHARED_IMAGE)) {
                    ((LoadingScreen) screen).onPermissionResult(true);
                }
            } else if (prefs().contains(SESSION_IMAGE1) && prefs().getBoolean("ars", false)) {
                // A session is restored only when Image 1's path was saved and the flag under ars
                // is set; the global indicator is shown while BackgroundLoader runs on its own
                // thread.
                findCachedView(R.id.global_loading_indicator).setVisibility(View.VISIBLE);
                new Thread(new BackgroundLoader(this)).start();
            } else {
                // Queued on the render view's message queue; the view is then invalidated so the
                // empty editor is drawn.
                renderView.post(() -> {
                    setScreen(new BackgroundEditorView(this));
                    renderView.invalidate();
                });
            }
        });
    }

    public void setupAds() {
        isInterstitialShown = Interstitials.show(this);
    }

    /** True when the permission is held or the running SDK no longer needs it to pick images. */
    public boolean requestPermission(String permission, int requestCode) {
        // From Android 13 (TIRAMISU) on, this returns true without asking. Below that it requests
        // a missing permission and returns false, and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissionNoCheck(permission, requestCode);
        return false;
    }

    /** True when the permission is held or the running SDK saves through MediaStore without it. */
    public boolean checkPermission(String permission) {
        // Never requests; from Android 10 (Q) on it reports true without checking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionNoCheck(String permission, int requestCode) {
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as for an interrupted request, counts as denied; only the first
        // permission is looked at.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        BackgroundEditorView editor = editor();
        // The loading screen receives both granted and denied answers.
        if (requestCode == REQUEST_SHARED_IMAGE && screen instanceof LoadingScreen) {
            ((LoadingScreen) screen).onPermissionResult(granted);
        } else if (requestCode >= 1 && requestCode <= 4 && granted && editor != null) {
            // Codes 1 to 4 are menu actions: once the permission is granted, the same code is
            // replayed through onMenuAction, and a denial does nothing here.
            editor.onMenuAction(requestCode);
        } else if (requestCode == REQUEST_SAVE && granted && editor != null) {
            // A granted save permission carries out the save the editor held back.
            editor.saveImage(editor.getPendingSave());
        }
    }

    /** 5: gallery, 6: camera, 7: Google Photos, 8: any document of type image. */
    public void pickImageSource(int requestCode) {
        Intent intent;
        if (requestCode == 6) {
            // For code 6, an empty JPEG entry named photo_ followed by the current milliseconds is
            // first inserted into MediaStore for the camera to write to.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // insert can return null, for example when storage is full; cameraUri then stays null
            // and onActivityResult adds no URI.
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        } else if (requestCode == 8) {
            // Code 8 asks the system document picker for any openable image.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        } else {
            // Codes 5 and 7, and any other code, pick from the images collection; code 7 also
            // limits the pick to one named package.
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (requestCode == 7) {
                intent.setPackage("com.google.android.apps.photos");
            }
        }
        // If the intent cannot be started, for example when no app handles it, the editor's
        // pending action is cleared as onActivityResult would clear it, and a toast is shown.
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            BackgroundEditorView editor = editor();
            if (editor != null) {
                editor.setActionPending(false);
            }
            showToastById(R.string.something_went_wrong);
        }
    }

    /**
     * Only picker results (codes 5 to 8) that reach the editor are handled. The pending action is
     * cleared before the result code is checked, so a cancelled pick also releases it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BackgroundEditorView editor = editor();
        if (requestCode < 5 || requestCode > 8 || editor == null) {
            return;
        }
        editor.setActionPending(false);
        if (resultCode != RESULT_OK) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // For the camera, the image is the entry made in pickImageSource, and data is not read.
        if (requestCode == 6) {
            if (cameraUri != null) {
                uris.add(cameraUri);
            }
        } else if (data != null) {
            // A multi-select answer lists its items in ClipData; a single pick comes as the data
            // URI.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // resetMode only runs when there is something to load.
        if (!uris.isEmpty()) {
            editor.resetMode();
            copyImages(uris);
        }
    }

    /** Copies the images into the app's files on a new thread; the first one is then loaded. */
    private void copyImages(List<Uri> uris) {
        // The dialog can't be cancelled, so it stays until closed from code; the listener sets its
        // bar from the percent that PathList reports.
        progressDiag = new ProgressDialog(this);
        progressDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDiag.setMax(100);
        progressDiag.setCancelable(false);
        progressDiag.show();
        PathList.Listener listener = percent -> progressDiag.setProgress(percent);
        new Thread(new ImageCopyTask(new PathList(this), uris, listener)).start();
    }

    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * A URI the app can read the image from: a file URI where a path can be found and read, the
     * content URI itself where it opens, null otherwise.
     */
    public Uri resolveUri(Uri uri) {
        // Tries three ways in order: a real file path, a path from the media columns, and then
        // whether the content URI opens at all. The first one that works gives the result.
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            // A URI with no scheme counts as a file; a file that can't be read yields null, with
            // no fallback.
            File file = new File(FilePathResolver.INSTANCE.getRealPath(uri));
            return file.canRead() ? Uri.fromFile(file) : null;
        }
        try {
            // Either lookup may throw or give a relative or unreadable path; all of these fall
            // through to opening the URI.
            String path = ImageUtils.resolveMediaPath(this, uri);
            if (!isReadablePath(path)) {
                path = FilePathResolver.INSTANCE.queryDataPath(this, uri, null, null);
            }
            if (isReadablePath(path)) {
                return Uri.fromFile(new File(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stream is opened only to prove the URI can be read and is closed by
        // try-with-resources; the content URI is returned unchanged.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in != null) {
                return uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null, relative and unreadable paths all fail.
     */
    private static boolean isReadablePath(String path) {
        return path != null && new File(path).isAbsolute() && new File(path).canRead();
    }

    /** Decodes a file directly; a content URI is copied into the app's files first. */
    public void loadImage(Uri uri) {
        // File URIs from resolveUri are decoded in place behind the spinner; content URIs are
        // copied first, with copy progress shown.
        if ("file".equals(uri.getScheme())) {
            showProgressDialog();
            new Thread(new ImageLoadTask(this, uri.getPath())).start();
        } else {
            copyImages(Collections.singletonList(uri));
        }
    }

    /** A power-of-two sample size that decodes the image at most twice the display's size. */
    public static int computeSampleSize(MainActivity activity, int width, int height) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // For example, a 1080×2400 display gives a limit of 4800; a 12000×9000 image tries 12000,
        // 6000 and then 3000, and ends at sample size 4.
        int limit = 2 * Math.max(dm.widthPixels, dm.heightPixels);
        int sampleSize = 1;
        // This uses integer division; an image already within the limit keeps sample size 1.
        while (Math.max(width, height) / sampleSize > limit) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** The checkerboard behind transparent parts: one pixel a square, drawn unfiltered. */
    public void buildTiledBackground() {
        // A cell is a fortieth of Image 1's longer side, at least 1 px, and the cell counts round
        // up to cover the edges. A 4000×3000 image gives cell 100 and a 40×30 bitmap; a 30×20
        // image gives cell 1 and a 30×20 bitmap.
        int cell = Math.max(1, Math.max(image1.getWidth(), image1.getHeight()) / 40);
        int columns = (image1.getWidth() + cell - 1) / cell;
        int rows = (image1.getHeight() + cell - 1) / cell;
        Bitmap tiles = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                tiles.setPixel(x, y, (x + y) % 2 == 0 ? 0xffffffff : 0xffcccccc);
            }
        }
        tiledBitmap = tiles;
    }

    /** Puts a decoded image into the slot of the current tab and brings the editor up to date. */
    public void saveResult(Bitmap bitmap, String mimeType, String path) {
        // Written under lock, as the render thread draws these bitmaps.
        synchronized (lock) {
            (mode == 2 ? image2 : image1).setContents(bitmap, mimeType, path);
        }
        // The checkerboard follows Image 1's size, so only a new Image 1 rebuilds it.
        if (mode != 2) {
            buildTiledBackground();
        }
        BackgroundEditorView editor = editor();
        // The editor's update reads resultMode: it runs once while the mode is 1 and twice with 2,
        // all on this thread, before the view is redrawn.
        resultMode = 1;
        editor.update(0f);
        resultMode = 2;
        editor.update(0f);
        editor.update(0f);
        renderView.invalidate();
        saveSessionThrottled();
    }

    /** Makes the frame buffer the size of Image 1 and hands it to the painter and the view. */
    public void resizeFrameBuffer() {
        // Image 1 must be set first, since its size is used; the bitmap, canvas and view buffer
        // are swapped together under lock.
        synchronized (lock) {
            frameBitmap = Bitmap.createBitmap(image1.getWidth(), image1.getHeight(), Bitmap.Config.ARGB_8888);
            graphics.frameBuffer = frameBitmap;
            graphics.canvas = new Canvas(frameBitmap);
            renderView.replaceFrameBuffer(frameBitmap);
            renderView.setShowBuff(true);
        }
    }

    public void toggleSound() {
        isSoundOn = !isSoundOn;
        PrefsKt.putBooleanPref(this, "isSoundOn", isSoundOn);
    }

    public void showSizeDialog() {
        BackgroundEditorView editor = editor();
        int checked = 0;
        // Selects the first size not below the current scale, capped at the last row: a scale of
        // 1.2 stops at 1.5 (row 2), and a scale of 3.0 stops at row 3.
        while (checked < BRUSH_SIZES.length - 1 && BRUSH_SIZES[checked] < editor.getScaleFactor()) {
            checked++;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.brush_size)
                .setSingleChoiceItems(R.array.brush_sizes, checked, (dialog, which) -> {
                    editor.setScaleFactor(BRUSH_SIZES[which]);
                    dialog.dismiss();
                })
                .show();
    }

    /** Shows the saved picture with a way to share it; closing forgets it. */
    public void showCreatedImage() {
        // ciu holds the saved picture's URI as a string; when there is none, the panel is only
        // marked hidden.
        String saved = PrefsKt.getStringPref(this, "ciu", null);
        if (saved == null) {
            isPanelVisible = false;
            return;
        }
        Uri uri = Uri.parse(saved);
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setImageURI(uri);
        new AlertDialog.Builder(this)
                .setView(image)
                .setCancelable(false)
                .setPositiveButton(R.string.share, (dialog, which) -> {
                    // The read grant lets the receiving app open the content URI.
                    Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, getString(R.string.share)));
                })
                .setNegativeButton(R.string.close, (dialog, which) -> {
                    // Closing forgets ciu, so the next call shows nothing, and then refreshes the
                    // editor.
                    isPanelVisible = false;
                    PrefsKt.putStringPref(this, "ciu", null);
                    BackgroundEditorView editor = editor();
                    if (editor != null) {
                        editor.refreshView();
                    }
                })
                .show();
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Saves the session at most once an interval; a change inside it is saved at its end. */
    public void saveSessionThrottled() {
        // Runs on the UI thread, where sessionSaver also runs, so the pending flag and last-save
        // time are only touched there.
        runOnUiThread(() -> {
            if (sessionSavePending) {
                return;
            }
            // For example, with the last save at uptime 10000 and a call at 10300, wait is 700: a
            // save is queued for 11000 and calls before then return early. A call at 11200 gives
            // -200 and saves at once.
            long wait = lastSessionSave + SESSION_INTERVAL - SystemClock.uptimeMillis();
            if (wait <= 0) {
                saveSession();
            } else {
                sessionSavePending = true;
                handler.postDelayed(sessionSaver, wait);
            }
        });
    }

    private void saveSession() {
        // The time is stamped first, even when nothing is saved because Image 1 has no path.
        lastSessionSave = SystemClock.uptimeMillis();
        if (image1.path == null) {
            return;
        }
        // A null Image 2 path is stored with putString(null), which removes that key.
        prefs().edit()
                .putString(SESSION_IMAGE1, image1.path)
                .putString(SESSION_IMAGE2, image2.path)
                .putString(SESSION_FRAME, graphics.frameRect.flattenToString())
                .putBoolean(SESSION_TILED, graphics.tiled)
                .putBoolean(SESSION_SOLID, graphics.solidFill)
                .putInt(SESSION_COLOR, graphics.color)
                .apply();
        Bitmap mask;
        // The mask is copied under lock and compressed outside it, so the lock is held only for
        // the copy; the copy is recycled afterwards.
        synchronized (lock) {
            mask = graphics.maskBitmap == null ? null : graphics.maskBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (mask != null) {
            // A failed write is only logged; the preferences have already been written by then.
            try (FileOutputStream out = new FileOutputStream(maskFile())) {
                mask.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mask.recycle();
        }
    }

    private File maskFile() {
        return new File(getFilesDir(), "session_mask.png");
    }

    /** Reads the saved session's paths and frame into the images and the painter. */
    public void loadSession() {
        SharedPreferences prefs = prefs();
        image1.path = prefs.getString(SESSION_IMAGE1, null);
        image2.path = prefs.getString(SESSION_IMAGE2, null);
        // A missing or unparsable frame leaves frameRect as it is.
        Rect frame = Rect.unflattenFromString(prefs.getString(SESSION_FRAME, ""));
        if (frame != null) {
            graphics.frameRect.set(frame);
        }
        graphics.tiled = prefs.getBoolean(SESSION_TILED, false);
        graphics.solidFill = prefs.getBoolean(SESSION_SOLID, false);
        // Missing keys give false, false and colour 0.
        graphics.setColor(prefs.getInt(SESSION_COLOR, 0));
    }

    /** The saved mask as a mutable bitmap, or null. */
    public Bitmap loadMaskBitmap() {
        File file = maskFile();
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so the restored mask can be drawn on; decodeFile returns null for a file it
        // can't decode.
        options.inMutable = true;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public void clearSavedFiles() {
        // Cancelling a queued sessionSaver first stops it from writing the session straight back
        // after the removal.
        handler.removeCallbacks(sessionSaver);
        sessionSavePending = false;
        prefs().edit().remove(SESSION_IMAGE1).remove(SESSION_IMAGE2).remove(SESSION_FRAME)
                .remove(SESSION_TILED).remove(SESSION_SOLID).remove(SESSION_COLOR).apply();
        maskFile().delete();
    }
}
