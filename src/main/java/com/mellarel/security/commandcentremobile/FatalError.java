/*
 * Unchecked exception, with an optional cause, that LocalKeyStore throws when a key store
 * operation fails.
 */
package com.mellarel.security.commandcentremobile;

public class FatalError extends RuntimeException {

    public FatalError(String reason, Throwable throwable){
        super(reason, throwable);
    }

    public FatalError(String reason){
        super(reason);
    }
}
