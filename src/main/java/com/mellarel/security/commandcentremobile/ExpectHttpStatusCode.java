/*
 * Acts as an RxJava operator that passes a response downstream only when its status code is one of
 * the accepted codes. Any other response becomes an InvalidHttpStatusCodeException on the error
 * channel. Completion and errors from upstream are forwarded unchanged. For a JsonHttpResponse
 * with a body, the error is filled in from the JSON: its message field, a numeric code field and
 * an optional password-change object. Any piece it cannot read leaves the plain exception with the
 * default message.
 */
package com.mellarel.security.commandcentremobile;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

public class ExpectHttpStatusCode<T extends HttpResponse> implements Observable.Operator<T, T> {

    private static final Logger LOG = LoggerFactory.getLogger(ExpectHttpStatusCode.class);

    private final int[] mHttpStatusCodes;

    /**
     * The accepted codes are kept as given; if none are supplied, every response is rejected.
     */
    public ExpectHttpStatusCode(int... httpStatusCodes) {
        mHttpStatusCodes = httpStatusCodes;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> subscriber) {
        // Passing the downstream subscriber to the Subscriber constructor shares its subscription
        // list, so unsubscribing downstream also unsubscribes this wrapper.
        return new Subscriber<T>(subscriber) {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onNext(T httpResponse) {

                int statusCode = httpResponse.StatusCode;
                boolean isValidStatusCode = false;
                // This is a linear scan for an exact match; for example, accepted codes {200, 204}
                // let 204 through and reject 201.
                for(int aStatusCode:mHttpStatusCodes){
                    if(aStatusCode==statusCode){
                        isValidStatusCode = true;
                        break;
                    }
                }
                if(isValidStatusCode){
                    subscriber.onNext(httpResponse);
                    return;
                }

                // Only a JSON response with a non-null body is inspected; a plain HttpResponse
                // always gets the default message.
                if (httpResponse instanceof JsonHttpResponse) {
                    JsonHttpResponse jsonHttpResponse = (JsonHttpResponse) httpResponse;
                    if (jsonHttpResponse.jsonObject != null) {
                        LOG.error("json error {}", jsonHttpResponse.jsonObject);
                        String serverErrorMessage = null;
                        int errorCode = -1;

                        try {
                            // A missing or unreadable message leaves serverErrorMessage null,
                            // which skips all of the extra detail below.
                            serverErrorMessage = jsonHttpResponse.jsonObject.getString("message");
                        } catch (JSONException ignored) {
                        }

                        boolean hasErrorCode = jsonHttpResponse.jsonObject.has("code");
                        if (serverErrorMessage != null) {
                            if(hasErrorCode){
                                try {
                                    // The code is read as a string and then parsed. For example,
                                    // status 403 with accepted {200} and a body of
                                    // {"message":"Locked","code":"7"} gives an exception with
                                    // message Locked and result code 7.
                                    errorCode = Integer.parseInt(
                                            jsonHttpResponse.jsonObject.getString("code")
                                    );

                                    // When the password-change object is present, it is attached
                                    // to the exception and can be read back through
                                    // getPasswordInfo.
                                    if (jsonHttpResponse.jsonObject.has("changeOperatorPassword")) {
                                        JSONObject passwordInfo = jsonHttpResponse.jsonObject.getJSONObject("changeOperatorPassword");
                                        subscriber.onError(new InvalidHttpStatusCodeException(mHttpStatusCodes, httpResponse.StatusCode, serverErrorMessage, errorCode, passwordInfo));
                                        return;
                                    }
                                    subscriber.onError(new InvalidHttpStatusCodeException(mHttpStatusCodes, httpResponse.StatusCode, serverErrorMessage, errorCode, null));
                                    return;

                                } catch (JSONException e2) {
                                    // A JSON read failure here is only logged; control then falls
                                    // through to the plain exception at the end, and the server
                                    // message is dropped.
                                    LOG.error(e2.getMessage(), e2);
                                }

                            }else{
                                // With a message but no code, the exception carries the server
                                // message and keeps a result code of 0.
                                subscriber.onError(new InvalidHttpStatusCodeException(mHttpStatusCodes, httpResponse.StatusCode, serverErrorMessage));
                                return;
                            }
                        }
                    }
                }
                // Every rejected response not handled above reaches this line; its message lists
                // the actual code and the accepted codes.
                subscriber.onError(new InvalidHttpStatusCodeException(mHttpStatusCodes, httpResponse.StatusCode));

            }
        };
    }
}
