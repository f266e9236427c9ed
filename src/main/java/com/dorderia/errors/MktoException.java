/*
 * Carries only a message, with no cause or other data attached.
 */
package com.dorderia.errors;

/**
 * The SDK's own failure, carrying a message for the log or the caller. It extends Throwable, not
 * Exception, so the handlers that catch Exception before it still reach it.
 */
public class MktoException extends Throwable {

    public MktoException(String message) {
        super(message);
    }
}
