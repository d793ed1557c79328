/*
 * Small helpers for the package code: a GET that returns the response body as text, and saving an
 * icon drawable as a PNG file. A drawable without a bitmap of its own is first drawn onto a new
 * bitmap.
 */
package com.elterel.packageview.functions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
        // openStream sends the request, and read2String reads the answer and closes the stream.
        return HttpRequestUtil.read2String(new URL(url).openStream());
    }

    /**
     * Writes the drawable as a PNG named name into the folder dir.
     */
    public void drawableSaveToLocal(Drawable drawable, String dir, String name) throws IOException {
        // The stream is closed in finally even when compression throws. An existing file with the
        // same name is overwritten.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            toBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * The drawable's own bitmap, or, for an adaptive or vector icon that has none, the drawable
     * drawn onto a bitmap of its size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable would draw into an empty rectangle and
        // leave the bitmap blank.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
