package com.netease.nrtc.sdk.common;

/**
 * Handed to the app's video frame filter with each frame; it carries nothing yet.
 */
public class VideoFilterParameter {
}
