/*
 * Checked exception that carries only a message; initKsClient declares it in its throws clause.
 */
package com.melsatix.s3.ks3.explorer.exception;

public class AuthException extends Exception{
    public AuthException(String message) {
        super(message);
    }
}
