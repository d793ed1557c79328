/*
 * Shows an about screen with the app version and five tappable views. onCreate inflates the
 * layout, looks up the views and gives all five one shared click listener, then writes the
 * installed version name into the version label. The listener picks an action by the clicked
 * view's id and opens a view intent for the link. The website link comes from the label's own
 * text, the image link is a fixed constant, and each theme row's store link is a prefix, a base
 * path and that theme's id.
 */
package com.elterel.packageview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity
{
    /**
     * Fixed link opened when the image view is tapped.
     */
    private static final String URL_WEIBO = "http://weibo.com/example";

    /**
     * Each theme row opens the store page for its own id constant below.
     */
    private LinearLayout llThemeCixuanfu;
    private LinearLayout llThemeYeseliming;
    private LinearLayout llThemeUbuntu;

    /*
     * cixuanfu: b31691fb31ba40f2962e9ef3adc6563f
     * yeseliming: 6cacd9271bae42ba9c178c2e428aaff3
     * ubuntu: 96bd5fd6b1e84c34bbb1a09bde555ec1
     */
    private static final String THEME_CIXUANFU = "b31691fb31ba40f2962e9ef3adc6563f";
    private static final String THEME_YESELIMING = "6cacd9271bae42ba9c178c2e428aaff3";
    private static final String THEME_UBUNTU = "96bd5fd6b1e84c34bbb1a09bde555ec1";

    private ImageView ivWeibo;
    private TextView tvWebsite;
    private TextView tvVersion;

    /**
     * Base path that each theme id is appended to.
     */
    private String urlBase = "http://app.meizu.com/phone/apps/";
    /**
     * Goes in front of urlBase, so the whole http address becomes the scheme-specific part of the
     * store link rather than an ordinary web link.
     */
    private String MSTORE_URI_HEADER = "mstore:";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Lookups must follow setContentView; before it there is no view tree to search, and the
        // listener calls below would fail.
        tvWebsite = (TextView)this.findViewById(R.id.tvWebsite);
        tvVersion = (TextView)this.findViewById(R.id.tvVersion);
        ivWeibo = (ImageView)this.findViewById(R.id.ivWeibo);

        llThemeCixuanfu = (LinearLayout)this.findViewById(R.id.llThemeCixuanfu);
        llThemeYeseliming = (LinearLayout)this.findViewById(R.id.llThemeYeseliming);
        llThemeUbuntu = (LinearLayout)this.findViewById(R.id.llThemeUbuntu);

        // One listener serves all five views and tells them apart by id, so a new clickable view
        // needs both a registration here and a case in the switch.
        llThemeCixuanfu.setOnClickListener(onViewClickListener);
        llThemeYeseliming.setOnClickListener(onViewClickListener);
        llThemeUbuntu.setOnClickListener(onViewClickListener);

        ivWeibo.setOnClickListener(onViewClickListener);

        tvWebsite.setOnClickListener(onViewClickListener);

        // If the lookup throws, the version label keeps whatever text the layout gave it.
        try
        {
            // ---get the package info---
            PackageManager packageManager = getPackageManager();
            // Flag 0 asks for no optional extras; versionName does not need any.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

            tvVersion.setText("版本: " + packageInfo.versionName);
        }
        catch (Exception e)
        {
        }
    }

    private View.OnClickListener onViewClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A link that no app on the device opens (the store link where the store is missing,
            // say) opens nothing.
            try
            {
                // A click from a view with no matching case does nothing.
                switch (v.getId())
                {
                    case R.id.tvWebsite:
                    // Open Web Site
                    {
                        // The link is the label's displayed text, so changing that text in the
                        // layout changes where the tap goes.
                        Uri uri = Uri.parse(tvWebsite.getText().toString());
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                        break;
                    case R.id.ivWeibo:
                    // Open Weibo
                    {
                        Uri uri = Uri.parse(URL_WEIBO);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                        break;
                    case R.id.llThemeCixuanfu:
                    // Theme Cixuanfu
                    {
                        // The store link is built in order: MSTORE_URI_HEADER, then urlBase, then
                        // THEME_CIXUANFU.
                        Uri uri = Uri.parse(MSTORE_URI_HEADER + urlBase + THEME_CIXUANFU);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                        break;
                    case R.id.llThemeYeseliming:
                    // Theme Yeseliming
                    {
                        Uri uri = Uri.parse(MSTORE_URI_HEADER + urlBase + THEME_YESELIMING);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                        break;
                    case R.id.llThemeUbuntu:
                    // Theme Ubuntu
                    {
                        Uri uri = Uri.parse(MSTORE_URI_HEADER + urlBase + THEME_UBUNTU);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                        break;
                }
            }
            catch (ActivityNotFoundException e)
            {
            }
        }
    };

}
