/*
 * Report event that copies audio processing figures into its own JSON object when built, then
 * merges that object's entries into the report's extra JSON. It goes through the cycle reporter
 * and is stamped with its creation time.
 */
package com.netease.nrtc.event.apm;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.stats.ApmStats;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Audio processing figures of the voice engine. The pooled stats are read at once and recycled.
 */
public class ApmEvent extends AbsEvent {
    private final JSONObject stats = new JSONObject();

    public ApmEvent(ApmStats apmStats) {
        // The values must be written before recycle; after that call the apmStats instance must
        // not be read again.
        apmStats.writeToJson(EngineConfig2.appContext, stats);
        apmStats.recycle();
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // Copies each top-level entry as it is, so a key already present in extra is overwritten.
        for (Iterator<String> keys = stats.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extra.put(key, stats.get(key));
        }
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
