/*
 * Option key string marking JSON input as multiline.
 */
package com.selrotia.client.option;

public interface JsonOpts {
    String IS_MULTILINE = "multiline";
}
