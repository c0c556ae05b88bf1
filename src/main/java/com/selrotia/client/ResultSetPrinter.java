/*
 * Renders a result page to a string consumer, as an ASCII table for "text/plain" or as the JSON of
 * the row list for "application/json"; any other content type prints nothing. The one-argument
 * constructor picks plain text with no mapper, so JSON output needs the three-argument form with a
 * mapper. describe passes the schema string through unchanged in every mode.
 */
package com.selrotia.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.vandermeer.asciitable.AsciiTable;
import de.vandermeer.asciitable.CWC_LongestLine;
import de.vandermeer.asciithemes.a7.A7_Grids;

import java.util.function.Consumer;

class ResultSetPrinter {

    private final static String TEXT_PLAIN = "text/plain";
    private final static String APPLICATION_JSON = "application/json";

    private final Consumer<String> consumer;
    private final ObjectMapper mapper;
    private final String contentType;

    ResultSetPrinter(Consumer<String> consumer) {
        this(consumer, null, TEXT_PLAIN);
    }

    ResultSetPrinter(Consumer<String> consumer, ObjectMapper mapper, String contentType) {
        this.consumer = consumer;
        this.mapper = mapper;
        this.contentType = contentType;
    }

    void print(ResultSet resultSet) {
        if (TEXT_PLAIN.equals(contentType)) {
            printPlain(resultSet);
        } else if (APPLICATION_JSON.equals(contentType)) {
            printJson(resultSet);
        }
    }

    /**
     * Added in this order; an empty page gets only the "no records found" status, a non-empty one
     * only the header and rows.
     */
    private void printPlain(ResultSet resultSet) {
        AsciiTable at = new AsciiTable();
        at.getContext().setGrid(A7_Grids.minusBarPlusEquals());
        // Sizes each column to its longest cell.
        at.getRenderer().setCWC(new CWC_LongestLine());
        addStatus(resultSet, at);
        addHeader(resultSet, at);
        addRows(resultSet, at);
        consumer.accept(at.render());
    }

    private void printJson(ResultSet resultSet) {
        try {
            String body = mapper.writeValueAsString(resultSet.getPayload());
            consumer.accept(body);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    void describe(ResultSet resultSet) {
        consumer.accept(resultSet.schema);
    }

    private void addStatus(ResultSet resultSet, AsciiTable at) {
        if (resultSet.getPayload().isEmpty()) {
            at.addStrongRule();
            at.addRow("no records found");
            at.addStrongRule();
        }
    }

    /**
     * Column names come from the first row's keys and each row's cells from its values in map
     * order, so columns line up only when every row map iterates its keys in the same order as the
     * first.
     */
    private void addHeader(ResultSet resultSet, AsciiTable at) {
        if (resultSet.getPayload().size() > 0) {
            at.addRule();
            at.addRow(
                    resultSet
                            .getPayload()
                            .get(0)
                            .keySet().toArray());
        }
    }

    private void addRows(ResultSet resultSet, AsciiTable at) {
        if (resultSet.getPayload().size() > 0) {
            at.addRule();
            resultSet.getPayload().forEach(row -> {
                Object[] cells = row
                        .values()
                        .stream()
                        .map(val -> {
                            // Nulls show as the text "null", e.g. {"a": 1, "b": null} becomes the
                            // cells 1 and null.
                            if (null == val) {
                                return "null";
                            }
                            return val;
                        })
                        .toArray();
                at.addRow(cells);
            });
            at.addRule();
        }
    }
}
