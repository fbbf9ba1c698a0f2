/*
 * Long statistic that reads and writes its value as a parcel long and takes it from the first
 * element of an argument array. Only null falls back to the default, so 0L counts as a real value.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Long statistic; only null counts as unset.
 */
public class LongStatisticValue extends StatisticValue<Long> {

    public LongStatisticValue(String name, Long defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Long readFromParcel(Parcel in) {
        return in.readLong();
    }

    @Override
    protected boolean shouldUseDefault(Long value) {
        return value == null;
    }

    @Override
    public void setValueFromArray(Object[] array) {
        // Only array[0] is read; an element that is not a Long fails the cast with
        // ClassCastException.
        this.setValue((Long) array[0]);
    }

    @Override
    public void writeToParcel(Parcel dest) {
        dest.writeLong(this.getValue());
    }
}
