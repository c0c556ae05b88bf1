/*
 * Carries a write job as one JSON body: target data link id, a single reference string, format,
 * options, a partitions array and the DataFrame to write, serialized with its operation chain.
 * Jackson reads the public final fields, and the constructor stores its arguments without copying.
 */
package com.selrotia.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrotia.client.option.DataFormat;

import java.util.Map;

public class WriteRequest {

    public final String dataLinkId;
    public final String reference;
    public final DataFormat dataFormat;
    public final Map<String, String> options;
    public final DataFrame dataFrame;
    public final String[] partitions;

    WriteRequest(
            @JsonProperty("dataLinkId") String dataLinkId,
            @JsonProperty("reference") String reference,
            @JsonProperty("dataFormat") DataFormat dataFormat,
            @JsonProperty("options") Map<String, String> options,
            @JsonProperty("dataFrame") DataFrame dataFrame,
            @JsonProperty("partitions") String[] partitions) {
        this.dataLinkId = dataLinkId;
        this.reference = reference;
        this.dataFormat = dataFormat;
        this.options = options;
        this.dataFrame = dataFrame;
        this.partitions = partitions;
    }
}
