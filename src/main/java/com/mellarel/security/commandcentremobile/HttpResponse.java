/*
 * Holds a status code, the raw body bytes and the header values for each header name. Data is null
 * for JsonHttpResponse, which carries its body as parsed JSON instead.
 */
package com.mellarel.security.commandcentremobile;

import java.util.List;
import java.util.Map;

public class HttpResponse {
    public final int StatusCode;
    public final byte[] Data;
    public final Map<String, List<String>> Headers;
    
    public HttpResponse(int statusCode, byte[] data, Map<String, List<String>> headers){
        StatusCode = statusCode;
        Data = data;
        Headers = headers;
    }

    public int getStatusCode() {
        return StatusCode;
    }
}
