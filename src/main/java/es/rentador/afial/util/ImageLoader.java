/*
 * All instances share one static cache, download pool and view-to-url map, and the Context passed
 * in is not used. displayImage sets the view at once to the cached bitmap or to nothing. It then
 * downloads on a pool thread and posts the result to the main thread.
 */
package es.rentador.afial.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carga asíncrona de imágenes desde una url, con caché en memoria. Cada vista recuerda la última
 * url pedida, de modo que una fila reciclada no muestra la imagen de otra.
 */
public class ImageLoader {
    /**
     * LruCache counts entries here, as sizeOf is not overridden, so it keeps up to 200 bitmaps
     * whatever their size.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(200);
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Weak keys let a discarded view be collected; the map holds only the latest url each view
     * asked for.
     */
    private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, false);
    }

    /**
     * Con refresh se descarta la imagen guardada y se vuelve a descargar
     */
    public void displayImage(final String url, final ImageView imageView, boolean refresh) {
        if (refresh && url != null)
            cache.remove(url);
        views.put(imageView, url);
        Bitmap bitmap = url == null ? null : cache.get(url);
        imageView.setImageBitmap(bitmap);
        // A null or blank url ends here with the view cleared.
        if (bitmap != null || url == null || url.trim().equals(""))
            return;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = download(url);
                // A failed download is not cached, so the next request for that url tries again.
                if (loaded != null)
                    cache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Applied only if the view has not been asked for another url in the
                        // meantime.
                        if (loaded != null && url.equals(views.get(imageView)))
                            imageView.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
