package com.elterel.packageview.functions;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class CommonClass {

    /**
     * The body of a GET of url. An error status or an unreachable host throws.
     */
    public String getInput(String url) throws IOException {
        return HttpRequestUtil.read2String(new URL(url).openStream());
    }

    /**
     * Writes the drawable, which must be a BitmapDrawable, as a PNG named name into the folder dir.
     */
    public void drawableSaveToLocal(Drawable drawable, String dir, String name) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
