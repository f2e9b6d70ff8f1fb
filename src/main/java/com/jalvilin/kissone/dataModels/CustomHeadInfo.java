/*
 * Plain holder for one selectable head item's flag, ids and url.
 */
package com.jalvilin.kissone.dataModels;

public class CustomHeadInfo {
    public boolean checked;
    public int itemId;
    public int resId;
    public String url;
}
