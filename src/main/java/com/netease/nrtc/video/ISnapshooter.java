package com.netease.nrtc.video;

import android.graphics.Bitmap;

/**
 * Receives the bitmap a renderer captured for a snapshot; bitmap is null on failure.
 */
public interface ISnapshooter {
    void onSnapshotData(boolean isSoftDecode, Bitmap bitmap);
}
