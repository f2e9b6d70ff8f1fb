/*
 * Holds one training plan parsed from JSON and derives three per-game counts from keglType,
 * compared against codes from the KeglType enum. Each count getter returns a fixed number for the
 * two named codes and a third number for any other code. getAllScore weights the three counts into
 * one total.
 */
package com.jalvilin.kissone.dataModels;

import com.jalvilin.kissone.enums.KeglType;

import java.io.Serializable;

import org.json.JSONObject;

public class KeglTrainInfo implements Serializable {
    public int planId;
    public int keglType = 0;
    public String trainTime;
    public int period;
    public String createTime;

    public KeglTrainInfo() {

    }

    /**
     * Each key is read only when present, so an absent key keeps its default (keglType 0). A value
     * of the wrong type, or a null json, throws, and the catch then skips that key and every later
     * one.
     */
    public KeglTrainInfo(JSONObject json) {
        try {
            if (json.has("planId")) {
                planId = json.getInt("planId");
            }
            if (json.has("keglType")) {
                keglType = json.getInt("keglType");
            }
            if (json.has("trainTime")) {
                trainTime = json.getString("trainTime");
            }
            if (json.has("period")) {
                period = json.getInt("period");
            }
            if (json.has("createTime")) {
                createTime = json.getString("createTime");
            }
        } catch (Exception ex) {

        }
    }

    public int getGame1Count() {
        if (keglType == KeglType.KeglTypeControl.getCode()) {
            return 24;
        } else if (keglType == KeglType.KeglTypeBaofa.getCode()) {
            return 34;
        }
        return 20;
    }

    public int getGame2Count() {
        if (keglType == KeglType.KeglTypeControl.getCode()) {
            return 21;
        } else if (keglType == KeglType.KeglTypeBaofa.getCode()) {
            return 28;
        }
        return 31;
    }

    public int getGame3Count() {
        if (keglType == KeglType.KeglTypeControl.getCode()) {
            return 30;
        } else if (keglType == KeglType.KeglTypeBaofa.getCode()) {
            return 21;
        }
        return 15;
    }

    /**
     * The weights are 4, 3 and 1. With the Control code the total is 24*4 + 21*3 + 30 = 189, with
     * Baofa it is 34*4 + 28*3 + 21 = 241, and with any other code it is 20*4 + 31*3 + 15 = 188.
     */
    public int getAllScore() {
        return getGame1Count() * 4 + getGame2Count() * 3 + getGame3Count();
    }
}
