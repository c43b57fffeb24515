/*
 * A checked exception that carries only a message string.
 */
package com.evmerix.android.common;

public class ErrorException extends Exception {
    public ErrorException(String msg) {
        super(msg);
    }
}
