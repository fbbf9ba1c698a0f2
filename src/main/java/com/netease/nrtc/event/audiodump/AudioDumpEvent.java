/*
 * File event that passes a list of dump file paths to the report SDK, marks the source files for
 * deletion, adds no extra JSON and is sent through the cycle reporter.
 */
package com.netease.nrtc.event.audiodump;

import com.netease.yunxin.report.sdk.event.AbsFileEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONObject;

import java.util.List;

/**
 * The voice engine's audio processing dumps of a session, uploaded as one zip.
 */
public class AudioDumpEvent extends AbsFileEvent {
    private final List<String> files;

    public AudioDumpEvent(List<String> files) {
        // The list is kept by reference, not copied, so later changes by the caller show up in
        // getOriginFiles.
        this.files = files;
        setTime(System.currentTimeMillis());
    }

    @Override
    public List<String> getOriginFiles() {
        return files;
    }

    @Override
    public boolean deleteOriginFile() {
        // Returning true asks the report SDK to delete the source files.
        return true;
    }

    @Override
    public void extraJson(JSONObject extra) {
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
