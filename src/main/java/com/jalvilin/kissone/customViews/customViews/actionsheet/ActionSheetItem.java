/*
 * Plain data for one action sheet row; ActionSheetCell treats an icon id of zero as no icon.
 */
package com.jalvilin.kissone.customViews.customViews.actionsheet;

public class ActionSheetItem {
    /**
     * 图标
     */
    public int logoId;
    /**
     * 头标题
     */
    public String title;
    /**
     * 尾标题颜色
     */
    public int textColorId;
    /**
     * 尾标图标
     */
    public int rightLogoId;
    /**
     * 是否可点击
     */
    public boolean canSelected;
}
