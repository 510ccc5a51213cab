package com.mivorio.dev722938.app819171;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs a screen as Android does: the launcher or an explicit intent starts it, AudioService and
 * AudioCacheService answer its binds, and every service it starts is started with that intent.
 * What it shows can be read back as text.
 */
public abstract class ScreenTestBase<A extends Activity> {
    protected static final String X = "com.mivorio.dev722938.app819171.";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Class<A> screen;
    protected ServiceController<AudioService> audio;
    protected ServiceController<AudioCacheService> cache;
    protected ActivityController<A> controller;
    protected A activity;
    /**
     * Kept for restart, which must use the intent the screen was first started with.
     */
    private Intent startIntent;
    /**
     * Services the screen started other than AudioService and AudioCacheService. They are
     * destroyed in tearDown.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * A queued start that filter-equals one of these is a bind, not a start.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Rises with each start, so every startCommand gets a new id. An IntentService stops itself
     * only for the latest id.
     */
    private int startId;

    protected ScreenTestBase(Class<A> screen) {
        this.screen = screen;
    }

    @Before
    public void setUpDevice() {
        // Host setup: Robolectric's MediaPlayer plays every data source for 30 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The screen's bind intent must filter-equal this one, action and component alike, to get
        // this binder.
        audio = bindable(AudioService.class, new Intent(X + "audio.action.START", null, app, AudioService.class));
        cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDownDevice() {
        // The screen and the services leave, so none of them hears the next test's broadcasts
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : started) {
            service.destroy();
        }
        audio.destroy();
        cache.destroy();
    }

