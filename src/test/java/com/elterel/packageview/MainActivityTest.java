/*
 * Robolectric tests of MainActivity on the AppTestBase fixture. They cover the page titles and
 * orders, the item dialog on each page, single and bulk ignore and restore, refresh, sharing and
 * mailing a list, the coverage and about screens, and selection mode. Expected orders follow the
 * fixture's install times, newest first. Every step goes through real clicks, menu items or the
 * pager, so the activity's own listeners run.
 */
package com.elterel.packageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elterel.packageview.dialog.IconsCoverageDialog;
import com.elterel.packageview.dialog.ItemActionDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MainActivityTest extends AppTestBase {

    /** The README's start: the launcher activity with its three pages. */
    @Test
    public void launchShowsThreePages() {
        // The expected titles are the app's resource strings for the three pages, in pager order.
        assertEquals("用户应用", pager.getAdapter().getPageTitle(0));
        assertEquals("系统应用", pager.getAdapter().getPageTitle(1));
        assertEquals("已忽略应用", pager.getAdapter().getPageTitle(2));
        // TWO at 300 comes before ONE at 100, and the app itself at 0 comes last. IGNORED is kept
        // off page 0 by its marker file.
        assertEquals(Arrays.asList(TWO, ONE, activity.getPackageName()), packagesOn(0));
        assertEquals(Arrays.asList(SYSTEM), packagesOn(1));
        assertEquals(Arrays.asList(IGNORED), packagesOn(2));

        // Row 0 is TWO, so its label, package name and icon are checked against that package.
        View row = showPage(0).getChildAt(0);
        assertEquals("Two", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(TWO, ((TextView) row.findViewById(R.id.tvPackageName)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
    }

    @Test
    public void rowTapOpensItemDialogInThePagesMode() {
        // On the user page the dialog offers ignore and hides restore. On the ignored page it is
        // the other way round, following the mode MainActivity sets.
        Dialog dialog = tapRow(0, 0);
        assertTrue(dialog instanceof ItemActionDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnIgnoreItem).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnRestorationItem).getVisibility());
        click(dialog, R.id.btnCloseDialog);
        assertFalse(dialog.isShowing());

        dialog = tapRow(2, 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnIgnoreItem).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnRestorationItem).getVisibility());
    }

    @Test
    public void ignoreAndRestoreMoveTheApp() {
        // Row 1 of the user page is ONE. The ignored page also sorts newest first, so IGNORED at
        // 400 stays ahead of ONE at 100.
        click(tapRow(0, 1), R.id.btnIgnoreItem);
        assertTrue(new File(ROOT, "ignore/" + ONE + ".dat").exists());
        assertEquals(Arrays.asList(TWO, activity.getPackageName()), packagesOn(0));
        assertEquals(Arrays.asList(IGNORED, ONE), packagesOn(2));

        // Row 1 of the ignored page is now ONE. Restoring it puts it back between TWO and the app.
        click(tapRow(2, 1), R.id.btnRestorationItem);
        assertFalse(new File(ROOT, "ignore/" + ONE + ".dat").exists());
        assertEquals(Arrays.asList(TWO, ONE, activity.getPackageName()), packagesOn(0));
        assertEquals(Arrays.asList(IGNORED), packagesOn(2));
    }

    @Test
    public void itemDialogUninstallsCopiesAndSharesThePackage() {
        // Each action reopens the dialog on row 0, which is TWO.
        click(tapRow(0, 0), R.id.btnUninstallApp);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:" + TWO, intent.getDataString());

        click(tapRow(0, 0), R.id.btnCopyPackageName);
        assertEquals(TWO, clipboardText());

        click(tapRow(0, 0), R.id.btnSharePackageName);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(TWO, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ignoreAllAndRestoreAll() {
        // Ignore all is only on the user page's menu, so that page is shown first.
        showPage(0);
        shadowOf(activity).clickMenuItem(R.id.action_ignore_all);
        assertEquals(Collections.emptyList(), packagesOn(0));
        // All three user apps, the test app included, move to the ignored page and merge with
        // IGNORED in install order.
        assertEquals(Arrays.asList(IGNORED, TWO, ONE, activity.getPackageName()), packagesOn(2));

        shadowOf(activity).clickMenuItem(R.id.action_restore_all);
        // Restore all deletes every marker, IGNORED's included, so all four packages land on the
        // user page.
        assertEquals(Arrays.asList(IGNORED, TWO, ONE, activity.getPackageName()), packagesOn(0));
        assertEquals(Collections.emptyList(), packagesOn(2));
    }

    @Test
    public void refreshListsNewPackages() {
        // The new package appears only after refresh reloads PackageClass, and its time of 500
        // puts it first.
        install("com.example.three", "Three", 500, 0);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(Arrays.asList("com.example.three", TWO, ONE, activity.getPackageName()), packagesOn(0));
    }

    @Test
    public void shareAndSendTheListOnScreen() {
        // Page 1 holds only SYSTEM, so the shared text is a single line.
        showPage(1);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("System {" + SYSTEM + "}\r\n", intent.getStringExtra(Intent.EXTRA_TEXT));

        // An adaptive icon has no bitmap of its own; it is drawn into the file all the same.
        shadowOf(activity.getPackageManager()).setApplicationIcon(SYSTEM, adaptiveIcon());
        shadowOf(activity).clickMenuItem(R.id.action_send);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("System {" + SYSTEM + "}\r\n", intent.getStringExtra(Intent.EXTRA_TEXT));
        File icon = new File(ROOT, "icons/" + SYSTEM + ".png");
        // There is exactly one attachment, the icon file named after the package.
        assertEquals(new ArrayList<Uri>(Arrays.asList(Uri.fromFile(icon))), intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // A non-empty file shows that the adaptive drawable was actually drawn onto a bitmap and
        // saved.
        assertTrue(icon.length() > 0);
    }

    @Test
    public void iconsCoverageAndAboutOpen() {
        // Opened from the menu without changing the page first.
        shadowOf(activity).clickMenuItem(R.id.action_icons_coverage);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof IconsCoverageDialog && dialog.isShowing());
        // The first child of the dialog's content view carries its text.
        TextView text = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("图标覆盖"));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectionModeCountsAndCopiesCheckedRows() {
        ListView list = showPage(0);
        // The long-click listener is called directly for row 0. One of three rows checked gives
        // 1/3.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        // Row 2's checkbox shows as well, so selection mode changes every row, not only the
        // pressed one.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.cbSelection).getVisibility());
        assertEquals("1/3", badge());

        // In selection mode a plain tap checks row 1 instead of opening a dialog.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals("2/3", badge());
        shadowOf(activity).clickMenuItem(R.id.action_copy_packagename);
        // Checked rows are copied in list order as label, dash and name lines, each ended by CRLF.
        assertEquals("Two - " + TWO + "\r\nOne - " + ONE + "\r\n", clipboardText());

        // Back leaves selection mode: the checkboxes hide and the normal menu, with its share
        // item, returns.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cbSelection).getVisibility());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_share));
    }

    /**
     * Reads the count text from the action view of the badge item in the current options menu.
     */
    private String badge() {
        return ((TextView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_badge).getActionView()
                .findViewById(R.id.notif_count)).getText().toString();
    }

    /**
     * Text of the first item of the current primary clip.
     */
    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
