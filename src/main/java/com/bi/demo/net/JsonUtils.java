/*
 * Builds the text stored in NormalDataEntity.data from an action name and its field map.
 */
package com.bi.demo.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class JsonUtils {

    /**
     * The stored form of an event: {"<action>": {...data}}, which BiService reads back by action.
     */
    public static String getContentJson(String pAction, HashMap<String, Object> data) throws JSONException {
        // Readers get the fields back with new JSONObject(data).getJSONObject(action), as the
        // tests' fields helpers do.
        return new JSONObject().put(pAction, new JSONObject(data)).toString();
    }
}
