/*
 * Reads the installed packages from PackageManager and sorts them into three groups: system
 * packages (FLAG_SYSTEM set), non-system packages with a marker file in the ignore directory, and
 * the remaining non-system packages. Every package also goes into one overall list. The
 * constructor runs loadPackage, so the lists are filled before any getter is called, and each
 * later loadPackage clears and refills the same list objects. Getters return those lists directly,
 * build text lines of the form "label {package}", or save each icon as a PNG and return the file
 * names.
 */
package com.elterel.packageview.functions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackageClass {
    private PackageManager packageManager;
    private List<PackageInfo> _app = new ArrayList<PackageInfo>();
    private List<PackageInfo> _appCustomer = new ArrayList<PackageInfo>();
    private List<PackageInfo> _appSystem = new ArrayList<PackageInfo>();
    private List<PackageInfo> _appIgnore = new ArrayList<PackageInfo>();

    public PackageClass(Context context) {
        packageManager = context.getPackageManager();
        loadPackage();
    }

    public void loadPackage() {
        _app.clear();
        _appCustomer.clear();
        _appSystem.clear();
        _appIgnore.clear();

        List<PackageInfo> pakList = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pakList.size(); i++) {
            PackageInfo packageInfo = pakList.get(i);

            // FLAG_SYSTEM is a single bit, so the masked value is either zero or the flag itself;
            // zero means the package is treated as non-system.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                // customer
                File dest_file = new File("/sdcard/mpackageview/ignore/" + packageInfo.packageName.toString() + ".dat");
                // Only the marker file's existence matters; its contents are never read.
                if (!dest_file.exists()) {
                    // no ignore
                    _appCustomer.add(packageInfo);
                } else {
                    // ignore
                    _appIgnore.add(packageInfo);
                }
            } else {
                // system
                _appSystem.add(packageInfo);
            }
            // Every package lands here whatever its group, in the order PackageManager returned
            // them; this list is never sorted.
            _app.add(packageInfo);
        }
        // Sorts newest install first, so times 200 and 100 come out as 200, 100. Comparing instead
        // of subtracting avoids int overflow on large long gaps, and equal times give 0, so the
        // stable sort keeps their order.
        Collections.sort(_appCustomer, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return lhs.firstInstallTime > rhs.firstInstallTime ? -1 : lhs.firstInstallTime < rhs.firstInstallTime ? 1 : 0;
            }
        });
        // Ignored packages get the same newest-first order; the system and overall lists keep
        // PackageManager's order.
        Collections.sort(_appIgnore, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return lhs.firstInstallTime > rhs.firstInstallTime ? -1 : lhs.firstInstallTime < rhs.firstInstallTime ? 1 : 0;
            }
        });
    }

    /**
     * Returns the live list, not a copy, so a later loadPackage clears and refills what a caller
     * is holding.
     */
    public List<PackageInfo> getAllPackage() {
        return _app;
    }

    public List<PackageInfo> getCustomerPackage() {
        return _appCustomer;
    }

    /**
     * Builds one line per package: for example, label Clock with package a.b gives "Clock
     * {a.b}\r\n". An empty list gives an empty string.
     */
    public String getCustomerPackageString() {
        String tmp = "";
        for (int i = 0; i < _appCustomer.size(); i++) {
            tmp += packageManager.getApplicationLabel(_appCustomer.get(i).applicationInfo).toString();
            tmp += " {" + _appCustomer.get(i).packageName.toString() + "}\r\n";
        }
        return tmp;
    }

    /**
     * Besides building names such as a.b.png in list order, this writes each icon to the icons
     * directory as a side effect. The returned names carry no directory.
     */
    public List<String> getCustomerPackageIconPath() {
        List<String> tmp = new ArrayList<String>();
        int len = _appCustomer.size();
        for (int i = 0; i < len; i++) {
            tmp.add(_appCustomer.get(i).packageName.toString() + ".png");
            iconSave(packageManager.getApplicationIcon(_appCustomer.get(i).applicationInfo), _appCustomer.get(i).packageName.toString() + ".png");
        }

        return tmp;
    }

    public List<PackageInfo> getSystemPackage() {
        return _appSystem;
    }

    /**
     * Uses the same line format as the customer text, over the system list.
     */
    public String getSystemPackageString() {
        String tmp = "";
        for (int i = 0; i < _appSystem.size(); i++) {
            tmp += packageManager.getApplicationLabel(_appSystem.get(i).applicationInfo).toString();
            tmp += " {" + _appSystem.get(i).packageName.toString() + "}\r\n";
        }
        return tmp;
    }

    public List<String> getSystemPackageIconPath() {
        List<String> tmp = new ArrayList<String>();
        int len = _appSystem.size();
        for (int i = 0; i < len; i++) {
            tmp.add(_appSystem.get(i).packageName.toString() + ".png");
            iconSave(packageManager.getApplicationIcon(_appSystem.get(i).applicationInfo), _appSystem.get(i).packageName.toString() + ".png");
        }

        return tmp;
    }

    public List<PackageInfo> getIgnorePackage() {
        return _appIgnore;
    }

    public String getIgnorePackageString() {
        String tmp = "";
        for (int i = 0; i < _appIgnore.size(); i++) {
            tmp += packageManager.getApplicationLabel(_appIgnore.get(i).applicationInfo).toString();
            tmp += " {" + _appIgnore.get(i).packageName.toString() + "}\r\n";
        }
        return tmp;
    }

    /**
     * Writes the icons of ignored packages the same way; the names follow the ignore list's
     * newest-first order.
     */
    public List<String> getIgnorePackageIconPath() {
        List<String> tmp = new ArrayList<String>();
        int len = _appIgnore.size();
        for (int i = 0; i < len; i++) {
            tmp.add(_appIgnore.get(i).packageName.toString() + ".png");
            iconSave(packageManager.getApplicationIcon(_appIgnore.get(i).applicationInfo), _appIgnore.get(i).packageName.toString() + ".png");
        }
        return tmp;
    }

    private void iconSave(Drawable drawableIcons, String name) {
        Bitmap b = CommonClass.toBitmap(drawableIcons);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PNG bytes are built fully in memory before any file is opened; PNG is lossless, so
        // the quality value 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        FileOutputStream outfile = null;
        try {
            // Opening truncates an existing file of that name. If the file cannot be opened, the
            // exception is printed, outfile stays null and that icon is skipped.
            outfile = new FileOutputStream("/sdcard/mpackageview/icons/" + name);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // the output file may not have been opened
        if (outfile != null) {
            // A failed write still falls through to close, so the file handle is released.
            try {
                outfile.write(out.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outfile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
