/*
 * Collects source settings and produces the first frame of a chain, with an empty operation list,
 * a fresh random stage id and the builder's engine attached. Options are copied into an immutable
 * map at build time, so later option() calls on a reused builder do not reach frames already
 * built; that copy throws NullPointerException on a null key or value.
 */
package com.selrotia.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.selrotia.client.engine.DataEngine;
import com.selrotia.client.option.DataFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DataFrameBuilder {

    private String dataLinkId;
    private List<String> reference;
    private DataFormat dataFormat;
    private final Map<String, String> options = new HashMap<>();
    private final DataEngine engine;

    private DataFrameBuilder(DataEngine engine) {
        this.engine = engine;
    }

    public static DataFrameBuilder newBuilder(DataEngine engine) {
        return new DataFrameBuilder(engine);
    }

    public DataFrameBuilder dataLinkId(String dataLinkId) {
        this.dataLinkId = dataLinkId;
        return this;
    }

    public DataFrameBuilder format(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
        return this;
    }

    public DataFrameBuilder option(String key, String value) {
        options.put(key, value);
        return this;
    }

    /**
     * The first source is a separate parameter, so the list always has at least one entry;
     * from("a", "b") yields ["a", "b"] and then builds at once.
     */
    public DataFrame from(String source, String ...sources) {
        List<String> resList = new ArrayList<>();
        resList.add(source);
        resList.addAll(Arrays.asList(sources));
        reference = resList;
        return build();
    }

    /**
     * Each call gives a new stage id; reference stays null if from() was never called.
     */
    public DataFrame build() {
        String uid = UUID.randomUUID().toString();
        DataFrame df = new DataFrame(
                dataLinkId,
                reference,
                dataFormat,
                ImmutableMap.copyOf(options),
                ImmutableList.of(),
                uid
        );
        df.setDataEngine(engine);
        return df;
    }
}
