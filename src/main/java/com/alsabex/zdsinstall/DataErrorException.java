/*
 * A checked exception that carries only a text message to whoever catches it.
 */
package com.alsabex.zdsinstall;

public class DataErrorException extends Exception {
    public DataErrorException(String message) {
        super(message);
    }
}
