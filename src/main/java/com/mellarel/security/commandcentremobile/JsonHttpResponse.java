/*
 * An HttpResponse whose body is parsed JSON; its raw Data is always null. ExpectHttpStatusCode
 * reads this JSON for server error details.
 */
package com.mellarel.security.commandcentremobile;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonHttpResponse extends HttpResponse {
    public final JSONObject jsonObject;
    
    public JsonHttpResponse(int statusCode, JSONObject jsonObject, Map<String, List<String>> headers){
        super(statusCode, null ,headers);
        this.jsonObject = jsonObject;
    }
}
