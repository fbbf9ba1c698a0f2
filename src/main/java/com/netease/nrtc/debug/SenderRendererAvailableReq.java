/*
 * Debug request whose answer carries a collection of string tags plus a single tag. An observer
 * registered for this class replies through resp, which passes a Result to the callback.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

import java.util.Collection;

@Keep
public class SenderRendererAvailableReq extends NRtcDebugReq<SenderRendererAvailableReq.Result> {

    @Keep
    public SenderRendererAvailableReq(DebugReqCallback<Result> callback) {
        super(callback);
    }

    @Keep
    public static class Result {

        private Collection<String> tags;
        private String tag;

        /**
         * Stores both references as given, without copying the collection.
         */
        public Result(Collection<String> tags, String tag) {
            this.tags = tags;
            this.tag = tag;
        }

        @Keep
        public Collection<String> getTags() {
            return tags;
        }

        @Keep
        public String getTag() {
            return tag;
        }
    }
}
