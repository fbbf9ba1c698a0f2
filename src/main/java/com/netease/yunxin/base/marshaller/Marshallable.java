/*
 * Serializes and deserializes primitives in little-endian byte order over one byte array, with a
 * single cursor shared by reads and writes. wrap or unmarshall installs the array and resets the
 * cursor to 0; each push writes at the cursor and each pop reads there, and both move it forward
 * by the value's width. No method checks bounds, so running past the array end throws
 * ArrayIndexOutOfBoundsException. marshall copies out the bytes written so far.
 */
package com.netease.yunxin.base.marshaller;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Marshallable implements IMarshallable {

  /**
   * Backing array, installed by wrap or unmarshall and never copied.
   */
  private byte[] mBuffer;
  /**
   * Next index to read or write; after pushes it equals the count of bytes written.
   */
  private int mPosition;

  /**
   * Least significant byte first, e.g. 0x01020304 is stored as 04 03 02 01.
   */
  void int2Byte(byte[] buffer, int index, int i) {
    buffer[index + 0] = (byte) (i >> 0);
    buffer[index + 1] = (byte) (i >> 8);
    buffer[index + 2] = (byte) (i >> 16);
    buffer[index + 3] = (byte) (i >> 24);
  }

  void short2Byte(byte[] buffer, int index, int i) {
    buffer[index + 0] = (byte) (i >> 0);
    buffer[index + 1] = (byte) (i >> 8);
  }

  void long2Byte(byte[] buffer, int index, long i) {
    buffer[index + 0] = (byte) (i >> 0);
    buffer[index + 1] = (byte) (i >> 8);
    buffer[index + 2] = (byte) (i >> 16);
    buffer[index + 3] = (byte) (i >> 24);
    buffer[index + 4] = (byte) (i >> 32);
    buffer[index + 5] = (byte) (i >> 40);
    buffer[index + 6] = (byte) (i >> 48);
    buffer[index + 7] = (byte) (i >> 56);
  }

  int getInt(byte[] buffer, int index) {
    return ((buffer[index + 0] & 0xFF) << 0)
        | ((buffer[index + 1] & 0xFF) << 8)
        | ((buffer[index + 2] & 0xFF) << 16)
        | ((buffer[index + 3] & 0xFF) << 24);
  }

  short getShort(byte[] buffer, int index) {
    // The cast keeps the sign, so bytes FF FF give -1.
    return (short) (((buffer[index + 0] & 0xFF) << 0) | ((buffer[index + 1] & 0xFF) << 8));
  }

  long getLong(byte[] buffer, int index) {
    // The 0xFFL masks make each byte a long, so shifts of 32 and above reach the high bytes
    // instead of wrapping as an int shift would.
    return ((buffer[index + 0] & 0xFFL) << 0)
        | ((buffer[index + 1] & 0xFFL) << 8)
        | ((buffer[index + 2] & 0xFFL) << 16)
        | ((buffer[index + 3] & 0xFFL) << 24)
        | ((buffer[index + 4] & 0xFFL) << 32)
        | ((buffer[index + 5] & 0xFFL) << 40)
        | ((buffer[index + 6] & 0xFFL) << 48)
        | ((buffer[index + 7] & 0xFFL) << 56);
  }

  public void wrap(byte[] buffer) {
    mBuffer = buffer;
    mPosition = 0;
  }

  @Override
  public int marshall(byte[] buffer) {
    // Copies only when the target can hold every written byte, yet returns the written length
    // either way.
    if (mPosition <= buffer.length) System.arraycopy(mBuffer, 0, buffer, 0, mPosition);
    return mPosition;
  }

  @Override
  public void unmarshall(byte[] buffer) {
    mBuffer = buffer;
    mPosition = 0;
  }

  public Marshallable pushByte(byte any) {
    mBuffer[mPosition++] = any;
    return this;
  }

  public byte popByte() {
    return mBuffer[mPosition++];
  }

  public Marshallable pushShort(short i) {
    short2Byte(mBuffer, mPosition, i);
    mPosition += 2;
    return this;
  }

  public short popShort() {
    short res = getShort(mBuffer, mPosition);
    mPosition += 2;
    return res;
  }

  public Marshallable pushInt(int i) {
    int2Byte(mBuffer, mPosition, i);
    mPosition += 4;
    return this;
  }

  public int popInt() {
    int res = getInt(mBuffer, mPosition);
    mPosition += 4;
    return res;
  }

  public Marshallable pushInt64(long i) {
    long2Byte(mBuffer, mPosition, i);
    mPosition += 8;
    return this;
  }

  public long popInt64() {
    long res = getLong(mBuffer, mPosition);
    mPosition += 8;
    return res;
  }

  public Marshallable pushBytes(byte[] buffer, int size) {
    System.arraycopy(buffer, 0, mBuffer, mPosition, size);
    mPosition += size;
    return this;
  }

  public Marshallable pushBytes(ByteBuffer buffer, int size) {
    ((Buffer) buffer).rewind();
    // Because of the rewind, bytes are read from the start of the ByteBuffer whatever its earlier
    // position.
    buffer.get(mBuffer, mPosition, size);
    mPosition += size;
    return this;
  }

  public void popBytes(byte[] bytes, int size) {
    System.arraycopy(mBuffer, mPosition, bytes, 0, size);
    mPosition += size;
  }

  public void popBytes(ByteBuffer buffer, int size) {
    ((Buffer) buffer).rewind();
    // Because of the rewind, bytes are written at the start of the ByteBuffer.
    buffer.put(mBuffer, mPosition, size);
    mPosition += size;
  }

  public void position(int index) {
    mPosition = index;
  }

  public int position() {
    return mPosition;
  }
}
