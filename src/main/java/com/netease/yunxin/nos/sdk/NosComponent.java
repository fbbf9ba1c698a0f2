/*
 * Holds the configuration for uploads: the application context, the app key, the log callback, and
 * the endpoints for address lookup, upload, token fetching, upload host verification and download
 * URL building. Instances come only from Builder, which starts every endpoint at its DEFAULT
 * constant and copies its values in build. Because the chained setters are private, the fields are
 * set only during build and are read afterwards through the getters. NosFacade keeps one instance
 * for the whole process.
 */
package com.netease.yunxin.nos.sdk;

import android.content.Context;

public class NosComponent {

    public static final String LBS_LINK_DEFAULT = "https://wannos.127.net/lbs";
    public static final String UPLOAD_LINK_DEFAULT = "https://nosup-hz1.127.net";
    public static final String TOKEN_URL_DEFAULT = "https://statistic.live.126.net/sdklog/getToken";
    public static final String UPLOAD_VERIFY_HOST_DEFAULT = "nosup-hz1.127.net";
    /**
     * The {bucket} and {object} placeholders are replaced by NosFacade.buildFormatUrl with the
     * token's bucket and object name.
     */
    public static final String DOWNLOAD_URL_FORMAT_DEFAULT = "{bucket}.nosdn.127.net/{object}";

    private Context context;
    private String appKey;
    private LogCallback logCallback;
    private String lbsLink;
    private String uploadDefaultLink;
    private String tokenURL;
    private String uploadVerifyHost;
    private String downloadUrlFormat;

    private NosComponent(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    private NosComponent logCallback(LogCallback logCallback) {
        this.logCallback = logCallback;
        return this;
    }

    private NosComponent lbsLink(String lbsLink) {
        this.lbsLink = lbsLink;
        return this;
    }

    private NosComponent uploadDefaultLink(String uploadDefaultLink) {
        this.uploadDefaultLink = uploadDefaultLink;
        return this;
    }

    private NosComponent tokenURL(String tokenURL) {
        this.tokenURL = tokenURL;
        return this;
    }

    private NosComponent uploadVerifyHost(String uploadVerifyHost) {
        this.uploadVerifyHost = uploadVerifyHost;
        return this;
    }

    private NosComponent downloadUrlFormat(String downloadUrlFormat) {
        this.downloadUrlFormat = downloadUrlFormat;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public LogCallback getLogCallback() {
        return logCallback;
    }

    public String getLbsLink() {
        return lbsLink;
    }

    public String getUploadDefaultLink() {
        return uploadDefaultLink;
    }

    public String getTokenURL() {
        return tokenURL;
    }

    public String getUploadVerifyHost() {
        return uploadVerifyHost;
    }

    public String getDownloadUrlFormat() {
        return downloadUrlFormat;
    }

    /**
     * NosFacade.setupOnce installs this as the SDK logger's callback, so every log line passes
     * through it.
     */
    public interface LogCallback {
        void log(int level, String tag, String content);
    }

    public static class Builder {

        private Context context;
        private String appKey;
        private LogCallback logCallback;
        private String lbsLink = LBS_LINK_DEFAULT;
        private String uploadDefaultLink = UPLOAD_LINK_DEFAULT;
        private String tokenURL = TOKEN_URL_DEFAULT;
        private String uploadVerifyHost = UPLOAD_VERIFY_HOST_DEFAULT;
        private String downloadUrlFormat = DOWNLOAD_URL_FORMAT_DEFAULT;

        /**
         * Keeps the application context instead of the given one, so a component held statically
         * does not retain an activity. A null context throws here.
         */
        public Builder(Context context, String appKey) {
            this.context = context.getApplicationContext();
            this.appKey = appKey;
        }

        /**
         * Fields never set on the builder carry their DEFAULT values. A null passed to a builder
         * setter replaces the default with null.
         */
        public NosComponent build() {
            return new NosComponent(context, appKey)
                    .lbsLink(lbsLink)
                    .uploadDefaultLink(uploadDefaultLink)
                    .tokenURL(tokenURL)
                    .uploadVerifyHost(uploadVerifyHost)
                    .downloadUrlFormat(downloadUrlFormat)
                    .logCallback(logCallback);
        }

        /**
         * Each setter returns this for chaining and may be called in any order before build; a
         * later call overwrites an earlier one.
         */
        public Builder logCallback(LogCallback logCallback) {
            this.logCallback = logCallback;
            return this;
        }

        public Builder tokenURL(String tokenURL) {
            this.tokenURL = tokenURL;
            return this;
        }

        public Builder lbsLink(String lbsLink) {
            this.lbsLink = lbsLink;
            return this;
        }

        public Builder uploadDefaultLink(String uploadDefaultLink) {
            this.uploadDefaultLink = uploadDefaultLink;
            return this;
        }

        public Builder uploadVerifyHost(String uploadVerifyHost) {
            this.uploadVerifyHost = uploadVerifyHost;
            return this;
        }

        public Builder downloadUrlFormat(String downloadUrlFormat) {
            this.downloadUrlFormat = downloadUrlFormat;
            return this;
        }
    }
}
