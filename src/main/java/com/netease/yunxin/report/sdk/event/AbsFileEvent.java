/*
 * Extends a report event with an attached file: the origin files are zipped, the zip is uploaded,
 * and the returned URL is sent in the event JSON under getUrlKey. File upload failures are counted
 * apart from report failures, but they are capped by the same retryCount limit and use the same
 * backoff as the base class.
 */
package com.netease.yunxin.report.sdk.event;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsFileEvent extends AbsEvent{

    private int fileRetriedCount = 0;
    private String fileUrl;

    private File zipFile;

    public final void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public final boolean fileUploaded() {
        // A null URL means no upload has succeeded yet.
        return fileUrl != null;
    }

    /**
     * 获取需要上传的文件
     */
    public abstract List<String> getOriginFiles();

    public final boolean zipFileExists() {
        return zipFile != null && zipFile.exists();
    }

    public final void setZipFile(File zipFile) {
        this.zipFile = zipFile;
    }

    public final File getZipFile() {
        return zipFile;
    }

    public final void markFileRetry() {
        fileRetriedCount++;
    }

    public boolean fileRetryUseUp() {
        return fileRetriedCount > fileRetryCount();
    }

    public int nextRetryFileTime() {
        return calculateRetryTime(fileRetriedCount);
    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // putOpt skips a null value, so the key is absent until an upload has returned a URL.
        json.putOpt(getUrlKey(), fileUrl);
        return json;
    }

    private int fileRetryCount() {
        return retryCount();
    }

    /**
     * 是否需要删除日志原始log文件
     */
    public boolean deleteOriginFile() {
        return false;
    }

    public String getUrlKey() {
        return "filename";
    }


}
