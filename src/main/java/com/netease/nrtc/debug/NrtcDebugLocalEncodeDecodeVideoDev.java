/*
 * Fakes remote participants so that the engine decodes its own locally encoded video. prepare
 * announces synthetic user IDs to the engine and reports the stream types they subscribe to.
 * onReceiveVideo then hands each encoded frame back to the engine once for every synthetic user of
 * the matching stream type. prepare must run before frames are fed in. release empties the lists
 * and clears the prepared flag so that prepare can run again.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.NrtcEngine;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NetCodeConverter;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.video.encoder.CodecManager;
import com.netease.nrtc.voice.config.VoiceConfig;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;

public class NrtcDebugLocalEncodeDecodeVideoDev implements INrtcDebugLocalEncodeDecodeVideo {

    private static final String TAG = "NrtcDebugLocalEncodeDecodeVideoDev";

    /**
     * Base of every synthetic user ID; prepare offsets it by slot index and stream type.
     */
    private static final long UID = 1000000L;
    /**
     * Makes prepare run only once until release, and turns onReceiveVideo into a no-op until
     * prepare has run.
     */
    private boolean prepared;
    private NrtcEngine engine;
    private boolean isMeeting;
    /**
     * One entry per meeting slot, in order: 0 for each high-resolution slot, then 2 for each
     * low-resolution slot.
     */
    private final ArrayList<Integer> decodeVideoTypes = new ArrayList<>();
    private final ArrayList<Long> highResUidList = new ArrayList<>();
    private final ArrayList<Long> lowResUidList = new ArrayList<>();
    /**
     * Packet counters indexed by stream type; only slots 0 and 2 are used, and release does not
     * reset them.
     */
    private final int[] packIds = new int[3];

    @Override
    public void prepare(NrtcEngine engine, boolean meeting, int meetingType, int highResVideoCount, int lowResVideoCount) {
        // A second call before release adds no users and keeps the first engine and mode.
        if (prepared) {
            return;
        }
        Trace.i(TAG, "prepare , meeting :" + meeting + ", model : " + meetingType + " , high count:" + highResVideoCount + ", low count: " + lowResVideoCount);
        if (meeting) {
            // 高清 标清人数
            for (int i = 0; i < highResVideoCount; i++) {
                decodeVideoTypes.add(0);
            }
            for (int i = 0; i < lowResVideoCount; i++) {
                decodeVideoTypes.add(2);
            }


            if (meetingType == 1) // 模式 1 下区分高清和标清
            {
                for (int i = 0; i < decodeVideoTypes.size(); i++) {
                    // Example: with 2 high and 1 low slots the types are [0, 0, 2], which gives
                    // IDs 1000000, 1001000 and 1002002.
                    long uid = UID + i * 1000 + decodeVideoTypes.get(i);
                    if (decodeVideoTypes.get(i) == 0) {
                        highResUidList.add(uid);
                    } else if (decodeVideoTypes.get(i) == 2) {
                        lowResUidList.add(uid);
                    }
                }

            } else { // 其他模式下只有高清了
                // Low-resolution slots still take up indices, so [0, 0, 2] creates only 1000000
                // and 1001000, and lowResUidList stays empty.
                for (int i = 0; i < decodeVideoTypes.size(); i++) {
                    long uid = UID + i * 1000 + decodeVideoTypes.get(i);
                    if (decodeVideoTypes.get(i) == 0) {
                        highResUidList.add(uid);
                    }
                }
            }

            // Each synthetic user is announced as joined before the subscription list is reported.
            for (Long uid : lowResUidList) {
                engine.onPeopleJoined(uid, new PeopleJoinInfo(NEMediaEngine.version(), 0, 1));
            }

            for (Long uid : highResUidList) {
                engine.onPeopleJoined(uid, new PeopleJoinInfo(NEMediaEngine.version(), 0, 1));
            }

            // One entry per stream type that has at least one user, so zero counts for both types
            // report an empty list.
            ArrayList<RemoteSubscribeLocalInfo> list = new ArrayList<>();

            if (!lowResUidList.isEmpty()) {
                list.add(new RemoteSubscribeLocalInfo(2, 0));
            }

            if (!highResUidList.isEmpty()) {
                list.add(new RemoteSubscribeLocalInfo(0, 0));
            }

            engine.onRemoteSubscribeCallback(list);

        } else {
            // Outside a meeting there is a single user: the engine first gets a connection built
            // from local parameters, then the join, then a subscription to stream type 0.
            highResUidList.add(UID);
            engine.onConnected(getConnectInfo());
            engine.onPeopleJoined(highResUidList.get(0), new PeopleJoinInfo(NEMediaEngine.version(), 0, 1));
            ArrayList<RemoteSubscribeLocalInfo> list = new ArrayList<>();
            RemoteSubscribeLocalInfo localInfo = new RemoteSubscribeLocalInfo(0, 0);
            list.add(localInfo);
            engine.onRemoteSubscribeCallback(list);
        }
        this.engine = engine;
        this.isMeeting = meeting;
        prepared = true;
    }

    @Override
    public boolean onReceiveVideo(byte[] buffer, int length, int encodeType, int degreeType) {
        // Before prepare the frame is dropped but still reported as handled.
        if (!this.prepared) {
            return true;
        }
        if (isMeeting) {
            // Frames of any type other than 0 or 2 are dropped; the counter for 0 or 2 advances
            // even when its user list is empty.
            if (encodeType == 0) {
                int streamType = 0;
                // 每帧只递增一次包序号, 所有用户共用
                int packId = ++packIds[streamType];
                for (long uid : highResUidList) {
                    engine.onReceiveVideo(buffer, uid, packId, length, encodeType, true);
                }

            } else if (encodeType == 2) {
                int streamType = 2;
                int packId = ++packIds[streamType];
                for (long uid : lowResUidList) {
                    engine.onReceiveVideo(buffer, uid, packId, length, encodeType, true);
                }
            }
        } else {
            // In the non-meeting case the frame goes to the single user, with degreeType passed in
            // the encode-type position.
            engine.onReceiveVideo(buffer, highResUidList.get(0), ++packIds[0], length, degreeType, true);
        }
        return true;
    }

    @Override
    public boolean requestRemoteKeyFrame(int streamType) {
        // Asks the engine for a key frame with 0 as the first argument and reports success; engine
        // is only set by prepare, so prepare must have run.
        engine.onForceIdrFrame(0, streamType);
        return true;
    }

    @Override
    public void release() {
        // prepare appends to these lists, so clearing them keeps a later prepare from stacking new
        // slots on the old ones.
        this.prepared = false;
        decodeVideoTypes.clear();
        highResUidList.clear();
        lowResUidList.clear();
        Trace.i(TAG, "release ");
    }

    /**
     * Uses the local audio and video settings and the local protocol version for both sides of the
     * connection.
     */
    private ConnectInfo getConnectInfo() {
        ConnectInfo connectInfo = new ConnectInfo();
        connectInfo.setAudioParameter(VoiceConfig.getAudioParameter(false));
        connectInfo.setVideoParameter(CodecManager.getVideoParameter(false));
        connectInfo.setVideoResolution(CodecManager.getVideoResolution(false));
        connectInfo.setMyProtocolVersion(NEMediaEngine.version());
        connectInfo.setOtherProtocolVersion(NEMediaEngine.version());
        connectInfo.setOtherScreenResolution(0);
        connectInfo.setOtherNetType(NetCodeConverter.toEngineNetType(10));
        return connectInfo;
    }
}
