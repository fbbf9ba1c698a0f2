/*
 * Keeps report events in two queues: onceList holds events waiting to be sent, and retryList holds
 * events already collected for a report and still waiting for a reply. toJson moves each
 * reportable event from the first queue to the second and serializes the second queue. markRetry
 * then either empties the second queue or ages its events. File events stay in onceList until
 * their file is uploaded or their file retries run out. The two next-time methods give the
 * shortest wait among pending events, with Integer.MAX_VALUE meaning nothing is pending.
 */
package com.netease.yunxin.report.sdk.tracker;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.event.AbsFileEvent;
import com.netease.yunxin.report.sdk.event.IEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbsEventTracker {
    /**
     * Same value the next-time methods return when no event is waiting, though they use the
     * Integer.MAX_VALUE literal themselves.
     */
    public final static int NONE_TIME = Integer.MAX_VALUE;
    /**
     * 等待发送的一次性事件
     */
    protected ArrayList<AbsEvent> onceList = new ArrayList<>();
    /**
     * 正在等待回复的事件
     */
    protected ArrayList<AbsEvent> retryList = new ArrayList<>();

    public abstract String eventName();

    /**
     * Only sees onceList, so file events already moved to retryList are not returned.
     */
    public ArrayList<AbsFileEvent> findAllNeedUploadFileEvent() {
        ArrayList<AbsFileEvent> list = new ArrayList<>();
        for (IEvent event : onceList) {
            if (event instanceof AbsFileEvent) {
                list.add((AbsFileEvent) event);
            }
        }
        return list;
    }

    public void addEvent(IEvent event) {
        // Anything that is not an AbsEvent fails here with a ClassCastException.
        onceList.add((AbsEvent) event);
    }

    /**
     * A false result drops every waiting event; a true result adds one attempt to each event and
     * removes it once its retries are used up.
     */
    public void markRetry(boolean result) {
        if (!result) {
            retryList.clear();
            return;
        }
        Iterator<AbsEvent> iterator = retryList.iterator();
        while (iterator.hasNext()) {
            AbsEvent event = iterator.next();
            event.markRetry();
            if (event.retryUseUp()) {
                iterator.remove();
            }
        }

    }

    /**
     * Returns the smallest wait, so waits of 3000 and 500 give 500.
     */
    public int nextRetryTime() {
        if (retryList.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        int min = Integer.MAX_VALUE;
        for (AbsEvent event : retryList) {
            int t = event.nextRetryTime();
            if (min > t) {
                min = t;
            }
        }
        return min;
    }

    /**
     * Only file events count, and as a side effect those whose file retries are used up are
     * removed; a queue holding only plain events still returns Integer.MAX_VALUE.
     */
    public int nextRetryFileTime() {
        if (onceList.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        int min = Integer.MAX_VALUE;
        Iterator<AbsEvent> iterator = onceList.iterator();
        while (iterator.hasNext()) {
            AbsEvent event = iterator.next();
            if (event instanceof AbsFileEvent) {
                AbsFileEvent fileEvent = (AbsFileEvent) event;
                if (fileEvent.fileRetryUseUp()) {
                    iterator.remove();
                    continue;
                }
                int t = fileEvent.nextRetryFileTime();
                if (min > t) {
                    min = t;
                }
            }
        }
        return min;
    }

    public void clear() {
        onceList.clear();
        retryList.clear();
    }

    /**
     * Collected events stay in retryList after this call, so markRetry must follow or they are
     * serialized again next time.
     */
    public Object toJson() throws JSONException {
        ArrayList<AbsEvent> result = collectAvailableEvents();
        if (result == null || result.isEmpty()) {
            //没有数据
            return null;
        }
        return collectJson(result);
    }

    protected Object collectJson(ArrayList<AbsEvent> result) throws JSONException {
        // One event gives a bare JSON object and two or more give a JSONArray, so callers must
        // handle both types.
        if (result.size() == 1) {
            //只有一个的时候直接返回对象
            return result.get(0).toJson();
        }
        return convertEventToJsonArray(result);
    }

    protected JSONArray convertEventToJsonArray(ArrayList<AbsEvent> result) throws JSONException {
        JSONArray json = new JSONArray();
        for (AbsEvent event : result) {
            json.put(event.toJson());
        }
        return json;
    }

    /**
     * 收集可用的事件 上传失败的事件 会累加到重试队列的末尾
     */
    private ArrayList<AbsEvent> collectAvailableEvents() {
        // File events whose file is not uploaded stay queued, and events that cannot report yet
        // are kept for a later pass. The live retryList is returned, not a copy.
        Iterator<AbsEvent> it = onceList.iterator();
        while (it.hasNext()) {
            AbsEvent next = it.next();
            if (next instanceof AbsFileEvent && !((AbsFileEvent) next).fileUploaded()) {
                //没有上传完成 不进行上报动作
                if (((AbsFileEvent) next).fileRetryUseUp()) {
                    //用完直接删掉
                    it.remove();
                }
                continue;
            }
            if (next.canReport()) {
                retryList.add(next);
                it.remove();
            }
        }
        return retryList;
    }
    /**
     * Only ids that are zero or negative are filled in, in both queues, so ids an event already
     * carries are kept.
     */
    public void configBaseInfo(long cid, long uid){
        for (AbsEvent event : onceList) {
            if (event.getCid() <= 0) {
                event.setCid(cid);
            }
            if (event.getUid() <= 0) {
                event.setUid(uid);
            }
        }
        for (AbsEvent event : retryList) {
            if (event.getCid() <= 0) {
                event.setCid(cid);
            }
            if (event.getUid() <= 0) {
                event.setUid(uid);
            }
        }
    }

}
