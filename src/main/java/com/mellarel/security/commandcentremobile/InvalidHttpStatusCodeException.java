/*
 * Checked exception for a response whose status code was not among the expected ones; it keeps
 * both the expected list and the actual code. Besides the message, it can carry a server result
 * code and a password-change JSON object. Only the five-argument constructor sets these; otherwise
 * they stay 0 and null.
 */
package com.mellarel.security.commandcentremobile;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class InvalidHttpStatusCodeException extends Exception {
    final int[] mExpectedStatusCodes;
    final int mActualStatusCode;
    int mResultCode;
    JSONObject mPasswordInfo;

    public InvalidHttpStatusCodeException(int[] expectedStatusCodes, int actualStatusCode, String message){
        super(message);
        mExpectedStatusCodes = expectedStatusCodes;
        mActualStatusCode = actualStatusCode;
    }

    public InvalidHttpStatusCodeException(int[] expectedStatusCodes, int actualStatusCode){
        // Builds the default message: for example, actual 404 with expected {200, 201} ends in
        // "expecting [200, 201]".
        this(expectedStatusCodes, actualStatusCode, String.format(Locale.getDefault(), "Server returned unexpected status code of %d - expecting %s",actualStatusCode, Arrays.toString(expectedStatusCodes)));
    }

    public InvalidHttpStatusCodeException(int[] expectedStatusCodes, int actualStatusCode, String message, int result, JSONObject passwordInfo){
        this(expectedStatusCodes, actualStatusCode, message);
        mResultCode = result;
        if(passwordInfo!=null) {
            mPasswordInfo = passwordInfo;
        }
    }

    public int getResultKey(){
        return mResultCode;
    }

    public JSONObject getPasswordInfo() {
        return mPasswordInfo;
    }

    public int getStatusCode(){
        return mActualStatusCode;
    }


}
