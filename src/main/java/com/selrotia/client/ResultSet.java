/*
 * Holds one page of query results as a list of row maps, with a schema string and a cursor for
 * fetching more. Jackson builds it through the annotated constructor; the printer and iterator are
 * attached afterwards by the engine and kept out of JSON, so show, describe and getIterator work
 * only on a result that received them.
 */
package com.selrotia.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrotia.client.error.ConfigException;
import com.selrotia.client.model.Cursor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Lets Jackson see the protected schema and cursor fields, which have no public getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC)
public class ResultSet {

    private final static ObjectMapper MAPPER = new ObjectMapper();

    private final List<Map<String, Object>> payload;

    @JsonIgnore
    private ResultSetPrinter resultSetPrinter;

    @JsonIgnore
    private ResultSetIterator iterator;

    protected final String schema;

    protected final Cursor cursor;

    public ResultSet(
            @JsonProperty("payload") List<Map<String, Object>> payload,
            @JsonProperty("cursor") Cursor cursor,
            @JsonProperty("schema") String schema) {
        this.payload = payload;
        this.cursor = cursor;
        this.schema = schema;
    }

    void setResultSetPrinter(ResultSetPrinter resultSetPrinter) {
        this.resultSetPrinter = resultSetPrinter;
    }

    void setIterator(ResultSetIterator iterator) {
        this.iterator = iterator;
    }

    protected Cursor getCursor() {
        return cursor;
    }

    public void show() {
        if (resultSetPrinter != null) {
            resultSetPrinter.print(this);
        } else {
            throw new ConfigException("resultSetPrinter is not defined");
        }
    }

    public List<Map<String, Object>> getPayload() {
        return payload;
    }

    /**
     * Converts each row map of this page only into T with Jackson, e.g. {"id": 1} into an object
     * whose id property is 1; later pages are reached only through the iterator.
     */
    public <T> List<T> getPayload(Class<T> clas) {
        return payload.stream()
                .map(obj -> MAPPER.convertValue(obj, clas))
                .collect(Collectors.toList());
    }

    public Iterator<Map<String, Object>> getIterator() {
        return iterator;
    }

    /**
     * The typed view shares the untyped iterator's state, so advancing either one consumes rows
     * from both; with no iterator attached this throws NullPointerException.
     */
    public <T> Iterator<T> getIterator(Class<T> clas) {
        return iterator.new ResultSetIteratorTyped<>(clas);
    }

    public void describe() {
        if (resultSetPrinter != null) {
            resultSetPrinter.describe(this);
        } else {
            throw new ConfigException("resultSetPrinter is not defined");
        }
    }

}
