/*
 * Walks rows across result pages: it drains the current page, then asks the engine for the next
 * page by cursor and continues there until the engine returns no page. hasNext therefore has a
 * side effect, swapping in the new page's iterator, and turns an IOException from the fetch into
 * an unchecked RuntimeException.
 */
package com.selrotia.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrotia.client.engine.DataEngine;
import com.selrotia.client.model.Cursor;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

public class ResultSetIterator implements Iterator<Map<String, Object>> {

    private final static ObjectMapper MAPPER = new ObjectMapper();

    private final Cursor cursor;

    private final DataEngine engine;

    /**
     * Replaced on each fetched page, so it holds only the current page's rows.
     */
    private Iterator<Map<String, Object>> iterator;

    public ResultSetIterator(ResultSet resultSet, DataEngine engine) {
        this.cursor = resultSet.getCursor();
        this.engine = engine;
        this.iterator = resultSet.getPayload().iterator();
    }

    /**
     * Non-static so it shares the outer iterator's page and cursor; each row map is converted to T
     * with Jackson.
     */
    class ResultSetIteratorTyped<T> implements Iterator<T> {

        private final Class<T> clas;

        public ResultSetIteratorTyped(Class<T> clas) {
            this.clas = clas;
        }

        @Override
        public boolean hasNext() {
            return ResultSetIterator.this.hasNext();
        }

        @Override
        public T next() {
            return MAPPER.convertValue(ResultSetIterator.this.next(), clas);
        }
    }

    @Override
    public boolean hasNext() {
        if (iterator.hasNext()) {
            return true;
        }
        try {
            Optional<ResultSet> resOpt = engine.next(cursor);
            if (!resOpt.isPresent()) {
                return false;
            }
            this.iterator = resOpt.get().getPayload().iterator();
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Object> next() {
        // Calls hasNext first so an exhausted page is replaced before reading; after the last page
        // the underlying iterator throws NoSuchElementException.
        hasNext();
        return iterator.next();
    }
}
