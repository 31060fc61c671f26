package com.zalrevio.core.exception;

/**
 * A call's arguments are wrong; MCordovaPlugin answers it as a parameter error.
 */
public class MArgumentException extends Exception {

    public MArgumentException(String message) {
        super(message);
    }
}
