/*
 * Holds one test result read from JSON: duration, three game scores, an index and the submit time.
 * getTotalScore adds up the three scores.
 */
package com.jalvilin.kissone.dataModels;

import java.io.Serializable;

import org.json.JSONObject;

public class KeglResultInfo implements Serializable {
    public int duration;
    public int score1;
    public int score2;
    public int score3;
    public int index;
    public String submitTime;

    public KeglResultInfo(){}

    /**
     * Each key is optional; absent or null keys keep 0 or null.
     */
    public KeglResultInfo( JSONObject jsonObject ){
        try{
            if( hasValidObject(jsonObject, "duration") ) duration = jsonObject.getInt("duration");
            if( hasValidObject(jsonObject, "game1Score") ) score1 = jsonObject.getInt("game1Score");
            if( hasValidObject(jsonObject, "game2Score") ) score2 = jsonObject.getInt("game2Score");
            if( hasValidObject(jsonObject, "game3Score") ) score3 = jsonObject.getInt("game3Score");
            if( hasValidObject(jsonObject, "index") ) index = jsonObject.getInt("index");
            if( hasValidObject(jsonObject, "submitTime") ) submitTime = jsonObject.getString("submitTime");
        }catch (Exception e){}
    }

    public int getTotalScore(){
        return score1 + score2 + score3;
    }

    /**
     * True only for a key that is present and not null. JSON nulls are therefore skipped, instead
     * of throwing in getInt and aborting the remaining fields.
     */
    private boolean hasValidObject( JSONObject jsonObject, String value ){
        if( jsonObject.has(value) ) {
            return !jsonObject.isNull(value);
        }
        return false;
    }
}
