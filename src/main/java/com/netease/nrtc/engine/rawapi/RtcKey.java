/*
 * Pairs a parameter name with the Class of its value, so two keys with the same name but different
 * value types are different keys.
 */
package com.netease.nrtc.engine.rawapi;

import java.io.Serializable;

/**
 * A parameter name with the type of its value.
 */
public class RtcKey<T> implements Serializable {
    private final String name;
    private final Class<T> type;

    public RtcKey(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * Equal only when both name and type match; a key built with a null name or type makes equals
     * and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RtcKey && ((RtcKey<?>) obj).name.equals(name)
                && ((RtcKey<?>) obj).type.equals(type);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, so equal keys always hash alike.
        return name.hashCode() * 31 + type.hashCode();
    }
}
