/*
 * Plain Serializable holder of a name and two int fields, with no parsing or logic.
 */
package com.jalvilin.kissone.dataModels;

import java.io.Serializable;

public class MusicModelInfo implements Serializable {
    public String name;
    public int iconUrl;
    public int modelId;
}
