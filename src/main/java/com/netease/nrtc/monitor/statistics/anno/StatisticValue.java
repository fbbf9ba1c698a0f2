/*
 * Base for a named statistic that holds a current value and a default. Subclasses decide what
 * counts as unset, how the value is written to and read from a Parcel, and how a Parcel entry
 * becomes JSON. getValue returns the default whenever the stored value counts as unset, and
 * resetValue puts the default back.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public abstract class StatisticValue<T> {
    private String name;
    private T defaultValue;
    private T value;
    StatisticValue(String name,T defaultValue){
        this.defaultValue=defaultValue;
        this.name=name;
    }

    public final void setValue(T value){
        if(shouldUseDefault(value)){
            this.value=this.defaultValue;
        }
        this.value=value;
    }

    public final T getValue(){
        // For example, a zero-length int[] makes getValue return the default, which is null for
        // IntArrayStatisticValue.
        if(shouldUseDefault(this.value)){
            return this.defaultValue;
        }
        return this.value;
    }

    public final void resetValue(){
        this.value=this.defaultValue;
    }
    public String getName(){
        return name;
    }


    public abstract T readFromParcel(Parcel in);

    protected abstract boolean shouldUseDefault(T value);

    public void appendToJson(JSONArray array, Parcel in){
        // Puts the boxed value read from the Parcel in as one JSON element; the read has to
        // consume exactly what writeToParcel wrote, or later entries read from the wrong position.
        array.put(this.readFromParcel(in));
    }


    public abstract void setValueFromArray(Object[] array);

    public abstract void writeToParcel(Parcel dest);


    //true when the current value counts as unset
    public final boolean isEmpty(){
        return shouldUseDefault(this.getValue());
    }


}
