/*
 * Holds a reply's result, message, and its RecordInfo records in data.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

/**
 * 返回数据的结构
 */
public class RecordInfos {
    public String result;
    public String message;
    public List<RecordInfo> data;
}
