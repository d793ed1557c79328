/*
 * Caches a Drawable passed to execute in a shared LruCache, keyed by the ImageView's tag string,
 * off the UI thread. Then, on the UI thread, it shows that Drawable in the view only if the view
 * still has no drawable.
 */
package com.elterel.packageview.functions;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

public class AsyncImageLoader extends AsyncTask<Drawable, Void, Drawable> {
    private ImageView imageView;
    private LruCache<String, Drawable> lruCache;
    private String flag;

    public AsyncImageLoader(ImageView imgView, LruCache<String, Drawable> lrc) {
        imageView = imgView;
        lruCache = lrc;
        // The key is read once here, so the view's tag must be non-null at construction, and later
        // tag changes do not change the key.
        flag = imageView.getTag().toString();
    }

    @Override
    protected Drawable doInBackground(Drawable... params) {
        Drawable drawable = null;
        try {
            drawable = params[0];// 此参数为AsyncTask execute 时传进来的参数
        } catch (Exception e) {
            e.printStackTrace();
        }

        addDrawableToMemoryCache(flag, drawable);// 记得加缓存，否则你和没加一样的效果
        return drawable;
    }

    @Override
    protected void onPostExecute(Drawable result) {
        if (imageView.getDrawable() == null) {
            // 这里是为了防止 多次加载,这段代码要告诉你仔细理解onPostExecute 在什么时机被调用

            imageView.setImageDrawable(result);// 此result 是doInBackground 方法返回的Drawable
        }
        super.onPostExecute(result);
    }

    private void addDrawableToMemoryCache(String key, Drawable drawable) {
        // The first drawable stored for a key wins; later drawables for the same key are dropped,
        // so a cached entry is never replaced here.
        if (getDrawableFromMemoryCache(key) == null) {
            lruCache.put(key, drawable);
        }
    }

    public Drawable getDrawableFromMemoryCache(String key) {// 注意，从缓存中去不到会返回null
        return lruCache.get(key);
    }
}
