/*
 * Entry point for reading a data link by id, reaching the catalog, and building frames from SQL.
 */
package com.selrotia.client.engine;

import com.selrotia.client.DataFrame;
import com.selrotia.client.DataFrameBuilder;
import com.selrotia.client.synsugar.Catalog;

public interface Session {
    DataFrameBuilder read(String dataLinkId);
    Catalog catalog();
    DataFrame sql(String sql);
}
