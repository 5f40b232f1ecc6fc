/*
 * Checked exception that carries a reason message and the underlying cause.
 */
package com.mellarel.security.commandcentremobile;

public class CannotConnectToServerException extends Exception {

    public CannotConnectToServerException(String reason, Throwable throwable){
        super(reason, throwable);
    }
}
