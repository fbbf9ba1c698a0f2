/*
 * Base for events that carry a rate-control identity: tag groups events of one type, while times
 * and period give the allowed count per window, defaulting to 10 reports per 10 seconds. The
 * request id joins the JSON only when a subclass supplies a key name.
 */
package com.netease.yunxin.report.sdk.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持上报频率管理基础事件
 */
public abstract class AbsFrequencyEvent extends AbsEvent {

    private final static int DEFAULT_PERIOD_SECOND = 10;
    private final static int DEFAULT_TIMES = 10;

    /**
     * id，类型唯一标识编号,用于频率控制
     */
    private long frequencyId = -1L;
    private boolean disableFrequency = false;

    public void setRequestId(long frequencyId) {
        this.frequencyId = frequencyId;
    }

    public long getRequestId() {
        return frequencyId;
    }

    public boolean isDisableFrequency() {
        return disableFrequency;
    }

    public void setDisableFrequency(boolean disableFrequency) {
        this.disableFrequency = disableFrequency;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // With the default null key, putOpt writes nothing, so the id, which is -1 unless set,
        // stays out of the payload.
        json.putOpt(getRequestIdKey(), getRequestId());
        return json;
    }

    @Override
    public abstract void extraJson(JSONObject extra) throws JSONException;

    public String getRequestIdKey() {
        return null;
    }

    /**
     * 频率管理，唯一标识，同类型事件使用同一个tag
     */
    public abstract String tag();

    /**
     * 一个周期内允许上报的次数
     * 非必须。
     */
    public int times() {
        return DEFAULT_TIMES;
    }

    /**
     * 频率管理周期 ，单位s
     * 非必须。
     */
    public int period() {
        return DEFAULT_PERIOD_SECOND;
    }

}
