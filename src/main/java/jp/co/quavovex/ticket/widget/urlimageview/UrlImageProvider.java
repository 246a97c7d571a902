/*
 * Loads images by URL into ImageViews through two static LRU caches shared by all callers: decoded
 * bitmaps and raw downloaded bytes. request serves from the bitmap cache first. Failing that, it
 * decodes cached bytes and refills the bitmap cache. Otherwise it tags the view with the URL and
 * starts a BitmapLoadTask. The task downloads the bytes on a background thread, then on the main
 * thread fills both caches and sets the bitmap only if the view is still alive and still tagged
 * with that URL.
 */
package jp.co.quavovex.ticket.widget.urlimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.RejectedExecutionException;

import jp.co.quavovex.ticket.api.CommonHttpClient;

/**
 * Static-only, since the constructor is private. The LruCache instances have no sizeOf override,
 * so they count entries rather than bytes: 5 bitmaps and 100 byte arrays.
 */
final class UrlImageProvider {

    /**
     * バイナリのキャッシュを持つ数
     */
    private static final int CACHE_SIZE_BIN = 100;

    /**
     * Bitmapのキャッシュを持つ枚数
     */
    private static final int CACHE_SIZE_BMP = 5;

    /**
     * byte[]のDownload用バッファ
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Bitmapのキャッシュデータ
     */
    private static final LruCache<String, Bitmap> CACHE_BMP =
            new LruCache<String, Bitmap>(CACHE_SIZE_BMP);

    /**
     * byte[]のキャッシュデータ
     */
    private static final LruCache<String, byte[]> CACHE_BIN =
            new LruCache<String, byte[]>(CACHE_SIZE_BIN);

    /**
     * 呼び出しコールバッククラス
     */
    public interface ImageProvideCallback {
        void onProvidTaskFinished(boolean isSuccess);
    }

    /**
     * プライベートのコンストラクタ
     */
    private UrlImageProvider(){
    }

    /**
     * Imageを設定します。
     * キャッシュにあれば即時反映。なければ非同期で読み取ります。
     * （引数に渡されたViewのタグを使用します。）
     *
     * @param imageView 非同期で読み取ったImageを設定するImageView
     * @param imageUrl メインイメージのURL
     */
    static void request(final ImageView imageView,
                              final String imageUrl) {
        request(imageView, imageUrl, null);
    }

