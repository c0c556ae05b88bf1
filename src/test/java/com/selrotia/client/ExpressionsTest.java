/*
 * Checks that each expression factory and builder gives the expected value once the server
 * evaluates it. Most tests hand their aliased expressions to row, which selects them over the
 * single row of row.json and returns that row as a map keyed by alias. Each expected map therefore
 * has one entry per alias. The aggregate test groups people.csv instead, and explode runs as its
 * own query because it turns one row into several.
 */
package com.selrotia.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrotia.client.dsl.Expression;
import com.selrotia.client.option.DataFormat;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.selrotia.client.dsl.Function.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Every expression factory and builder method, computed by the server over the one row of
 * files/row.json or over files/people.csv.
 */
class ExpressionsTest extends StandInFixture {

    /**
     * Runs a new read-and-select job on each call and collects it. The size check holds the rule
     * the callers depend on: one input row gives exactly one output row. An expression that adds
     * rows, such as explode, can't be tested through this helper.
     */
    private static Map<String, Object> row(Expression... expressions) {
        List<Map<String, Object>> rows = session().read("files").format(DataFormat.JSON).from("row.json")
                .select(expressions).collect().getPayload();
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    void functionNamesTravelUnderTheNameTheServerReads() throws IOException {
        // Serializes the expression tree on the client with Jackson, with no server involved. The
        // function node must carry its name as the lower-case string count under the key value.
        String json = new ObjectMapper().writeValueAsString(count("*"));
        assertTrue(json.contains("\"value\":\"count\""), json);
    }

    @Test
    void arithmeticAndCasts() {
        // With n = 7, x = 2.5 and b the string "true": 7 - 2.5 = 4.5, 7 / 2 = 3.5 (not integer
        // division), 7 mod 4 = 3, and 2.5 cast to int or long truncates to 2. For toDecimal, 2.5 *
        // 1.234 is about 3.085, which rounds to 3.09 at precision 5, scale 2.
        Map<String, Object> row = row(
                col("n").plus(3).as("plus"),
                col("n").minus(col("x")).as("minus"),
                col("n").multiply(2).as("multiply"),
                col("n").divide(2).as("divide"),
                col("n").mod(4).as("mod"),
                col("x").toInt().as("toInt"),
                col("x").toLong().as("toLong"),
                col("x").toFloat().as("toFloat"),
                col("n").toDouble().as("toDouble"),
                col("x").multiply(1.234).toDecimal(5, 2).as("toDecimal"),
                col("n").toStr().as("toStr"),
                col("b").toBool().as("toBool"));
        assertEquals(Map.ofEntries(
                Map.entry("plus", 10), Map.entry("minus", 4.5), Map.entry("multiply", 14),
                Map.entry("divide", 3.5), Map.entry("mod", 3), Map.entry("toInt", 2), Map.entry("toLong", 2),
                Map.entry("toFloat", 2.5), Map.entry("toDouble", 7.0), Map.entry("toDecimal", 3.09),
                Map.entry("toStr", "7"), Map.entry("toBool", true)), row);
    }

    @Test
    void comparisonsLogicAndConditions() {
        // Worked with n = 7 and e null: lt(7) and geq(8) are false, and between(7, 9) is true
        // because both bounds count. For when, the first branch (n > 10) fails and the second (n >
        // 5) gives "mid". coalesce skips the null e and returns s.
        Map<String, Object> row = row(
                col("n").gt(col("x")).as("gt"),
                col("n").lt(7).as("lt"),
                col("n").leq(7).as("leq"),
                col("n").geq(8).as("geq"),
                col("n").equalTo(7).as("equalTo"),
                col("n").notEqual(7).as("notEqual"),
                col("n").between(7, 9).as("between"),
                col("e").isNull().as("isNull"),
                col("e").isNotNull().as("isNotNull"),
                col("s").like("Hel%").as("like"),
                col("n").gt(5).and(col("n").lt(6)).as("and"),
                col("n").gt(5).or(col("n").lt(6)).as("or"),
                not(col("n").gt(5)).as("not"),
                when(col("n").gt(10), lit("big")).when(col("n").gt(5), lit("mid")).otherwise(lit("small")).as("when"),
                when(col("n").gt(10), lit("big")).as("whenNot"),
                coalesce(col("e"), col("s")).as("coalesce"));
        // A when with no otherwise yields null when nothing matches. The key must still be in the
        // row, holding null. It is removed before the comparison because Map.ofEntries rejects
        // null values.
        assertTrue(row.containsKey("whenNot"));
        assertNull(row.remove("whenNot"));
        assertEquals(Map.ofEntries(
                Map.entry("gt", true), Map.entry("lt", false), Map.entry("leq", true), Map.entry("geq", false),
                Map.entry("equalTo", true), Map.entry("notEqual", false), Map.entry("between", true),
                Map.entry("isNull", true), Map.entry("isNotNull", false), Map.entry("like", true),
                Map.entry("and", false), Map.entry("or", true), Map.entry("not", false),
                Map.entry("when", "mid"), Map.entry("coalesce", "Hello World")), row);
    }

    @Test
    void strings() {
        // substring(7, 3) counts positions from 1: position 7 of "Hello World" is W, so three
        // characters give "Wor". replaceAll takes a regular expression, so each run of o becomes a
        // single 0. expr passes SQL text for the server to evaluate.
        Map<String, Object> row = row(
                col("s").contains("World").as("contains"),
                col("s").startsWith("Hell").as("startsWith"),
                col("s").endsWith("Hell").as("endsWith"),
                col("s").replaceAll("o+", "0").as("replaceAll"),
                col("s").substring(7, 3).as("substring"),
                concat(col("s"), lit("!")).as("concat"),
                split(col("s"), " ").as("split"),
                sha1(col("s")).as("sha1"),
                length(col("s")).as("length"),
                expr("upper(s)").as("expr"));
        assertEquals(Map.of("contains", true, "startsWith", true, "endsWith", false, "replaceAll", "Hell0 W0rld",
                "substring", "Wor", "concat", "Hello World!", "split", List.of("Hello", "World"),
                "sha1", "0a4d55a8d778e5022fab701977c5d840bbc486d0", "length", 11, "expr", "HELLO WORLD"), row);
    }

    @Test
    void collections() {
        // getItem with an int indexes an array from 0, so index 1 of [1,2,3] gives 2. With a
        // string it looks up a map key. struct keeps each source column's name as a key of the
        // nested map.
        Map<String, Object> row = row(
                array(col("n"), lit(1)).as("array"),
                map(lit("a"), col("n")).as("map"),
                struct(col("n"), col("s")).as("struct"),
                col("arr").getItem(1).as("index"),
                col("m").getItem("k").as("key"),
                array_sum(col("arr")).as("array_sum"));
        assertEquals(Map.of("array", List.of(7, 1), "map", Map.of("a", 7), "struct", Map.of("n", 7, "s", "Hello World"),
                "index", 2, "key", "v", "array_sum", 6), row);

        // explode makes one row per array element, so this gets its own query rather than going
        // through row, whose size check would fail.
        List<Map<String, Object>> exploded = session().read("files").format(DataFormat.JSON).from("row.json")
                .select(explode(col("arr")).as("item")).collect().getPayload();
        assertEquals(List.of(Map.of("item", 1), Map.of("item", 2), Map.of("item", 3)), exploded);
    }

    @Test
    void aggregatesPerGroupInSortOrder() {
        // The CSV is read without a schema, so age is text and is cast to int before it is summed
        // or compared. dee's empty age cell reads as null. That is why rome has rows = 2 but ages
        // = 1, and sum, avg, max and min there all come from bob's 25 alone. For oslo, 31 + 40 =
        // 71 and 71 / 2 = 35.5.
        List<Map<String, Object>> rows = people(session())
                .groupBy(list(col("city")),
                        count("*").as("rows"),
                        count(col("age")).as("ages"),
                        count_distinct(col("city")).as("cities"),
                        first(col("name")).as("first"),
                        last(col("name")).as("last"),
                        sum(col("age").toInt()).as("sum"),
                        avg(col("age").toInt()).as("avg"),
                        max(col("age").toInt()).as("max"),
                        min(col("age").toInt()).as("min"),
                        collect_list(col("name")).as("names"),
                        collect_set(col("city")).as("set"))
                .sort(desc("city"))
                .collect().getPayload();
        // The descending sort on city puts rome before oslo. first, last and the names lists
        // follow the rows' order in the file.
        assertEquals(List.of(
                Map.ofEntries(Map.entry("city", "rome"), Map.entry("rows", 2), Map.entry("ages", 1),
                        Map.entry("cities", 1), Map.entry("first", "bob"), Map.entry("last", "dee"),
                        Map.entry("sum", 25), Map.entry("avg", 25.0), Map.entry("max", 25), Map.entry("min", 25),
                        Map.entry("names", List.of("bob", "dee")), Map.entry("set", List.of("rome"))),
                Map.ofEntries(Map.entry("city", "oslo"), Map.entry("rows", 2), Map.entry("ages", 2),
                        Map.entry("cities", 1), Map.entry("first", "ann"), Map.entry("last", "cid"),
                        Map.entry("sum", 71), Map.entry("avg", 35.5), Map.entry("max", 40), Map.entry("min", 31),
                        Map.entry("names", List.of("ann", "cid")), Map.entry("set", List.of("oslo")))), rows);
    }

    @Test
    void datesAndTimes() {
        // Parses the text column into a timestamp. The result is reused by several of the
        // expressions below.
        Expression t = parse_date(col("t"), "yyyy-MM-dd HH:mm:ss");
        Expression u = parse_date(col("u"), "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> row = row(
                format_date(t, "dd/MM/yyyy HH:mm").as("format_date"),
                to_sec(u).minus(to_sec(t)).as("to_sec"),
                to_date(col("t")).as("to_date"),
                date_diff(to_date(col("u")), to_date(col("t"))).as("date_diff"),
                format_date(to_utc_date(t, "Europe/Oslo"), "HH:mm").as("to_utc_date"),
                format_date(from_utc_date(t, "Europe/Oslo"), "HH:mm").as("from_utc_date"),
                date_now().isNotNull().as("date_now"));
        // t and u are three days apart, so to_sec gives 3 * 86400 = 259200 and date_diff gives 3.
        // to_utc_date treats 10:00 as Oslo time and subtracts Oslo's one-hour offset for that time
        // of year, giving 09:00; from_utc_date adds it back, giving 11:00. date_now changes from
        // run to run, so only its presence is checked.
        assertEquals(Map.of("format_date", "02/01/2024 10:00", "to_sec", 259200, "to_date", "2024-01-02",
                "date_diff", 3, "to_utc_date", "09:00", "from_utc_date", "11:00", "date_now", true), row);
    }
}
