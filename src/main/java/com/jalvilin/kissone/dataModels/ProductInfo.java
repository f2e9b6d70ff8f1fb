/*
 * Holds one product entry parsed from JSON. toyName, toyType and userToyId are all required and
 * are read in that order, so the first missing or mistyped key leaves it and the later fields at
 * null or 0.
 */
package com.jalvilin.kissone.dataModels;

import org.json.JSONObject;

public class ProductInfo {
    public String toyName;
    public int toyType;
    public int userToyId;

    public ProductInfo() {

    }

    public ProductInfo(JSONObject json) {
        try {
            toyName = json.getString("toyName");
            toyType = json.getInt("toyType");
            userToyId = json.getInt("userToyId");
        } catch (Exception ex) {

        }
    }
}
