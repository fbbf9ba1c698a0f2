/*
 * String statistic that reads and writes its value as a parcel string and takes it from the first
 * element of an argument array. Only null falls back to the default, so an empty string counts as
 * set.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * String statistic; only null counts as unset.
 */
public class StringStatisticValue extends StatisticValue<String> {

    public StringStatisticValue(String name, String defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public String readFromParcel(Parcel in) {
        return in.readString();
    }

    @Override
    protected boolean shouldUseDefault(String value) {
        return value == null;
    }

    @Override
    public void setValueFromArray(Object[] array) {
        // Only array[0] is read; an element that is not a String fails the cast with
        // ClassCastException.
        this.setValue((String) array[0]);
    }

    @Override
    public void writeToParcel(Parcel dest) {
        dest.writeString(this.getValue());
    }
}
