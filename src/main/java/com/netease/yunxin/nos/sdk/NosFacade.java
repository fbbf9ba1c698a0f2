/*
 * Static entry point for uploads. setupOnce stores a NosComponent, routes logging to its callback
 * and initializes the core; it must run before any upload. The single-file uploadSync runs on the
 * calling thread and fetches a token when none is given. The list overload zips the paths into a
 * temporary archive, wraps the callback so the archive is deleted on success, failure or cancel,
 * and passes it to the single-file overload. buildFormatUrl fills the configured download template
 * from a token.
 */
package com.netease.yunxin.nos.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.netease.yunxin.nos.core.NosInitializer;
import com.netease.yunxin.nos.core.NosTokenFetcher;
import com.netease.yunxin.nos.util.NosLogger;
import com.netease.yunxin.nos.util.NosZipUtils;
import com.netease.yunxin.nos.upload.NosUploadEngine;
import com.netease.yunxin.nos.upload.NosUploadTask;

import java.io.File;
import java.util.List;

public class NosFacade {

    private static final String TAG = "NosFacade";

    private static final String BUCKET_NAME_PLACE_HOLDER = "{bucket}";
    private static final String OBJECT_PLACE_HOLDER = "{object}";

    /**
     * Holds the shared component; its context is the application context when it was built through
     * NosComponent.Builder.
     */
    @SuppressLint("StaticFieldLeak")
    private static NosComponent sNosComponent;

    /**
     * Synchronized so concurrent setups install one component at a time. A null component is
     * ignored, and an existing one is kept unless overwrite is true. The core initializer runs
     * again on every replacement.
     */
    public static synchronized void setupOnce(NosComponent component, boolean overwrite) {
        if (component == null) {
            return;
        }
        if (sNosComponent != null && !overwrite) {
            return;
        }
        boolean overWrite = sNosComponent != null;

        // The callback is set before logging so the setup message already goes through the new
        // component's callback.
        NosLogger.logCallback = component.getLogCallback();
        NosLogger.log(TAG,
                "setup nos sdk , build info [ branch :master , commit : e561be4 , date : Thu Aug 13 15:06:17 2020 , host : dev@build-host.example ] , overWrite : "
                        .concat(String.valueOf(overWrite)));
        sNosComponent = component;
        NosInitializer.getInstance().init();
    }

    public static NosComponent getNosComponent() {
        return sNosComponent;
    }

    public static void uploadSync(String appKey,
                                  String accid,
                                  String path,
                                  Object target,
                                  NosToken token,
                                  UploadCallback callback) {
        // Each failure before the task starts is reported through callback with code -1, and the
        // method then returns; a null callback makes it silent.
        if (!checkComponent(target, callback)) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            if (callback != null) {
                callback.onFailure(target, -1, "file is dir , try zip or use #uploadSync(List<String> , Object , NosToken , UploadCallback)");
            }
            return;
        }
        if (token == null) {
            // Fetches a token for the app key and account when none was passed; the check below
            // handles a fetch that yields null.
            token = NosTokenFetcher.fetchToken(appKey, accid);
        }
        NosUploadEngine engine = NosUploadEngine.Holder.getInstance();
        if (token == null) {
            if (callback != null) {
                callback.onFailure(target, -1, "token is null");
            }
            return;
        }
        NosUploadTask task = new NosUploadTask(engine.context, path, target, callback);
        task.token = token;
        // run is called directly, so the upload runs on the calling thread and this method returns
        // only after it.
        task.run();
    }

    public static void uploadSync(String appKey,
                                  String accid,
                                  List<String> paths,
                                  Object target,
                                  NosToken token,
                                  UploadCallback callback) {
        if (!checkComponent(target, callback)) {
            return;
        }
        String zipDir = NosZipUtils.getZipCacheDir(sNosComponent.getContext());
        // nanoTime in the name gives each call its own archive file in the shared cache directory.
        File zipFile = new File(zipDir, System.nanoTime() + "_nos.zip");
        // removes the temporary zip once the upload has finished
        UploadCallback delegate = new UploadCallback() {
            @Override
            public void onProgress(Object target, long current, long total) {
                if (callback == null) {
                    return;
                }
                callback.onProgress(target, current, total);
            }

            @Override
            public void onSuccess(Object target, String url) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                if (callback == null) {
                    return;
                }
                callback.onSuccess(target, url);
            }

            @Override
            public void onFailure(Object target, int errorCode, String msg) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                if (callback == null) {
                    return;
                }
                callback.onFailure(target, errorCode, msg);
            }

            @Override
            public void onCanceled(Object target) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                if (callback == null) {
                    return;
                }
                callback.onCanceled(target);
            }
        };
        // A zip failure reaches the caller through the delegate with the stack trace as message,
        // and the delegate also deletes any partly written archive.
        try {
            NosZipUtils.zip(paths, zipFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            delegate.onFailure(target, -1, Log.getStackTraceString(e));
            return;
        }
        // Because the delegate is passed on, an early return in the single-file overload, such as
        // for a null token, still deletes the archive through onFailure, even when the caller's
        // callback is null.
        uploadSync(appKey, accid, zipFile.getAbsolutePath(), target, token, delegate);
    }

    /**
     * Without a component, the unfilled default template is returned. Example: template
     * "{bucket}/{object}" with bucket "b" and object "o" yields "b/o".
     */
    public static String buildFormatUrl(NosToken token) {
        if (sNosComponent == null) {
            return NosComponent.DOWNLOAD_URL_FORMAT_DEFAULT;
        }

        String downloadUrlFormat = sNosComponent.getDownloadUrlFormat();
        downloadUrlFormat = downloadUrlFormat
                .replace(BUCKET_NAME_PLACE_HOLDER, token.getBucket())
                .replace(OBJECT_PLACE_HOLDER, token.getObjectName());
        return downloadUrlFormat;
    }

    private static boolean checkComponent(Object target, UploadCallback callback) {
        if (sNosComponent == null) {
            if (callback != null) {
                callback.onFailure(target, -1, "please call setup(NosComponent nosComponent) first");
            }
            return false;
        }
        return true;
    }
}
