/*
 * Runs a query by passing its text as the source of the session's "sql" data link.
 */
package com.selrotia.client.synsugar;

import com.selrotia.client.DataFrame;
import com.selrotia.client.engine.Session;

public class Sql {
    public static final String SQL = "sql";

    public static DataFrame query(Session session, String query){
        return session.read(SQL).from(query);
    }
}
