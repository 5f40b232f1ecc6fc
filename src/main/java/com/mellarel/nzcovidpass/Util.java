/*
 * Reads a JSON value as text, or returns null when the key is absent.
 */
package com.mellarel.nzcovidpass;

import org.json.JSONObject;

class Util {

    public static String optStringNullable(JSONObject jsonObject, String key) {
        Object value = jsonObject.opt(key);
        return value == null ? null : value.toString();
    }

}
