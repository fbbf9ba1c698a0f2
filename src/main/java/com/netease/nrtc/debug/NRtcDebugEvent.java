/*
 * Empty base type for the events the debug bridge dispatches; observers are keyed by the concrete
 * subclass.
 */
package com.netease.nrtc.debug;

abstract class NRtcDebugEvent {
}
