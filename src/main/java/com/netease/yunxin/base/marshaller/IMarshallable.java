/*
 * Contract for objects that write into and read from byte arrays.
 */
package com.netease.yunxin.base.marshaller;

public interface IMarshallable {
    int marshall(byte[] buffer);

    void unmarshall(byte[] buffer);
}
