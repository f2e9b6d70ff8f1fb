/*
 * Serializable holder for one recording, the row type that RecordDataHelper writes and reads back.
 * It has no logic.
 */
package com.jalvilin.kissone.dataModels;

import java.io.Serializable;

/**
 * 录音实体类
 */
public class RecordInfo implements Serializable {
    public int id;
    public String name;
    public String path;
    public long duration;
    public String cover;
    public String createTime;
}