    /**
     * Creates the service once and hands its onBind result to every matching bindService. The same
     * instance also takes the starts (see runStartedServices).
     */
    private <S extends Service> ServiceController<S> bindable(Class<S> cls, Intent bind) {
        ServiceController<S> service = Robolectric.buildService(cls, bind).create();
        bindIntents.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, cls), service.get().onBind(bind));
        return service;
    }

    /** Host setup: storage is mounted and the media provider keeps sounds, under this id. */
    protected void mediaStoreKeepsSounds(long id) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return "audio/wav"; }
            // Every insert is answered with the given id, so id 3 gives the table URI with "/3"
            // appended. query returns null because nothing is kept to read.
            @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, id); }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    protected AudioService audioService() {
        return audio.get();
    }

    /** The intent the launcher sends for this screen: its own launcher entry, picked by name. */
    protected Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                return main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        // A screen with no launcher entry fails here instead of being started some other way.
        throw new AssertionError("No launcher entry for " + screen.getName());
    }

    /**
     * setup() takes the screen through create, start and resume. settle then runs what that posted
     * and started.
     */
    protected A start(Intent intent) {
        startIntent = intent;
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Leaves the screen for good and starts it again with the same intent. */
    protected A restart() {
        // A new instance, not a configuration change: no saved state is handed over.
        controller.pause().stop().destroy();
        settle();
        return start(startIntent);
    }

    /**
     * The cache file holds a record marked DOWNLOADED for the first track, whose file is gone. The
     * screen is started with this intent, then left and brought back, so that its cache service
     * connects with the playlist shown; returns the record's state after that connection.
     */
    protected CacheItem.CacheState goneDownloadAfterCacheReconnects(Intent intent) throws IOException {
        String key = "tones/tone_a.wav";
        AudioCacheMap map = new AudioCacheMap();
        // A path is made but no file is written, so the DOWNLOADED record points at nothing.
        map.setPath(key, map.createPath(key));
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        map.save(app, "audio_cache.dat", new CacheCancelFlag());
        // Points the cache service at the file just saved.
        AudioCacheService.setCacheMap("audio_cache.dat", null);
        start(intent);
        // Waits until the cache service knows the key, i.e. until its first connection has seen
        // the list.
        waitFor(() -> !rows().isEmpty() && cache.get().contains(key));
        // The screen is stopped and restarted, not recreated, so the same screen connects to the
        // cache again.
        controller.pause().stop();
        settle();
        controller.restart().resume();
        waitFor(() -> cache.get().getItem(key).state != CacheItem.CacheState.DOWNLOADED);
        return cache.get().getItem(key).state;
    }

    /**
     * Asks for the first row's track info and turns the device while its tags are still being
     * read, so the new screen prepares the restored progress dialog before its playlist is back;
     * returns what the screen shows once the info is in.
     */
    protected String trackInfoAfterTurningWhileItLoads(Intent intent) {
        start(intent);
        waitFor(() -> !rows().isEmpty());
        List<Runnable> reading = new ArrayList<>();
        // AsyncTask bodies are only collected, so the tag reading cannot finish before the turn.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        try {
            pickContextItem(0, "Track info");
            activity = controller.recreate().get();
            // Android creates and prepares the managed dialog that showed, which Robolectric's
            // recreate leaves out
            activity.showDialog(3);
        } finally {
            // Restored even if the pick or the recreate throws. Otherwise later tasks would be
            // queued and never run.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The reading runs only now, against the recreated screen.
        reading.forEach(Runnable::run);
        // The progress dialog is replaced once the info is in.
        waitFor(() -> openDialog() != null && !(openDialog() instanceof ProgressDialog));
        return screenText();
    }

    /** Runs what was started and posted until nothing more happens. */
    protected void settle() {
        int quiet = 0;
        // Ends after 5 quiet rounds in a row, or after 300 rounds: about 3 s of sleep plus 3 s of
        // looper time.
        for (int i = 0; i < 300 && quiet < 5; i++) {
            // The non-short-circuit | makes services run and get checked every round, even while
            // the looper is busy.
            boolean busy = runStartedServices() | !shadowOf(Looper.getMainLooper()).isIdle() | working();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep();
            // Any activity resets the quiet count.
            quiet = busy ? 0 : quiet + 1;
        }
    }

    protected void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 10 ms. A timeout does not fail here; the caller's assertion does.
        // Either way the method settles afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep();
        }
        settle();
    }

    /** True while a service started here has not yet stopped itself, as an IntentService does when done. */
    private boolean working() {
        for (ServiceController<?> service : started) {
            if (!shadowOf(service.get()).isStoppedBySelf()) {
                return true;
            }
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        // Drains the queue, including starts queued while it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A bind still counts as activity for settle.
            ran = true;
            String name = intent.getComponent().getClassName();
            if (isBind(intent)) {
                // Robolectric lists binds with the started services; a bind starts nothing
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                // Starts go to the already-bound instance, so the screen and the test see one
                // service.
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    // Any other service is built fresh for each start and kept until tearDown.
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                    started.add(Robolectric.buildService(cls, intent).create().startCommand(0, ++startId));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return ran;
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        // A fixed 480 x 1600 px layout lets the RecyclerView place its rows. Without a layout it
        // has no children to read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    protected View row(int position) {
        layout();
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Gives null, and so a NullPointerException, for a position not laid out within the 1600
        // px.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** The row texts, "title | description", with "* " before the current track. */
    protected List<String> rows() {
        layout();
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Only laid-out children are read, so rows past the screen height are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            // e.g. "* Tone A | A 440 Hz tone".
            rows.add((row.isActivated() ? "* " : "") + String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Depth-first over visible TextViews only. A hidden TextView adds nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    protected void pickContextItem(int position, String title) {
        // The menu is built off-screen, and the row's listener fills it as a long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals is used because titles are CharSequence.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No context-menu entry " + title);
    }

    protected Menu optionsMenu() {
        // Settles first so that menu state set by posted work is in place.
        settle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    protected void pickOption(int id) {
        MenuItem item = optionsMenu().findItem(id);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    protected Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts. It is null once that dialog is dismissed, even if an
        // older one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the screen shows, as text: title, views, options menu, open dialog, last toast. */
    protected String screenText() {
        layout();
        StringBuilder out = new StringBuilder("screen: " + activity.getTitle() + "\n");
        describe(activity.getWindow().getDecorView(), out);
        out.append("menu:");
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            describeItem(menu.getItem(i), out);
        }
        out.append('\n');
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describeItem(MenuItem item, StringBuilder out) {
        out.append(" [").append(item.getTitle());
        if (item.isChecked()) {
            out.append(" (checked)");
        }
        // The refresh spinner shows as "(spinning)".
        if (MenuItemCompat.isActionViewExpanded(item)) {
            out.append(" (spinning)");
        }
        if (item.hasSubMenu()) {
            for (int i = 0; i < item.getSubMenu().size(); i++) {
                describeItem(item.getSubMenu().getItem(i), out);
            }
        }
        out.append(']');
    }

    private void describe(View view, StringBuilder out) {
        String state = (view.getVisibility() == View.GONE ? " (gone)" : "")
                + (view.getVisibility() == View.INVISIBLE ? " (hidden)" : "")
                + (view.isEnabled() ? "" : " (disabled)");
        if (view instanceof RecyclerView) {
            out.append(name(view)).append(":\n");
            // rows() reads the screen's R.id.recycler, whichever RecyclerView is being described.
            for (String row : rows()) {
                out.append("  row: ").append(row).append('\n');
            }
            return;
        }
        // TextViews with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(name(view)).append(": ").append(((TextView) view).getText()).append(state).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append(name(view)).append(": [").append(view.getContentDescription()).append(']')
                    .append(state).append('\n');
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append(name(view)).append(": ").append(bar.getProgress()).append('/').append(bar.getMax())
                    .append(state).append('\n');
        }
        // Children of gone groups are skipped. Those of invisible groups are still listed.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String name(View view) {
        if (view.getId() == View.NO_ID) {
            return view.getClass().getSimpleName();
        }
        try {
            // Ids without a resource entry, such as generated ones, throw here, and the class name
            // stands in.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }
}
