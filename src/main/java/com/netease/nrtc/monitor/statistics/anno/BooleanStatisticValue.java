/*
 * Boolean statistic that crosses a Parcel as a single byte, 1 for true and 0 for false. Only null
 * counts as unset, so getValue falls back to the default only then.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

public class BooleanStatisticValue extends StatisticValue<Boolean> {

    public BooleanStatisticValue(String name,Boolean defaultValue){
        super(name,defaultValue);
    }
    @Override
    public Boolean readFromParcel(Parcel in) {
        return readBoolean(in);
    }

    public Boolean readBoolean(Parcel in){
        // Any byte other than 1 reads as false; writeToParcel only ever writes 0 or 1.
        return in.readByte() == 1;
    }
    @Override
    protected boolean shouldUseDefault(Boolean value) {
        return isNullValue(value);
    }

    protected boolean isNullValue(Boolean value){
        return value==null;
    }

    @Override
    public void setValueFromArray(Object[] array) {
        this.setValue((Boolean) array[0]);
    }

    @Override
    public void writeToParcel(Parcel dest) {
        dest.writeByte((byte) (this.getValue() ? 1 : 0));
    }
}
