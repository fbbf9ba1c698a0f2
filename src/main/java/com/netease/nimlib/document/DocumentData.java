/*
 * Holds one document-conversion record. The setters store raw ids, sizes and integer codes, and
 * the getters turn the codes into DocTransFileType, DocTransState and DocTransImageType enums on
 * each call. setPicInfoJson parses a JSON array into DocPicInfo entries. getTransCodedImageInfo
 * searches those entries by quality. getTransCodedUrl builds the image URL for one page from
 * urlPrefix, the quality value, the page number and an extension chosen from transType.
 */
package com.netease.nimlib.document;

import android.text.TextUtils;

import com.netease.nimlib.util.JsonMapParser;
import com.netease.nimlib.sdk.document.model.DMData;
import com.netease.nimlib.sdk.document.model.DMDocTransQuality;
import com.netease.nimlib.sdk.document.model.DMPicInfo;
import com.netease.nimlib.sdk.document.model.DocTransFileType;
import com.netease.nimlib.sdk.document.model.DocTransImageType;
import com.netease.nimlib.sdk.document.model.DocTransState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文档转换信息
 */

public class DocumentData implements DMData
{

    private String docId;
    private String docName;
    private String urlPrefix;

    private long docSize;
    private long transSize;

    private int docType;
    private int transStat; // 转换状态
    private int transType; // 转换类型

    private int pageNum;
    /**
     * The raw JSON is kept alongside the list parsed from it, but no getter returns it.
     */
    private String picInfoJson;

    private String extra;
    /**
     * Null until setPicInfoJson is first called, so getPicInfoList returns null for a record whose
     * picture info was never set.
     */
    private List<DMPicInfo> picInfoList;

    public void setDocId(String docId)
    {
        this.docId = docId;
    }

    public void setDocName(String docName)
    {
        this.docName = docName;
    }

    public void setUrlPrefix(String urlPrefix)
    {
        this.urlPrefix = urlPrefix;
    }

    public void setDocSize(long docSize)
    {
        this.docSize = docSize;
    }

    public void setDocType(int docType)
    {
        this.docType = docType;
    }

    public void setTransStat(int transStat)
    {
        this.transStat = transStat;
    }

    public void setTransType(int transType)
    {
        this.transType = transType;
    }

    public void setTransSize(long transSize)
    {
        this.transSize = transSize;
    }

    public void setPageNum(int pageNum)
    {
        this.pageNum = pageNum;
    }

    public void setPicInfoJson(String picInfoJson)
    {
        this.picInfoJson = picInfoJson;
        // Replaced with a new list on every call, so a null or empty string leaves an empty list,
        // not the previous entries.
        picInfoList = new ArrayList<>();
        if (!TextUtils.isEmpty(picInfoJson))
        {
            try
            {
                // If parsing fails on a later element, the entries already added stay in the list
                // and the error is swallowed.
                JSONArray jsonArray = JsonMapParser.parseArray(picInfoJson);
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DocPicInfo picInfo = new DocPicInfo();
                    picInfo.setDuration(JsonMapParser.getLong(jsonObject, "duration"));
                    picInfo.setHeight(JsonMapParser.getLong(jsonObject, "height"));
                    picInfo.setWidth(JsonMapParser.getLong(jsonObject, "width"));
                    picInfo.setTypeValue(JsonMapParser.getLong(jsonObject, "type"));
                    picInfo.setSize(JsonMapParser.getLong(jsonObject, "size"));
                    picInfoList.add(picInfo);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    @Override
    public String getDocId()
    {
        return docId;
    }

    @Override
    public String getDocName()
    {
        return docName;
    }

    @Override
    public String getUrlPrefix()
    {
        return urlPrefix;
    }

    @Override
    public long getDocSize()
    {
        return docSize;
    }

    @Override
    public DocTransFileType getDocType()
    {
        return DocTransFileType.typeOfValue(docType);
    }

    @Override
    public DocTransState getTransStat()
    {
        return DocTransState.typeOfValue(transStat);
    }

    @Override
    public DocTransImageType getTransType()
    {
        return DocTransImageType.typeOfValue(transType);
    }

    @Override
    public long getTransSize()
    {
        return transSize;
    }

    @Override
    public int getPageNum()
    {
        return pageNum;
    }

    @Override
    public String getExtra()
    {
        return extra;
    }

    @Override
    public List<DMPicInfo> getPicInfoList()
    {
        return picInfoList;
    }

    @Override
    public DMPicInfo getTransCodedImageInfo(DMDocTransQuality type)
    {
        // Guards the never-set null case and the empty case, and both return null.
        if (picInfoList != null && !picInfoList.isEmpty())
        {
            for (DMPicInfo picInfo : picInfoList)
            {
                // Matches on the numeric quality value and returns the first entry found, so
                // duplicate qualities after the first are never returned.
                if (picInfo.getType().getValue() == type.getValue())
                {
                    return picInfo;
                }
            }
        }
        return null;
    }

    @Override
    public String getTransCodedUrl(int pageNumber, DMDocTransQuality type)
    {
        // Valid pages are 1 through pageNum, so a record with pageNum 0 throws for every page.
        if (pageNumber <= 0 || pageNumber > pageNum)
        {
            throw new RuntimeException("pageNumber must between 1 and getPageNum()");
        }
        // Example: urlPrefix "doc", quality value 2, page 3 and transType 11 give "doc_2_3.png".
        return urlPrefix + "_" + type.getValue() + "_" + pageNumber + "." + getFileExtension();
    }

    /**
     * Every transType other than 11 yields "jpg".
     */
    private String getFileExtension()
    {
        // 转换类型 11 为 png
        if (transType == 11)
        {
            return "png";
        }
        return "jpg";
    }

}
