/*
 * Save mode option key together with four mode value strings.
 */
package com.selrotia.client.option;

public interface SaveMode {
    String KEY = "save.mode";
    String OVERWRITE = "overwrite";
    String APPEND = "append";
    String IGNORE = "ignore";
    String ERROR = "error";
}
