/*
 * Serializes a VideoFrame2 into a byte array and reads it back, using one of three wire layouts
 * chosen by a version number 0, 1 or 2. Packer and Unpacker each hold their own Marshallable.
 * Every call rewraps it around the given array and then advances it with push or pop calls, so the
 * returned position is the number of bytes written or read. Version 0 uses a 20-byte header of
 * data length, timestamp, width and height. Versions 1 and 2 use a 24-byte header that starts with
 * its own length and carries frame type, codec, layer and extra info, and version 2 also stores an
 * orientation byte.
 */
package com.netease.nrtc.video.coding;

import com.netease.nrtc.video.VideoFrame2;
import com.netease.yunxin.base.marshaller.Marshallable;
import com.netease.yunxin.base.trace.Trace;

public class VideoPacket {


    /**
     * 帧数据打包类
     */
    public static class Packer {
        /**
         * Rewrapped around the output array on every pack call, so calls on one Packer must not
         * overlap.
         */
        private Marshallable marshallable = new Marshallable();
        /**
         * 帧数据打包
         *
         * @param frame   帧信息
         * @param out     存放打包后的数据的buffer
         * @param version 打包版本号（0、1、2）
         * @return 如果成功，返回打包后数据的长度；失败，返回-1
         */
        public int pack(VideoFrame2 frame, final byte[] out, int version) {
            // Each case builds the whole packet in one pass; any version other than 0, 1 or 2
            // falls through to -1.
            switch (version) {
                case 0:
                    return packVer0(frame, out);
                case 1:
                    return packVer1(frame, out);
                case 2:
                    return packVer2(frame, out);
            }

            return -1;
        }

        /**
         * 0版本的打包，头部长度20字节
         */
        private int packVer0(VideoFrame2 frame, final byte[] out) {
            // The header is 4 (data length) + 8 (timestamp) + 4 + 4 (width, height) = 20 bytes, so
            // 1000 bytes of frame data need an out array of at least 1020.
            int packetLen = 20 + frame.dataLen;
            if (out.length < packetLen) {
                return -1;
            }

            marshallable.wrap(out);
            // The first field is the payload length rather than a header length, which is how
            // unpackVer0 learns how many bytes to copy.
            marshallable.pushInt(frame.dataLen).pushInt64(frame.timestamp).pushInt(frame.width).pushInt(frame.height).pushBytes(frame.data, frame.dataLen);

            return marshallable.position();
        }

        /**
         * 1版本的打包，头部长度24字节
         */
        private int packVer1(VideoFrame2 frame, final byte[] out) {
            // The header is 4 (header length) + 8 (timestamp) + 2 + 2 (width, height) + 4 single
            // bytes + 4 (extra info) = 24 bytes.
            int packetLen = 24 + frame.dataLen;
            if (out.length < packetLen) {
                return -1;
            }

            marshallable.wrap(out);
            // Width and height are narrowed to short, so dimensions above 32767 do not survive.
            // The fourth single byte is written as 0 in this version.
            marshallable.pushInt(24).pushInt64(frame.timestamp).pushShort((short) frame.width).pushShort((short) frame.height)
                    .pushByte(frame.frameType).pushByte(frame.codecType).pushByte(frame.layerIndex).pushByte((byte) 0).pushInt(frame.extraInfo).pushBytes(frame.data, frame.dataLen);

            return marshallable.position();
        }

        /**
         * 2版本的打包，头部长度24字节，包含旋转信息
         */
        private int packVer2(VideoFrame2 frame, final byte[] out) {
            int packetLen = 24 + frame.dataLen;
            if (out.length < packetLen) {
                return -1;
            }

            marshallable.wrap(out);

            // The rotation becomes one byte in the slot that version 1 fills with 0; the rest of
            // the layout matches version 1.
            byte orientation = RotationConverter.toOrientation(frame.rotation);

            marshallable.pushInt(24).pushInt64(frame.timestamp)
                    .pushShort((short) frame.width).pushShort((short) frame.height)
                    .pushByte(frame.frameType).pushByte(frame.codecType)
                    .pushByte(frame.layerIndex).pushByte(orientation).pushInt(frame.extraInfo).pushBytes(frame.data, frame.dataLen);

            return marshallable.position();
        }
    }

