/*
 * Option key strings naming the XML row tag and root tag.
 */
package com.selrotia.client.option;

public interface XmlOpts {
    String ROW_TAG = "rowTag";
    String ROOT_TAG = "rootTag";
}
