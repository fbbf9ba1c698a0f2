/*
 * A single-method callback that receives one uid as a long.
 */
package com.netease.nrtc.utility;

public interface UidConsumer {
    void accept(long uid);
}
