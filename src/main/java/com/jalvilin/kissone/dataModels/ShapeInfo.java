/*
 * Plain holder of the three values that ShapeDBHelper.insert stores as one table row.
 */
package com.jalvilin.kissone.dataModels;

public class ShapeInfo {
    public long shapeId;
    public int shapeIndex;

    public long timeStamp;
}
