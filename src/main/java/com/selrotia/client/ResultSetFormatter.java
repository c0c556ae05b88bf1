/*
 * Accumulates strings and joins them on format(): for "application/json" into a JSON array such as
 * [{"a":1},{"a":2}], or [] when empty, and for any other content type one string per line, or an
 * empty string when empty.
 */
package com.selrotia.client;

import java.util.StringJoiner;
import java.util.function.Consumer;

public class ResultSetFormatter implements Consumer<String> {

    private final static String APPLICATION_JSON = "application/json";

    private final StringJoiner buffer;

    public ResultSetFormatter(String contentType) {
        if (APPLICATION_JSON.equals(contentType)) {
            buffer = new StringJoiner(",", "[", "]");
        } else {
            buffer = new StringJoiner(System.lineSeparator());
        }
    }

    @Override
    public void accept(String str) {
        buffer.add(str);
    }

    public String format() {
        return buffer.toString();
    }
}
