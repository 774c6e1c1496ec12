/*
 * Downloads a url to a file with OkHttp, reports progress and remembers finished downloads so they
 * can be reused. Builder holds the settings and listener lists, and the Downloader setters write
 * into it. start() resolves the path and name, then looks up the url in the PrefManager cache,
 * which exists only when an activity is set. On a miss it shows an optional dialog and runs the
 * request on AsyncTask's executor. A network interceptor counts bytes as writeResponseBodyToDisk
 * copies the body, and onSavedFile records url to file name; every listener call is posted to the
 * main-thread Handler.
 */
package ir.zalrevik.app.downloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class Downloader {
    private final String TAG = Downloader.class.getSimpleName();


    /**
     * Holds all settings, the derived download path and file name, and the listener lists; one
     * Builder belongs to one Downloader, whose setters mutate it.
     */
    public static class Builder implements Serializable {
        public String url;
        public String fileName;
        public boolean isUrlAsName;
        public File downloadPath;
        public OnDownloadListener onDownloadListener;
        public OnSaveFileListener onSaveFileListener;
        public OnSuccessListener onSuccessListener;
        /**
         * Caching also needs a PrefManager, so with no activity nothing is looked up or recorded
         * even when this is true.
         */
        public boolean isEnableCache = true;

        protected PrefManager prefManager;
        protected ProgressDialog progressDialog;
        /**
         * True by default, but with no progressDialog and no activity showProgressDialog still
         * returns null.
         */
        protected boolean isShowProgressDialog = true;
        public Activity activity;
        protected Object tag;
        /**
         * Bound to the main looper, so every posted listener call runs on the UI thread whichever
         * thread posts it.
         */
        protected final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Copy-on-write lists let the background download iterate over a snapshot while listeners
         * are added from another thread.
         */
        private final List<OnDownloadListener> onDownloadListenerList = new CopyOnWriteArrayList<>();
        private final List<OnSuccessListener> onSuccessListenerList = new CopyOnWriteArrayList<>();

        /**
         * Fills the downloadPath and fileName fields before start() reads them, because the cache
         * check uses builder.downloadPath directly rather than the getter.
         */
        protected void handleStart() {
            getDownloadPath();
            getFileName();
        }

        /**
         * Lazily picks the app-specific external files dir when an activity is set, else the
         * public Downloads folder under external storage; the result is stored, so later activity
         * changes have no effect.
         */
        public File getDownloadPath() {
            if (downloadPath == null) {
                downloadPath = activity != null ? activity.getExternalFilesDir(null)
                        : new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS);
            }
            return downloadPath;
        }

        public String getFileName() {
            if (TextUtils.isEmpty(fileName) && url != null) {
                String[] urlParts = url.split("/");
                if (isUrlAsName) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Index 2 skips the scheme and the empty part between the slashes; with two or
                    // fewer parts only the last part is used.
                    if (urlParts.length > 2)
                        for (int i = 2; i < urlParts.length - 1; i++) {
                            stringBuilder.append(urlParts[i]).append("_");
                        }
                    stringBuilder.append(urlParts[urlParts.length - 1]);
                    fileName = stringBuilder.toString();
                } else {
                    fileName = urlParts[urlParts.length - 1];
                }
            }
            Log.e("TAG", "file name = " + fileName);
            return fileName;
        }

        /**
         * Returns null while no activity is set, which turns off both the cache lookup in start()
         * and the recording in onSavedFile.
         */
        protected PrefManager getPrefManager() {
            if (prefManager == null) {
                if (activity != null)
                    prefManager = new PrefManager(activity);
            }
            return prefManager;
        }

        public void addOnDownloadListener(OnDownloadListener listener) {
            onDownloadListenerList.add(listener);
        }

        /**
         * Merges the single-field listener into the list on each call, with contains preventing a
         * duplicate; nothing here removes entries.
         */
        public List<OnDownloadListener> getOnDownloadListenerList() {
            if (onDownloadListener != null && !onDownloadListenerList.contains(onDownloadListener))
                onDownloadListenerList.add(onDownloadListener);
            return onDownloadListenerList;
        }

        public void addOnSuccessListener(OnSuccessListener listener) {
            onSuccessListenerList.add(listener);
        }

        public List<OnSuccessListener> getOnSuccessListenerList() {
            if (onSuccessListener != null && !onSuccessListenerList.contains(onSuccessListener))
                onSuccessListenerList.add(onSuccessListener);
            return onSuccessListenerList;
        }


        /**
         * Passing null turns the dialog off entirely rather than falling back to a built-in one.
         */
        public void setProgressDialog(ProgressDialog value) {
            progressDialog = value;
            isShowProgressDialog = value != null;
        }


        /**
         * Order of choice: the supplied dialog, then a new non-cancelable horizontal dialog on the
         * activity, else null. It runs on the thread that called start().
         */
        protected ProgressDialog showProgressDialog() {
            if (isShowProgressDialog) {
                if (progressDialog != null) {
                    progressDialog.show();
                    return progressDialog;
                }
                if (activity != null) {
                    ProgressDialog dialog = new ProgressDialog(activity);
                    dialog.setTitle("درحال دانلود...");
                    dialog.setCancelable(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setProgress(0);
                    dialog.show();
                    return dialog;
                }
            }
            return null;
        }

    }

    protected final Builder builder;

    public Downloader(Builder builder) {
        // A null builder gives defaults with no activity: no cache, no built-in dialog, and the
        // public Downloads folder.
        this.builder = builder != null ? builder : new Builder();
    }

    public Downloader(){
        this(null);
    }

    public Downloader setShowProgressDialog(boolean isShowProgressDialog) {
        builder.isShowProgressDialog = isShowProgressDialog;
        return this;
    }

    public Downloader setUrl(String url) {
        builder.url = url;
        return this;
    }

    public Downloader setFileName(String fileName) {
        builder.fileName = fileName;
        return this;
    }

    /**
     * Only matters when no fileName has been set before getFileName first runs.
     */
    public void setUrlAsName(boolean urlAsName) {
        builder.isUrlAsName = urlAsName;
    }

    public Downloader setDownloadPath(File downloadPath) {
        builder.downloadPath = downloadPath;
        return this;
    }

    public Downloader setOnDownloadListener(OnDownloadListener onDownloadListener) {
        builder.onDownloadListener = onDownloadListener;
        return this;
    }

    public Downloader setOnSaveFileListener(OnSaveFileListener onSaveFileListener) {
        builder.onSaveFileListener = onSaveFileListener;
        return this;
    }
    public Downloader setOnSuccessListener(OnSuccessListener onSuccessListener) {
        builder.onSuccessListener = onSuccessListener;
        return this;
    }



    public void start() {
        builder.handleStart();
        /* Check cache (file is downloaded) */
        if (builder.isEnableCache && builder.getPrefManager() != null) {
            // The preferences map a url to the saved file name. A hit skips the network entirely,
            // and the name is resolved against the current downloadPath; a missing file is
            // downloaded again.
            String savedFileName = builder.getPrefManager().getValue(builder.url);
            // A null value means the url was never recorded and falls through to the network.
            if (savedFileName != null) {
                Log.e(TAG, "--- url is downloaded ---");
                File fileDownloaded = new File(builder.downloadPath, savedFileName);
                if (fileDownloaded.exists()) {
                    Log.e(TAG, "cache file = " + fileDownloaded.getPath());
                    onSavedFile(fileDownloaded);
                    return;
                }
            }
        }

        // The cache check runs first, so an empty url ends here with no dialog and no callback.
        if (TextUtils.isEmpty(builder.url))
            return;

        // Shown before the background work starts so it is visible for the whole download.
        final ProgressDialog progressDialog = builder.showProgressDialog();


        // Runs on the downloading thread for every read of the body. Example: 51200 of 102400
        // bytes prints 50% and sets the dialog to 50 of max 100, since the dialog counts in KiB to
        // keep the values within int.
        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void update(final long bytesRead, final long contentLength, boolean done) {
                System.out.println(bytesRead);
                System.out.println(contentLength);
                System.out.println("is done = " + done);
                if (contentLength != 0)
                    System.out.format("Download %d%% done\n", (100 * bytesRead) / contentLength);
                // Each read posts one runnable per listener, so callbacks arrive on the main
                // thread in read order.
                for (OnDownloadListener onDownloadListener : builder.getOnDownloadListenerList()) {
                    builder.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadListener.onDownload(bytesRead, contentLength);
                        }
                    });
                }
                if (progressDialog != null) {
                    builder.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMax((int) (contentLength / 1024));
                            progressDialog.setProgress((int) (bytesRead / 1024));
                        }
                    });
                 }

            }
        };
        // A new client is built per start(); the network interceptor swaps in a counting body, so
        // progress is reported as writeResponseBodyToDisk pulls bytes, not when headers arrive.
        final OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .build();


        // AsyncTask.execute(Runnable) uses the shared serial executor, so several start() calls
        // download one after another.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder()
                            .url(builder.url)
                            .build();

                    // Blocks this background thread until headers arrive; the body is read later
                    // in handleResponse.
                    Response response = client.newCall(request).execute();
                    handleResponse(response, progressDialog);
                } catch (IOException e) {
                    // A network failure closes the dialog, like a non-2xx answer, and calls no
                    // listener.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Non-2xx responses close the dialog and the response and call no listener.
     */
    private void handleResponse(Response response, ProgressDialog progressDialog) {
        if (!response.isSuccessful()) {
            if (progressDialog != null)
                progressDialog.dismiss();
            Log.e(TAG, "Unexpected code " + response);
            response.close();
            return;
        }
        if (response.body() != null) {
            final String fileName = builder.getFileName();
            final File downloadPath = builder.getDownloadPath();
            // Creates any missing parent folders; an existing folder is left as it is.
            builder.downloadPath.mkdirs();
            // Reading this body goes through ProgressResponseBody, so onDownload and onSaveFile
            // calls are interleaved during the same copy loop.
            File fileDownloaded = writeResponseBodyToDisk(response.body(), downloadPath, fileName, builder.onSaveFileListener);

            if (progressDialog != null)
                progressDialog.dismiss();
            // A null file from a failed write makes onSavedFile do nothing, so no cache entry and
            // no success call.
            onSavedFile(fileDownloaded);
        }
    }

    /**
     * Stores only the file name, not its path, so a cache hit is resolved against the current
     * downloadPath. Success listeners are posted even on a cache hit, so onSuccess runs after
     * start() returns.
     */
    private void onSavedFile(final File savedFile) {
        if (savedFile != null) {
            if (builder.getPrefManager() != null)
                builder.getPrefManager().setValue(builder.url, savedFile.getName());
            for (final OnSuccessListener onSuccessListener : builder.getOnSuccessListenerList()) {
                builder.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccessListener.onSuccess(savedFile, builder.url);
                    }
                });
            }
        }
    }

    /**
     * Copies the body in 4 KB chunks and returns the file, or null on any read, write or close
     * failure; fileSize is -1 when the server sends no length.
     */
    private File writeResponseBodyToDisk(ResponseBody body, File downloadPath, String fileName, final OnSaveFileListener saveFileListener) {
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            final File file = new File(downloadPath + File.separator + fileName);
            try {
                byte[] buffer = new byte[4096];

                final long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);

                    // Updates the running total and copies it into a final local so each posted
                    // runnable keeps the value at that moment.
                    final long finalFileSizeDownloaded = fileSizeDownloaded += read;
                    Log.d("Saved File", "file savedSize: " + finalFileSizeDownloaded + " of " + fileSize);
                    if (saveFileListener != null) {
                        builder.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveFileListener.onSaveFile(finalFileSizeDownloaded, fileSize);
                            }
                        });
                    }
                }
                outputStream.flush();

                return file;
            } catch (IOException e) {
                Log.e(TAG, "saving " + fileName + " failed", e);
                // Removes the partial file so a failed download is not reused later.
                file.delete();
                return null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // closing the streams failed
            return null;
        }
    }

    /**
     * Wraps the real body, passing through type and length, and counts bytes as they are read.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once, so every reader shares one counting source and one buffer and the total
            // covers the whole body.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                    // Reports on each read, including the final -1 with done true. Example: reads
                    // of 8192, 4000 and then -1 report (8192, false), (12192, false) and (12192,
                    // true).
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * current is bytes received from the network so far; total is the response length, -1 when
     * unknown.
     */
    public interface OnDownloadListener {
        void onDownload(long current, long total);
    }

    /**
     * current is bytes written to the file so far; total is the body length, -1 when unknown.
     */
    public interface OnSaveFileListener {
        void onSaveFile(long current, long total);
    }

    /**
     * Called on the main thread with the saved file and the url it came from, for both fresh
     * downloads and cache hits.
     */
    public interface OnSuccessListener {
        void onSuccess(File savedFile, String url);
    }
}
