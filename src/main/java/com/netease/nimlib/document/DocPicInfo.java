/*
 * Holds the metadata of one transcoded document image: duration, height, width, quality type and
 * size. DocumentData fills each instance through the setters from one element of its picture-info
 * JSON array, and callers read it through the DMPicInfo getters.
 */
package com.netease.nimlib.document;

import com.netease.nimlib.sdk.document.model.DMDocTransQuality;
import com.netease.nimlib.sdk.document.model.DMPicInfo;

public class DocPicInfo implements DMPicInfo
{

    private long duration; // 时长
    private long height; // 高
    private long width; // 宽
    /**
     * Kept as the raw number; getType converts it to a DMDocTransQuality on every call, and
     * DocumentData compares that value when it searches for a quality.
     */
    private long typeValue;
    private long size; // 图片大小

    /**
     * 获取时长
     */
    @Override
    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }


    /**
     * 获取高
     */
    @Override
    public long getHeight()
    {
        return height;
    }

    public void setHeight(long height)
    {
        this.height = height;
    }

    /**
     * 获取宽
     */
    @Override
    public long getWidth()
    {
        return width;
    }

    public void setWidth(long width)
    {
        this.width = width;
    }

    @Override
    public DMDocTransQuality getType()
    {
        return DMDocTransQuality.typeOfValue(typeValue);
    }

    public void setTypeValue(long typeValue)
    {
        this.typeValue = typeValue;
    }

    /**
     * 获取图片大小
     */
    @Override
    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

}