    /**
     * 帧数据解包类
     */
    public static class Unpacker {
        /**
         * Rewrapped around the input array on every unpack call, so calls on one Unpacker must not
         * overlap.
         */
        private Marshallable marshallable = new Marshallable();
        /**
         * 帧数据解包
         *
         * @param in      要解包的数据
         * @param length  要解包的数据的长度
         * @param out     帧数据解包到的VideoFrame2对象
         * @param version 解包版本号（0、1、2）
         * @return 成功，返回已读取的数据长度; 失败，返回-1
         */
        public int unpack(final byte[] in, int length, VideoFrame2 out, int version) {
            switch (version) {
                case 0:
                    return unpackVer0(in, length, out);
                case 1:
                    return unpackVer1(in, length, out);
                case 2:
                    return unpackVer2(in, length, out);
            }

            return -1;
        }

        private int unpackVer2(byte[] in, int length, VideoFrame2 out) {
            try {
                // Reading starts at the beginning of in. The payload length is not stored in the
                // packet, so it is the caller's length minus the header length read first, e.g.
                // 1024 - 24 = 1000.
                marshallable.unmarshall(in);

                int headerLen = marshallable.popInt();
                out.dataLen = length - headerLen;

                out.timestamp = marshallable.popInt64();
                out.width = marshallable.popShort();
                out.height = marshallable.popShort();
                out.frameType = marshallable.popByte();
                out.codecType = marshallable.popByte();
                out.layerIndex = marshallable.popByte();
                byte orientation = marshallable.popByte();
                // Only the two low bits of the stored byte are kept, so fromOrientation always
                // receives a value from 0 to 3.
                out.rotation = RotationConverter.fromOrientation((byte) (orientation & 0xff & 0x03));
                out.extraInfo = marshallable.popInt();

                // Seeking to headerLen finds the payload even when the header declares more than
                // the 24 bytes read above.
                marshallable.position(headerLen);
                // out.data must already be large enough to hold dataLen bytes.
                marshallable.popBytes(out.data, out.dataLen);

                return marshallable.position();

            } catch (Exception e) {
                Trace.e("VideoPacket", "unpackVer2 error, in->" + length + ", error->" + e.getMessage());
                return -1;
            }
        }

        private int unpackVer1(final byte[] in, int length, VideoFrame2 out) {

            try {
                marshallable.unmarshall(in);
                int headerLen = marshallable.popInt();
                out.dataLen = length - headerLen;
                out.timestamp = marshallable.popInt64();
                out.width = marshallable.popShort();
                out.height = marshallable.popShort();
                out.frameType = marshallable.popByte();

                out.codecType = marshallable.popByte();
                out.layerIndex = marshallable.popByte();
                // 版本1中旋转字节未使用
                marshallable.popByte();
                out.extraInfo = marshallable.popInt();
                marshallable.popBytes(out.data, out.dataLen);

                return marshallable.position();
            } catch (Exception e) {
                Trace.e("VideoPacket", "unpackVer1 error, in->" + length + ", error->" + e.getMessage());
                return -1;
            }
        }

        private int unpackVer0(final byte[] in, int length, VideoFrame2 out) {
            try {
                marshallable.unmarshall(in);
                // Here the payload length comes from the packet itself, so the length argument is
                // used only in the error log.
                out.dataLen = marshallable.popInt();
                out.timestamp = marshallable.popInt64();
                // Width and height were written as 4-byte ints and are cut to short when read.
                out.width = (short) marshallable.popInt();
                out.height = (short) marshallable.popInt();
                marshallable.popBytes(out.data, out.dataLen);

                return marshallable.position();
            } catch (Exception e) {
                Trace.e("VideoPacket", "unpackVer0 error, in->" + length + ", error->" + e.getMessage());
                return -1;
            }
        }

    }
}
