package com.elterel.packageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

    /** The README's start: the launcher activity with its three pages. */
    @Test
    public void launchShowsThreePages() {
        assertEquals("用户应用", pager.getAdapter().getPageTitle(0));
        assertEquals("系统应用", pager.getAdapter().getPageTitle(1));
        assertEquals("已忽略应用", pager.getAdapter().getPageTitle(2));
        assertEquals(Arrays.asList(TWO, ONE, activity.getPackageName()), packagesOn(0));
        assertEquals(Arrays.asList(SYSTEM), packagesOn(1));
        assertEquals(Arrays.asList(IGNORED), packagesOn(2));

        ListView list = showPage(0);
        View row = list.getChildAt(0);
        assertEquals("Two", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(TWO, ((TextView) row.findViewById(R.id.tvPackageName)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
    }
}
