/*
 * Checked exception carrying only a message string, with no other state.
 */
package com.melsatix.s3.ks3.explorer.exception;

public class UnMatchEventException extends Exception{
    public UnMatchEventException(String message) {
        super(message);
    }

}
