/*
 * Immutable cursor id, bound by Jackson from the JSON "id" property through the constructor.
 */
package com.selrotia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Cursor {
    private final String id;

    public Cursor(@JsonProperty("id") String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
