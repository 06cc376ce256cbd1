package fr.galdalio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Charge une image distante hors du fil principal et l'affiche dans la vue. */
final class ImageLoader {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A null or empty URL, a failed fetch or an undecodable body leaves the view as it is.
     */
    static void load(String url, ImageView view) {
        if (url == null || url.isEmpty()) return;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(20_000);
                if (connection.getResponseCode() >= 400) return;
                Bitmap bitmap;
                try (InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
                if (bitmap != null) main.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception ignored) {
                // The view keeps its current content.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private ImageLoader() {}
}
