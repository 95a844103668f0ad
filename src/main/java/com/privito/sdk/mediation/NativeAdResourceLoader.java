/*
 * Turns a native ad's image URLs into drawables on a background Loader. load() wraps the ad data
 * and Options in a ResourcesLoadable. That loadable copies the source, downloads the icon, main
 * image and AdChoice icon one after another, and stores a new AdData in result. The loader
 * callback then passes the result, or the IOException that ended the load, to the Listener. The
 * Loader is made on first use, shared by later loads and dropped by release(). A canceled load
 * reaches the Listener neither way.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privito.sdk.network.Loader;
import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the icon, image and AdChoice icon of a native ad into drawables, off the main thread,
 * and calls back on the calling thread with the completed ad data.
 */
public class NativeAdResourceLoader {

    /**
     * Used as both the connect and the read timeout of each image download, in milliseconds (10
     * s).
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Context context;
    private Loader loader;

    public NativeAdResourceLoader(@NonNull Context context) {
        // Keeps only the application context, so a running download does not hold the caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    public void load(@NonNull NativeAdData.AdData adData, @NonNull final Listener listener) {
        load(adData, Options.DEFAULT, listener);
    }

    public void load(@NonNull NativeAdData.AdData adData, @NonNull Options options, @NonNull final Listener listener) {
        // Made on first use and after release(), which sets it back to null.
        if (loader == null) {
            loader = new Loader("Privito_Loader_NativeAdResources");
        }
        loader.startLoading(new ResourcesLoadable(adData, options), new Loader.Callback() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable) {
                // The cast holds because this callback is only ever given a ResourcesLoadable.
                listener.onAllResourceLoaded(((ResourcesLoadable) loadable).result);
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable) {
            }

            @Override
            public void onLoadError(Loader.Loadable loadable, IOException e) {
                listener.onFailedToLoad(e);
            }
        });
    }

    public void release() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    private final class ResourcesLoadable implements Loader.Loadable {

        private final NativeAdData.AdData source;
        private final Options options;
        /**
         * Volatile because cancelLoad may run on a different thread than load(), which reads the
         * flag.
         */
        private volatile boolean canceled;
        /**
         * Null until load() finishes.
         */
        private NativeAdData.AdData result;

        private ResourcesLoadable(NativeAdData.AdData source, Options options) {
            this.source = source;
            this.options = options;
        }

        @Override
        public void cancelLoad() {
            canceled = true;
        }

        @Override
        public boolean isLoadCanceled() {
            return canceled;
        }

        @Override
        public void load() throws IOException, InterruptedException {
            // Starts from a copy, so every field not fetched below keeps the source's value.
            NativeAdData.AdData.Builder builder = source.newBuilder();
            // When an option is off, or fetch has nothing to download, the variable is null and
            // the source image stays as it was.
            final NativeAdData.AdData.Image icon = options.loadIcon ? fetch(source.icon) : null;
            final NativeAdData.AdData.Image image = options.loadImage ? fetch(source.image) : null;
            if (icon != null) {
                // The setter ignores the prefilled builder and returns one from the downloaded
                // image, which replaces the icon outright.
                builder.setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @Override
                    public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder b) {
                        return icon.newBuilder();
                    }
                });
            }
            if (image != null) {
                builder.setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @Override
                    public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder b) {
                        return image.newBuilder();
                    }
                });
            }
            // The AdChoice icon is fetched whatever the Options say.
            if (source.adChoice != null) {
                final NativeAdData.AdData.Image choiceIcon = fetch(source.adChoice.icon);
                if (choiceIcon != null) {
                    builder.setAdChoice(new NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder>() {
                        @Override
                        public NativeAdData.AdData.AdChoice.Builder set(NativeAdData.AdData.AdChoice.Builder b) {
                            // The AdChoice is rebuilt with the source's click URL and the
                            // downloaded icon.
                            return b.setClickUrl(source.adChoice.clickUrl)
                                    .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                                        @Override
                                        public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder ib) {
                                            return choiceIcon.newBuilder();
                                        }
                                    });
                        }
                    });
                }
            }
            result = builder.build();
        }

        /**
         * Returns the image with its drawable, downloading it when it has a URL and no drawable;
         * null when there is nothing to download.
         */
        private NativeAdData.AdData.Image fetch(NativeAdData.AdData.Image image) throws IOException, InterruptedException {
            // Null covers three cases: no image, a drawable already present, or no URL. In each,
            // load() keeps the source image.
            if (image == null || image.drawable != null || TextUtils.isEmpty(image.url)) {
                return null;
            }
            // Cancellation is checked only before each download starts; a download already running
            // still finishes.
            if (canceled) {
                throw new InterruptedException();
            }
            // Keeps the URL and adds the drawable, so the result still says where the image came
            // from.
            return image.newBuilder().setDrawable(download(image.url)).build();
        }

        private Drawable download(String url) throws IOException {
            // Example: a 404 throws IOException("HTTP 404 for <url>"). That leaves load() with
            // result still null, so one failed image fails the whole load.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = null;
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                in = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which is turned into an
                // IOException here.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + url);
                }
                return new BitmapDrawable(context.getResources(), bitmap);
            } finally {
                // Runs on success and on every failure, so the stream and connection are always
                // released.
                IoUtils.closeQuietly(in);
                connection.disconnect();
            }
        }
    }

    /**
     * Which images are downloaded; the AdChoice icon always is.
     */
    public static final class Options {

        public static final Options DEFAULT = new Options(true, true);

        final boolean loadIcon;
        final boolean loadImage;

        public Options(boolean loadIcon, boolean loadImage) {
            this.loadIcon = loadIcon;
            this.loadImage = loadImage;
        }

        @Override
        public boolean equals(Object o) {
            // Two Options are equal when both flags match, which is kept consistent with hashCode.
            return o instanceof Options && ((Options) o).loadIcon == loadIcon && ((Options) o).loadImage == loadImage;
        }

        @Override
        public int hashCode() {
            // Gives each of the four flag combinations its own value from 0 to 3, for example icon
            // only is 2 and both is 3.
            return (loadIcon ? 2 : 0) + (loadImage ? 1 : 0);
        }
    }

    public interface Listener {
        void onAllResourceLoaded(@NonNull NativeAdData.AdData adData);

        void onFailedToLoad(@NonNull IOException exception);
    }
}
