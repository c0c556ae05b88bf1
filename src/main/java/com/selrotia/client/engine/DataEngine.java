/*
 * Backend contract that runs a data frame into a result set, pages later results by cursor, and
 * performs write requests, each able to throw IOException.
 */
package com.selrotia.client.engine;

import com.selrotia.client.DataFrame;
import com.selrotia.client.ResultSet;
import com.selrotia.client.WriteRequest;
import com.selrotia.client.model.Cursor;

import java.io.IOException;
import java.util.Optional;

public interface DataEngine {
    ResultSet collect(DataFrame df) throws IOException;
    Optional<ResultSet> next(Cursor cursor) throws IOException;
    void write(WriteRequest request) throws IOException;
}
