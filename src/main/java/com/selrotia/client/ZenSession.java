/*
 * Opens a client session whose engine is a RestClient for the given host and port, with or without
 * credentials. Reads start a DataFrameBuilder bound to that engine, and SQL is run through
 * Sql.query with the session itself.
 */
package com.selrotia.client;

import com.selrotia.client.engine.DataEngine;
import com.selrotia.client.engine.Session;
import com.selrotia.client.synsugar.Catalog;
import com.selrotia.client.synsugar.Sql;

public class ZenSession implements Session {

    private final DataEngine engine;
    private final Catalog catalog;

    public ZenSession(String host, int port) {
        this.engine = new RestClient(host, port);
        // One Catalog is made per session, holding a reference back to it, and catalog() always
        // returns that same instance.
        this.catalog = new Catalog(this);
    }

    public ZenSession(String host, int port, String username, String password) {
        this.engine = new RestClient(host, port, username, password);
        this.catalog = new Catalog(this);
    }

    @Override
    public DataFrameBuilder read(String dataLinkId) {
        // Each call creates a new builder, so separate reads share no builder state.
        return DataFrameBuilder.newBuilder(engine).dataLinkId(dataLinkId);
    }

    /**
     * @return Catalog object of this session
     */
    @Override
    public Catalog catalog() {
        return catalog;
    }

    /**
     * Execute SQL statement
     *
     * @param query SQL statement as a string
     * @return resulting {@link DataFrame}
     */
    @Override
    public DataFrame sql(String query) {
        return Sql.query(this, query);
    }
}
