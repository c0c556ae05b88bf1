package com.selrotia.client.error;

/**
 * Unchecked, like JobException; thrown for a session that can't be set up or is refused.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Exception e) {
        super(message, e);
    }
}
