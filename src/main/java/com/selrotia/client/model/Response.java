/*
 * Immutable message, bound by Jackson from the JSON "message" property via the constructor.
 */
package com.selrotia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Response {
    public final String message;

    public Response(@JsonProperty("message") String message) {
        this.message = message;
    }
}
