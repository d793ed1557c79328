/*
 * Robolectric test of the about screen. It checks the version text, then clicks the site link, the
 * icon and the three theme rows, and expects each to start an ACTION_VIEW intent for its own URI.
 * It then turns on activity checking, so an intent that no installed app can handle is not
 * started, and checks that a theme tap then starts nothing.
 */
package com.elterel.packageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndOpensEachLink() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("版本: 1.0.4", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());

        // The views and uris arrays are paired by index, so their order must match.
        int[] views = {R.id.tvWebsite, R.id.ivWeibo, R.id.llThemeCixuanfu, R.id.llThemeYeseliming, R.id.llThemeUbuntu};
        String[] uris = {"http://www.example.com", "http://weibo.com/example",
                "mstore:http://app.meizu.com/phone/apps/b31691fb31ba40f2962e9ef3adc6563f",
                "mstore:http://app.meizu.com/phone/apps/6cacd9271bae42ba9c178c2e428aaff3",
                "mstore:http://app.meizu.com/phone/apps/96bd5fd6b1e84c34bbb1a09bde555ec1"};
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // before the next one.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }

        // With no app for the store link, a theme tap opens nothing and the screen stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.llThemeUbuntu).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
