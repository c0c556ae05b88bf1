/*
 * Unchecked job failure; the two-argument constructor keeps the cause.
 */
package com.selrotia.client.error;

public class JobException extends RuntimeException {
    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Exception e) {
        super(message, e);
    }
}
