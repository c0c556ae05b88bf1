/*
 * Wraps a session to list and register datasets through the "catalog" data link, reading its
 * "list" source or writing a frame under a namespace-qualified name.
 */
package com.selrotia.client.synsugar;

import com.selrotia.client.DataFrame;
import com.selrotia.client.engine.Session;

public class Catalog {
    public static final String CATALOG = "catalog";
    public static final String LIST = "list";

    private final Session session;

    public Catalog(Session session) {
        this.session = session;
    }

    /**
     * Reads the "list" source of the "catalog" data link.
     */
    public DataFrame list() {
        return session.read(CATALOG).from(LIST);
    }

    public void add(String namespace, String dataset, DataFrame df) {
        // For example, namespace "sales" and dataset "orders" give the reference "sales.orders".
        String reference = String.format("%s.%s", namespace, dataset);
        df.write(CATALOG).to(reference);
    }
}
