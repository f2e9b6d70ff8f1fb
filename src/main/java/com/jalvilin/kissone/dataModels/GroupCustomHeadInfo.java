/*
 * Groups head items; getItems creates an empty list on first access instead of returning null.
 */
package com.jalvilin.kissone.dataModels;

import java.util.ArrayList;
import java.util.List;

public class GroupCustomHeadInfo {
    public List<CustomHeadInfo> items;

    public List<CustomHeadInfo> getItems(){
        if( items == null ) items = new ArrayList<>();
        return items;
    }
}
