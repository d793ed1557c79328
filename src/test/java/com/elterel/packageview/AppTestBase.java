/*
 * Shared Robolectric fixture for the MainActivity tests. Before each test it wipes the app folder,
 * makes AsyncTasks run on the calling thread, installs fake packages in the shadow package manager
 * and marks one as ignored with a marker file. It then starts MainActivity. The helpers move the
 * pager, tap rows and dialog buttons and read a page's package names, idling the main looper after
 * each step so posted work has run before a test checks the result.
 */
package com.elterel.packageview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Installs two user apps, one system app and one ignored app, then starts MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ONE = "com.example.one";
    static final String TWO = "com.example.two";
    static final String SYSTEM = "com.example.system";
    static final String IGNORED = "com.example.ignored";
    /**
     * The folder MainActivity writes under, so tests can check its ignore and icons files
     * directly.
     */
    static final File ROOT = new File("/sdcard/mpackageview");

    MainActivity activity;
    ViewPager pager;

    @Before
    public void startApp() throws IOException {
        // Deleted first so that markers and icons from an earlier test do not carry into this one.
        delete(ROOT);
        // Icons load at once, so rows show them after the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The app under test is installed too, with time 0, so it comes last on the user page. The
        // times 100 to 400 set the expected newest-first orders, for example TWO at 300 before ONE
        // at 100.
        install(RuntimeEnvironment.getApplication().getPackageName(), "PackageView", 0, 0);
        install(ONE, "One", 100, 0);
        install(TWO, "Two", 300, 0);
        // FLAG_SYSTEM places this package on the system page.
        install(SYSTEM, "System", 200, ApplicationInfo.FLAG_SYSTEM);
        install(IGNORED, "Ignored", 400, 0);
        // The marker must exist before the activity starts, since the first package load happens
        // then.
        new File(ROOT, "ignore").mkdirs();
        new File(ROOT, "ignore/" + IGNORED + ".dat").createNewFile();

        activity = Robolectric.setupActivity(MainActivity.class);
        pager = (ViewPager) activity.findViewById(R.id.pager);
        idle();
    }

    /**
     * Every package gets a plain 8 by 8 bitmap icon, so rows and icon files have an image.
     */
    static void install(String name, String label, long time, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.firstInstallTime = time;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = name;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = flags;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(pi);
        shadowOf(pm).setApplicationIcon(name, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** A launcher icon as newer systems give it: adaptive, with no bitmap of its own. */
    static Drawable adaptiveIcon() {
        return new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new BitmapDrawable(
                RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns to the page and returns its list. */
    ListView showPage(int page) {
        // false skips the scroll animation, so the page is current at once.
        pager.setCurrentItem(page, false);
        idle();
        // The pager also keeps the neighbouring pages as children. The child whose left edge sits
        // at the scroll offset is the one on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX() && child.findViewById(R.id.lvIcons) != null) {
                return (ListView) child.findViewById(R.id.lvIcons);
            }
        }
        throw new AssertionError("no list on page " + page);
    }

    /** Taps a row of a page and returns the dialog it opens, if any. */
    Dialog tapRow(int page, int position) {
        ListView list = showPage(page);
        // Goes through the list's click listener as a user tap would. The position also stands in
        // for the id, which the activity does not read.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The package names a page lists, in order. */
    List<String> packagesOn(int page) {
        ListAdapter adapter = showPage(page).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((PackageInfo) adapter.getItem(i)).packageName);
        }
        return names;
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
        // Fails the setup if anything could not be removed.
        assertTrue(!file.exists());
    }
}
