/*
 * Writes snapshot bitmaps as JPEG files and reports the outcome through SnapshotCallback.
 * onSnapshotData picks a file path only for soft-decoded snapshots. saveBitmap compresses and
 * writes the bitmap there, and deliverSnapshot turns the returned path into a success or failure
 * callback. Paths come from createFilePath, which prefers the app's external "snapshot" directory
 * and falls back to an internal one.
 */
package com.netease.nrtc.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.SystemPermissionUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Util which implements ISnapshooter and save data  into local disk
 * only support storage  and external storage file path
 */
public class SnapshotSaver implements ISnapshooter {

    public interface SnapshotCallback {
        /**
         * called when local snapshot call back
         *
         * @param success true if snapshot success
         * @param pngFile path of the saved jpeg file
         */
        void onSnapshot(boolean success, String pngFile);
    }

    /**
     * Shared by all instances so two snapshots taken in the same second still get distinct file
     * names.
     */
    private static AtomicInteger sequence = new AtomicInteger(0);

    private Context context;
    private SnapshotCallback callback;

    public SnapshotSaver(Context context, SnapshotCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Without soft decode the name stays null, so saveBitmap returns null and the callback reports
     * failure.
     */
    @Override
    public void onSnapshotData(boolean isSoftDecode, Bitmap bitmap) {
        String name = null;
        if (isSoftDecode) {
            name = createFilePath(context);
        }

        deliverSnapshot(name, bitmap);
    }

    private void deliverSnapshot(String name, Bitmap bitmap) {
        // A null or empty path means failure: the callback then gets false and null, otherwise
        // true and the written path.
        String filePath = saveBitmap(name, bitmap);
        // callback
        if (callback != null) {
            if (StringUtils.isNotEmpty(filePath)) {
                callback.onSnapshot(true, filePath);
            } else {
                callback.onSnapshot(false, null);
            }
        }
    }

    /*
     * 保存Bitmap图片(JPEG)到指定路径
     * @param name
     * @param bitmap Bitmap对象
     * @return 生成Bitmap对象的全路径，失败返回null
     */
    private String saveBitmap(String name, Bitmap bitmap) {
        String ret = null;
        // Returns before the finally block, so on this path the bitmap is not recycled.
        if (bitmap == null || TextUtils.isEmpty(name)) {
            return ret;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the whole image is encoded in memory before the
        // file is opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(name));
            bufferedOutputStream.write(bos.toByteArray());
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            // The finally block still runs after this return, closing the stream a second time and
            // recycling the bitmap.
            return name;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Once past the early check, the bitmap is recycled whether the write succeeded or
            // not, so it cannot be drawn afterwards.
            bitmap.recycle();
        }

        return ret;
    }

    private String createFilePath(Context context) {
        String nowTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date());
        // Names follow snapshot_<year_month_day_hour_minute_second>_<sequence>.jpeg, with the time
        // formatted in the default locale.
        String pngFileName = "snapshot_" + nowTime + "_" + sequence.getAndIncrement() + ".jpeg";
        String snapshotDir = null;

        // External storage is used only when the write permission check passes and
        // getExternalFilesDir returns a directory.
        if (SystemPermissionUtils.checkWriteExternalStoragePermission(context)) {
            File snapshotExternalDir = context.getExternalFilesDir("snapshot");
            if (snapshotExternalDir != null) {
                snapshotDir = snapshotExternalDir.getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(snapshotDir)) {
            Trace.w("Snapshooter", "get snapshot  external dir failed , so try create internal dir");
            File snapshotInternalDir = context.getDir("snapshot", Context.MODE_PRIVATE);
            if (snapshotInternalDir != null) {
                snapshotDir = snapshotInternalDir.getAbsolutePath();
            }
        }

        if (TextUtils.isEmpty(snapshotDir)) {
            Trace.e("Snapshooter", "create snapshot file path failed ");
            return null;
        }
        File pngFile = new File(snapshotDir, pngFileName);
        // The path is registered with File.deleteOnExit before anything is written to it.
        pngFile.deleteOnExit();
        return pngFile.getAbsolutePath();
    }
}
