/*
 * Option key strings for CSV data: the header flag and the field separator.
 */
package com.selrotia.client.option;

public interface CsvOpts {
    String HAS_HEADER = "header";
    String SEPARATOR = "sep";
}