    /**
     * Imageを設定します。
     * キャッシュにあれば即時反映。なければ非同期で読み取ります。
     * （引数に渡されたViewのタグを使用します。）
     *
     * @param imageView 非同期で読み取ったImageを設定するImageView
     * @param imageUrl メインイメージのURL
     */
    static void request(final ImageView imageView,
                              final String imageUrl,
                              final ImageProvideCallback callback) {
        // A missing view or a null or empty URL fails synchronously with a false callback and
        // leaves the view untouched.
        if (imageView == null || imageUrl == null || "".equals(imageUrl)) {
            if (callback != null) {
                callback.onProvidTaskFinished(false);
            }
            return;
        }

        // The byte level lets an image dropped from the five-entry bitmap cache be rebuilt without
        // a new download.
        Bitmap bitmap = CACHE_BMP.get(imageUrl);
        if (bitmap == null) {
            // byte[]から再生成を試みる
            byte[] binary = CACHE_BIN.get(imageUrl);
            if (binary != null) {
                bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
                // Bytes that do not decode leave the bitmap cache and the view unchanged, and the
                // request falls through to a new download.
                if (bitmap != null) {
                    CACHE_BMP.put(imageUrl, bitmap);
                }
            }
        }

        if (bitmap != null) {
            // On a cache hit the image is set and the callback fires synchronously on the caller's
            // thread.
            imageView.setImageBitmap(bitmap);
            if(callback != null){
                callback.onProvidTaskFinished(true);
            }
        } else {
            // The tag records the latest URL requested for this view. onPostExecute compares
            // against it so that a view reused for another URL does not receive a stale image.
            imageView.setTag(imageUrl);
            try {
                // The task ignores execute's params because it holds its own URL.
                new BitmapLoadTask(imageView, imageUrl, callback).execute();
            } catch (RejectedExecutionException e) {
                // If the executor rejects the task, the calling thread sleeps one second and
                // retries once. A second rejection or an interrupt is swallowed, and then neither
                // the image nor the callback is delivered.
                try {
                    // スレッド解放待ち
                    Thread.sleep(1000);
                    // 写真再リクエスト
                    new BitmapLoadTask(imageView, imageUrl, callback).execute();
                } catch (InterruptedException ie) {
                    // Do nothing.
                } catch (RejectedExecutionException e1) {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * 画像取得用のAsyncTask
     */
    private static final class BitmapLoadTask extends
            AsyncTask<String, Void, byte[]> {

        /**
         * 読み取ったビットマップを受け取るImageView
         */
        private final WeakReference<ImageView> mReference;

        /**
         * 読み取るメインイメージのUrl
         */
        private final String mImageUrl;

        /**
         * ImageView以外への通知が必要な場合に使用する
         */
        private final ImageProvideCallback mCallback;

        /**
         * コンストラクタ
         *
         * @param imageView
         * @param url
         */
        BitmapLoadTask(final ImageView imageView, final String url, final ImageProvideCallback callback) {
            // Held weakly so that a pending download does not keep a discarded view alive.
            mReference = new WeakReference<ImageView>(imageView);
            mImageUrl = url;
            mCallback = callback;
        }

        @Override
        protected byte[] doInBackground(final String... params) {
            byte[] binary = null;

            InputStream is = null;
            // A malformed URL or an I/O failure is printed and yields null, which onPostExecute
            // reports as failure. Any stream that was opened is closed in the finally block.
            try {
                is = readImage(mImageUrl);
                if (is != null) {
                    binary = readAllBytes(is);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return binary;
        }

        @Override
        protected void onPostExecute(final byte[] binary) {
            Bitmap bitmap = null;
            if (binary != null) {
                // キャッシュに登録
                if (CACHE_BIN.get(mImageUrl) == null) {
                    // Each level is filled only when absent, so a task for the same URL that
                    // finished earlier keeps its entry.
                    CACHE_BIN.put(mImageUrl, binary);
                }

                // Decoding runs here on the main thread. Bytes that fail to decode are still kept
                // in the byte cache.
                bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
                if (CACHE_BMP.get(mImageUrl) == null && bitmap != null) {
                    CACHE_BMP.put(mImageUrl, bitmap);
                }
            }

            if (mReference != null) {
                ImageView imageView = mReference.get();
                // The view update and the callback happen only when the view is still reachable
                // and still tagged with this URL; otherwise the result only goes into the caches.
                if (imageView != null && imageView.getTag().equals(mImageUrl)) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }

                    if (mCallback != null) {
                        // Reports false when the download or the decode failed; the view then
                        // keeps its current image.
                        mCallback.onProvidTaskFinished(bitmap != null);
                    }
                }
            }
        }

        /**
         * Stream→byte[]
         *
         * @param is
         *            対象Stream
         * @return ByteArrayOutputStreamから出力されたbyte[]
         * @throws IOException
         *             IOException
         */
        private static byte[] readAllBytes(final InputStream is) throws IOException {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            while (true) {
                // Reads up to 1024 bytes per pass until read returns -1 at the end of the stream.
                int length = is.read(buf);
                if (length < 0) {
                    break;
                }
                result.write(buf, 0, length);
            }
            return result.toByteArray();
        }



        /**
         * イメージを取得します。
         * @param url
         * @return
         * @throws MalformedURLException
         * @throws IOException
         */
        private static InputStream readImage(String url) throws IOException {
            String basicAuth = null;
            // Credentials written before a single "@" are moved into a Basic Authorization header.
            // With user:pw between the scheme and "@", and host/path after it, the request goes to
            // the scheme plus host/path, with user:pw Base64-encoded. Any scheme other than https
            // is rebuilt as http. With no "@", or with more than one, the URL is used as given.
            if (url.contains("@")) {
                String[] urlParts = url.split("@");
                if (urlParts.length == 2) {
                    url = "http://" + urlParts[1];
                    basicAuth = urlParts[0].replace("http://", "");
                    if (urlParts[0].indexOf("https://") > -1) {
                        url = "https://" + urlParts[1];
                        basicAuth = urlParts[0].replace("https://", "");
                    }
                }
            }
            URL myFileUrl = new URL(url);
            URLConnection conn = myFileUrl.openConnection();
            // Connect and read both use the timeout from CommonHttpClient.
            conn.setConnectTimeout(CommonHttpClient.TIMEOUT_MILLIS);
            conn.setReadTimeout(CommonHttpClient.TIMEOUT_MILLIS);
            if (basicAuth != null) {
                byte[] auth = basicAuth.getBytes();
                String encode = Base64.encodeToString(auth, Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + encode);
            }
            conn.connect();
            // The caller owns the returned stream and closes it.
            return conn.getInputStream();
        }
    }
}
