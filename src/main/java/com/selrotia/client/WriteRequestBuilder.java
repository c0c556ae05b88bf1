/*
 * Collects the settings of one write (data link id, format, options, partition columns and the
 * data frame) through chained setters, then turns them into a WriteRequest and hands it to the
 * DataEngine in to(). Setters only store values and return the same builder, so they can be called
 * in any order and a later call overwrites an earlier one. The request is first checked when the
 * engine receives it.
 */
package com.selrotia.client;

import com.google.common.collect.ImmutableMap;
import com.selrotia.client.engine.DataEngine;
import com.selrotia.client.error.JobException;
import com.selrotia.client.option.DataFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder class for creating a write request with various options and properties.
 */
public class WriteRequestBuilder {

    private String dataLinkId;
    private DataFormat dataFormat;
    private DataFrame zdf;
    private String[] partitions;
    /**
     * Repeating a key replaces its value; the map is copied into an ImmutableMap at to(), which
     * throws NullPointerException for a null key or value.
     */
    private final Map<String, String> options = new HashMap<>();
    private final DataEngine engine;

    private WriteRequestBuilder(DataEngine engine) {
        this.engine = engine;
    }

    /**
     * Package-private, so every builder is created bound to one engine by code in this package.
     */
    static WriteRequestBuilder newBuilder(DataEngine engine) {
        return new WriteRequestBuilder(engine);
    }

    WriteRequestBuilder dataLinkId(String dataLinkId) {
        this.dataLinkId = dataLinkId;
        return this;
    }

    WriteRequestBuilder dataFrame(DataFrame zdf) {
        this.zdf = zdf;
        return this;
    }

    public WriteRequestBuilder format(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
        return this;
    }

    /**
     * Sets an option with the given key and value.
     *
     * @param key   The key of the option.
     * @param value The value of the option.
     * @return The WriteRequestBuilder instance for method chaining.
     */
    public WriteRequestBuilder option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public WriteRequestBuilder partitionBy(String... partitions) {
        // The varargs array itself is stored, not a copy; calling with no arguments stores an
        // empty array.
        this.partitions = partitions;
        return this;
    }

    public void to(String destination) throws JobException {
        // Every call builds a fresh request from the current fields, so one builder can write the
        // same settings to several destinations.
        WriteRequest req = new WriteRequest(dataLinkId, destination, dataFormat, ImmutableMap.copyOf(options), zdf, partitions);
        try {
            engine.write(req);
        } catch (IOException e) {
            // An IOException with message "timeout" becomes "write request failed
            // [cause=timeout]", with the original kept as cause.
            String error = String.format("write request failed [cause=%s]", e.getMessage());
            throw new JobException(error, e);
        }
    }
}
