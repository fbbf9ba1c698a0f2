/*
 * Send-side voice statistics with no fields beyond the inherited per-user ones.
 */
package com.netease.nrtc.engine.rawapi;

public class VoiceTxStatistics extends RtcStatistics {
}
