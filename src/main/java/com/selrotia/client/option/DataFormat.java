/*
 * Fixed set of data formats that a value of this type can name.
 */
package com.selrotia.client.option;

public enum DataFormat {
    JSON,
    CSV,
    XML,
    TEXT_PLAIN,
    PARQUET;
}
