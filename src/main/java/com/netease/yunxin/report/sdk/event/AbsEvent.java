/*
 * Base for reportable events: holds the uid, cid and time written into the JSON payload, and
 * counts failed report attempts to decide when retrying stops and how long to wait. A reporter
 * calls markRetry after a failure, checks retryUseUp, and only then asks nextRetryTime, so the
 * delay grows with the attempts already made.
 */
package com.netease.yunxin.report.sdk.event;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传事件对象
 */
public abstract class AbsEvent implements IEvent {

    /**
     * 普通事件重试次数
     */
    public final static int NORMAL_RETRY_COUNT = 3;
    /**
     * 导入事件重试次数
     */
    public final static int IMPORT_RETRY_COUNT = 4;

    /**
     * 10s
     */
    public final static int BASE_TIME_MS = 10 * 1000;
    protected final static Random TIME_RANDOM = new Random();

    /**
     * 已重试次数
     */
    private int retriedCount = 0;

    private long uid;

    private long cid;

    private long time;

    final public void markRetry() {
        retriedCount++;
    }

    final public boolean retryUseUp() {
        // Strictly greater: with the default limit of 3, the fourth markRetry makes this true, so
        // three delayed retries are allowed.
        return retriedCount > retryCount();
    }

    /**
     * 函数需要确保markRetry在之前被使用过
     */
    final public int nextRetryTime() {
        return calculateRetryTime(retriedCount);
    }

    public final void setUid(long uid) {
        this.uid = uid;
    }

    public final void setCid(long cid) {
        this.cid = cid;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean canReport() {
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // Non-positive values are treated as unset and left out of the JSON.
        if (getUid() > 0) {
            obj.putOpt("uid", getUid());
        }
        if (getCid() > 0) {
            obj.putOpt("cid", getCid());
        }
        if (getTime() > 0) {
            obj.putOpt("time", getTime());
        }
        // Subclasses append their own fields after the base ones.
        extraJson(obj);
        return obj;
    }

    @Override
    public int retryCount() {
        return NORMAL_RETRY_COUNT;
    }

    @Override
    public String uniqueKey() {
        return null;
    }

    public long getUid() {
        return uid;
    }

    public long getCid() {
        return cid;
    }

    public long getTime() {
        return time;
    }

    /**
     * 前两次重试为2.5s到10s间的随机值，之后基线时间逐次翻倍并加上随机值
     */
    int calculateRetryTime(int i) {
        if (i < 2) {
            // Example: nextInt gives 0..9999, times 3/4 gives 0..7499, and adding 2500 gives
            // 2500..9999 ms.
            return TIME_RANDOM.nextInt(BASE_TIME_MS) * 3 / 4 + BASE_TIME_MS / 4;
        }
        // i = 2 gives 10000 plus up to 9999 ms; i = 3 gives 20000 to 39999 ms.
        int baseTime = (1 << (i-2)) * BASE_TIME_MS;
        return baseTime + TIME_RANDOM.nextInt(baseTime);
    }
}
