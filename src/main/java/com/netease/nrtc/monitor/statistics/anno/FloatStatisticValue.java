/*
 * Float statistic that reads and writes its value as a parcel float and takes it from the first
 * element of an argument array. Only null falls back to the default, so 0.0f counts as a real
 * value.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Float statistic; only null counts as unset.
 */
public class FloatStatisticValue extends StatisticValue<Float> {

    public FloatStatisticValue(String name, Float defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Float readFromParcel(Parcel in) {
        return in.readFloat();
    }

    @Override
    protected boolean shouldUseDefault(Float value) {
        return value == null;
    }

    @Override
    public void setValueFromArray(Object[] array) {
        // Only array[0] is read; an element that is not a Float fails the cast with
        // ClassCastException.
        this.setValue((Float) array[0]);
    }

    @Override
    public void writeToParcel(Parcel dest) {
        dest.writeFloat(this.getValue());
    }
}
