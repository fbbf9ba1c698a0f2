/*
 * Int-array statistic with a null default, where a null or zero-length array counts as unset.
 * Values go through Parcel's int-array format. appendToJson reads one array directly from a Parcel
 * and adds it to a JSON array, either flattened or nested depending on the layout fixed at
 * construction.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public class IntArrayStatisticValue extends StatisticValue<int[]> {
    /**
     * A value of 0 puts each int into the outer JSON array and 1 adds them as one nested array;
     * any other value adds nothing.
     */
    private int jsonLayout;
    public IntArrayStatisticValue(String name, int jsonLayout) {
        super(name, null);
        this.jsonLayout=jsonLayout;
    }
    public int[] readIntArray(Parcel in){
        return in.createIntArray();
    }

    @Override
    public int[] readFromParcel(Parcel in) {
        return this.readIntArray(in);
    }



    protected boolean isEmptyArray(int []value){
        return value==null || value.length==0;
    }
    @Override
    protected boolean shouldUseDefault(int[] value) {

        return isEmptyArray(value);
    }

    @Override
    public void appendToJson(JSONArray array, Parcel in) {
        int []values=this.readIntArray(in);
        // Parcel.createIntArray returns null when a null array was written, so that entry adds
        // nothing to the JSON.
        if(values==null){
            return;
        }
        // For example, values {3, 4} add 3 and 4 as two elements with layout 0, and one element
        // [3,4] with layout 1.
        if(this.jsonLayout==0){
            for(int v:values){
                array.put(v);
            }

        }else if(this.jsonLayout==1){
            JSONArray nested=new JSONArray();
            for(int v:values){
                nested.put(v);
            }
            array.put(nested);

        }
    }


    @Override
    public void setValueFromArray(Object[] array) {
        setValue((int[]) array[0]);
    }

    @Override
    public void writeToParcel(Parcel dest) {
        dest.writeIntArray(this.getValue());
    }
}
