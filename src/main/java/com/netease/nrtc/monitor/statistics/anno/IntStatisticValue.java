/*
 * Integer statistic that reads and writes its value as a parcel int and takes it from the first
 * element of an argument array. Only null falls back to the default, so 0 counts as a real value.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Integer statistic; only null counts as unset.
 */
public class IntStatisticValue extends StatisticValue<Integer> {

    public IntStatisticValue(String name, Integer defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Integer readFromParcel(Parcel in) {
        return in.readInt();
    }

    @Override
    protected boolean shouldUseDefault(Integer value) {
        return value == null;
    }

    @Override
    public void setValueFromArray(Object[] array) {
        // Only array[0] is read; an element that is not an Integer fails the cast with
        // ClassCastException.
        this.setValue((Integer) array[0]);
    }

    @Override
    public void writeToParcel(Parcel dest) {
        dest.writeInt(this.getValue());
    }
}
