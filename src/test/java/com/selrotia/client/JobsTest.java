/*
 * Runs whole jobs through the client against the two servers the fixture starts: OPEN for
 * anonymous sessions, and SECURED, which needs a login and returns pages of two rows. The tests
 * cover sessions and login, reading and writing each format, chained transforms, joins, printing,
 * payload mapping, paging, save modes, the catalog, SQL and server errors. A failing job surfaces
 * where it runs, at collect or at write's to. A login session is refused when it is constructed.
 * Every test writes into the fixture's shared data folder, so files created here remain for the
 * rest of the run.
 */
package com.selrotia.client;

import com.selrotia.client.error.ConfigException;
import com.selrotia.client.error.JobException;
import com.selrotia.client.option.CsvOpts;
import com.selrotia.client.option.DataFormat;
import com.selrotia.client.option.JsonOpts;
import com.selrotia.client.option.SaveMode;
import com.selrotia.client.option.XmlOpts;
import com.selrotia.client.synsugar.Sql;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.selrotia.client.dsl.Function.*;
import static org.junit.jupiter.api.Assertions.*;

class JobsTest extends StandInFixture {

    /**
     * Target type for getPayload(Class): rows are bound to these public fields by column name. age
     * is a String because the CSV is read without a schema.
     */
    public static class Person {
        public String name;
        public String city;
        public String age;
    }

    /**
     * Binds the single value column that a TEXT_PLAIN read produces, one row per line.
     */
    public static class Line {
        public String value;
    }

    /**
     * Collects one column's values in payload row order. A row without the key contributes null.
     */
    private static List<Object> column(ResultSet resultSet, String name) {
        List<Object> values = new ArrayList<>();
        resultSet.getPayload().forEach(row -> values.add(row.get(name)));
        return values;
    }

    @Test
    void anonymousSessionRunsJobsOnlyWhereNoLoginIsRequired() {
        assertEquals(4, people(session()).collect().getPayload().size());

        // Constructing without credentials succeeds even against SECURED. The refusal arrives only
        // when collect runs the job.
        ZenSession anonymous = new ZenSession("localhost", SECURED.getPort());
        ConfigException e = assertThrows(ConfigException.class, () -> people(anonymous).collect());
        assertEquals("unauthorized request", e.getMessage());
    }

    @Test
    void sessionWithCredentialsSendsItsCookie() {
        ZenSession session = new ZenSession("localhost", SECURED.getPort(), "alice", "secret");
        // Only ann and bob appear because collect's payload holds just the first page, and SECURED
        // pages two rows at a time.
        assertEquals(List.of("ann", "bob"), column(people(session).collect(), "name"));
    }

    @Test
    void wrongCredentialsAndUnreachableServerAreRefused() throws IOException {
        // With credentials, the login happens in the constructor. A wrong password, or a server
        // that takes no logins (OPEN), throws there.
        assertThrows(ConfigException.class, () -> new ZenSession("localhost", SECURED.getPort(), "alice", "wrong"));
        assertThrows(ConfigException.class, () -> new ZenSession("localhost", OPEN.getPort(), "alice", "secret"));
        int closedPort;
        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening on
        // it. A connection failure is still reported as "authentication failed".
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ConfigException e = assertThrows(ConfigException.class,
                () -> new ZenSession("localhost", closedPort, "alice", "secret"));
        assertEquals("authentication failed", e.getMessage());
    }

    @Test
    void readsEveryFormatWithItsOptions() throws IOException {
        file("read/a.csv", "id;word", "1;one");
        file("read/b.csv", "id;word", "2;two");
        file("read/multi.json", "[{\"id\": 3,", " \"word\": \"three\"}]");
        file("read/rows.xml", "<rows><row><id>4</id><word>four</word></row></rows>");
        file("read/lines.txt", "five", "six");
        ZenSession session = session();

        // CSV values stay strings ("1"), while JSON and XML give the number 4 or 3. Two references
        // are read as one frame, and the sort fixes the otherwise unspecified order of the two
        // files' rows.
        ResultSet csv = session.read("read").format(DataFormat.CSV)
                .option(CsvOpts.HAS_HEADER, "true").option(CsvOpts.SEPARATOR, ";")
                .from("a.csv", "b.csv").sort(asc("id")).collect();
        assertEquals(List.of(Map.of("id", "1", "word", "one"), Map.of("id", "2", "word", "two")), csv.getPayload());

        // IS_MULTILINE lets one JSON record span the two lines written above.
        ResultSet json = session.read("read").format(DataFormat.JSON)
                .option(JsonOpts.IS_MULTILINE, "true").from("multi.json").collect();
        assertEquals(List.of(Map.of("id", 3, "word", "three")), json.getPayload());

        ResultSet xml = session.read("read").format(DataFormat.XML)
                .option(XmlOpts.ROW_TAG, "row").from("rows.xml").collect();
        assertEquals(List.of(Map.of("id", 4, "word", "four")), xml.getPayload());

        ResultSet text = session.read("read").format(DataFormat.TEXT_PLAIN).from("lines.txt").collect();
        assertEquals(List.of("five", "six"), column(text, "value"));

        // OVERWRITE replaces any earlier output. Parquet carries the types back, but not the row
        // order, hence the sort.
        people(session).write("read").format(DataFormat.PARQUET).option(SaveMode.KEY, SaveMode.OVERWRITE).to("people");
        ResultSet parquet = session.read("read").format(DataFormat.PARQUET).from("people").sort(asc("name")).collect();
        assertEquals(List.of("ann", "bob", "cid", "dee"), column(parquet, "name"));
    }

    @Test
    void transformsChainInOrder() {
        DataFrame people = people(session());
        // The steps apply in call order. withColumn replaces age with its int cast under the same
        // name. The where then drops dee, whose age is null. Sorting 40, 31, 25 descending and
        // keeping two gives cid and ann.
        ResultSet oldest = people
                .withColumn("age", col("age").toInt())
                .where(col("age").isNotNull())
                .dropColumn("city")
                .sort(desc("age"))
                .limit(2)
                .select(col("name"), col("age"))
                .collect();
        assertEquals(List.of(Map.of("name", "cid", "age", 40), Map.of("name", "ann", "age", 31)), oldest.getPayload());

        // The same people frame still has city after the chain above, so building that chain left
        // the original frame unchanged.
        ResultSet cities = people.select(col("city")).distinct().sort(asc("city")).collect();
        assertEquals(List.of("oslo", "rome"), column(cities, "city"));
    }

    @Test
    void joinsTellTheFramesColumnsApartByStage() throws IOException {
        file("files/cities.csv", "name,country", "oslo,norway");
        ZenSession session = session();
        DataFrame people = people(session);
        DataFrame cities = session.read("files").format(DataFormat.CSV)
                .option(CsvOpts.HAS_HEADER, "true").from("cities.csv");

        // Both frames have a name column. people.col and cities.col tie each reference to its own
        // frame so the server resolves them apart. country exists only in cities, so a plain col
        // works.
        ResultSet inner = people.join(cities, people.col("city").equalTo(cities.col("name")))
                .select(people.col("name"), cities.col("name").as("town"), col("country"))
                .sort(asc("name")).collect();
        assertEquals(List.of(Map.of("name", "ann", "town", "oslo", "country", "norway"),
                Map.of("name", "cid", "town", "oslo", "country", "norway")), inner.getPayload());

        ResultSet left = people.leftJoin(cities, people.col("city").equalTo(cities.col("name")))
                .select(people.col("name"), col("country")).sort(asc("name")).collect();
        // Sorted by name, bob and dee live in rome, which has no match in cities, so the left join
        // leaves their country null. Arrays.asList is used because List.of rejects nulls.
        assertEquals(Arrays.asList("norway", null, "norway", null), column(left, "country"));
    }

    @Test
    void showPrintsHeaderThenRowsWithNullCells() {
        String out = stdout(() -> people(session()).select(col("name"), col("age")).collect().show());
        // Each column is padded to its widest entry: "name" and "null" are both four characters,
        // so both columns are four wide. dee's missing age prints as null. strip removes the
        // surrounding newlines before comparing.
        assertEquals(String.join("\n",
                "+----+----+",
                "|name|age |",
                "+----+----+",
                "|ann |31  |",
                "|bob |25  |",
                "|cid |40  |",
                "|dee |null|",
                "+----+----+"), out.strip());
    }

    @Test
    void showSaysSoWhenThereAreNoRows() {
        String out = stdout(() -> people(session()).where(col("name").equalTo("nobody")).collect().show());
        // An empty result prints only the notice, with no header row.
        assertTrue(out.contains("|no records found|"), out);
        assertFalse(out.contains("name"), out);
    }

    @Test
    void describePrintsTheSchema() {
        String out = stdout(() -> people(session()).select(col("name"), col("age").toInt()).collect().describe());
        // The int cast keeps the column name age and changes its type to integer. name stays a
        // string.
        assertEquals(String.join("\n",
                "root",
                " |-- name: string (nullable = true)",
                " |-- age: integer (nullable = true)"), out.strip());
    }

    @Test
    void payloadGivesRowsAsMapsOrObjects() {
        ResultSet resultSet = people(session()).where(col("name").equalTo("dee")).collect();
        // Built as a HashMap because Map.of rejects the null age. The payload map must contain
        // that key even though its value is null.
        Map<String, Object> dee = new HashMap<>();
        dee.put("name", "dee");
        dee.put("city", "rome");
        dee.put("age", null);
        assertEquals(List.of(dee), resultSet.getPayload());

        Person person = resultSet.getPayload(Person.class).get(0);
        assertEquals(List.of("dee", "rome"), List.of(person.name, person.city));
        assertNull(person.age);
    }

    @Test
    void iteratorsFetchEveryPageThroughTheCursor() throws IOException {
        file("files/numbers.txt", "1", "2", "3", "4", "5");
        // Uses SECURED so the five lines span three pages of two rows each.
        ZenSession session = new ZenSession("localhost", SECURED.getPort(), "alice", "secret");
        DataFrame numbers = session.read("files").format(DataFormat.TEXT_PLAIN).from("numbers.txt");

        ResultSet resultSet = numbers.collect();
        // getPayload holds only the first page. The iterator starts with those rows and fetches
        // the remaining pages through the cursor.
        assertEquals(2, resultSet.getPayload().size());
        List<Object> values = new ArrayList<>();
        resultSet.getIterator().forEachRemaining(row -> values.add(row.get("value")));
        assertEquals(List.of("1", "2", "3", "4", "5"), values);
        // A second getIterator on the same result set has nothing left, so the cursor can be
        // walked only once. The typed iterator below therefore needs a fresh collect.
        assertFalse(resultSet.getIterator().hasNext());

        List<String> typed = new ArrayList<>();
        numbers.collect().getIterator(Line.class).forEachRemaining(line -> typed.add(line.value));
        assertEquals(List.of("1", "2", "3", "4", "5"), typed);
    }

    @Test
    void writesWithFormatOptionsAndPartitions() {
        ZenSession session = session();
        people(session).write("out")
                .format(DataFormat.CSV)
                .option(CsvOpts.HAS_HEADER, "true")
                .option(SaveMode.KEY, SaveMode.OVERWRITE)
                .partitionBy("city")
                .to("people");
        // partitionBy writes one subfolder per city value, named city=<value>.
        assertTrue(DATA.resolve("out/people/city=oslo").toFile().isDirectory());

        // Reading the folder back recovers city from the subfolder names, so the filter on rome
        // still works.
        ResultSet back = session.read("out").format(DataFormat.CSV).option(CsvOpts.HAS_HEADER, "true")
                .from("people").where(col("city").equalTo("rome")).sort(asc("name")).collect();
        assertEquals(List.of("bob", "dee"), column(back, "name"));
    }

    @Test
    void saveModesDoWhatTheySay() {
        ZenSession session = session();
        DataFrame one = people(session).limit(1);
        // This frame is defined before anything has been written. The reads below see each new
        // state because the frame is run anew on every collect.
        DataFrame modes = session.read("out").format(DataFormat.JSON).from("modes");

        // No save mode is given. The target doesn't exist yet, so the write succeeds.
        one.write("out").format(DataFormat.JSON).to("modes");
        JobException e = assertThrows(JobException.class,
                () -> one.write("out").format(DataFormat.JSON).option(SaveMode.KEY, SaveMode.ERROR).to("modes"));
        assertTrue(e.getMessage().contains("already exists"), e.getMessage());

        // APPEND adds the one row to the existing one, making 2. IGNORE then leaves those 2
        // untouched even though people has 4 rows. OVERWRITE replaces them with all 4.
        one.write("out").format(DataFormat.JSON).option(SaveMode.KEY, SaveMode.APPEND).to("modes");
        assertEquals(2, modes.collect().getPayload().size());
        people(session).write("out").format(DataFormat.JSON).option(SaveMode.KEY, SaveMode.IGNORE).to("modes");
        assertEquals(2, modes.collect().getPayload().size());
        people(session).write("out").format(DataFormat.JSON).option(SaveMode.KEY, SaveMode.OVERWRITE).to("modes");
        assertEquals(4, modes.collect().getPayload().size());
    }

    @Test
    void catalogAddsListsAndReadsDatasets() {
        ZenSession session = session();
        session.catalog().add("shop", "people", people(session).where(col("city").equalTo("oslo")));

        // contains is used rather than equals because the catalog may already list datasets from
        // other tests.
        assertTrue(session.catalog().list().collect().getPayload()
                .contains(Map.of("namespace", "shop", "dataset", "people")));
        ResultSet back = session.read("catalog").from("shop.people").sort(asc("name")).collect();
        assertEquals(List.of("ann", "cid"), column(back, "name"));
    }

    @Test
    void sqlGivesDataFramesThatTransform() {
        ZenSession session = session();
        // The sql result is a DataFrame, so a where runs on top of it. Of the rows 1 and 2, only a
        // = 2 passes gt(1).
        ResultSet query = session.sql($("SELECT 1 AS a", "UNION ALL", "SELECT 2 AS a"))
                .where(col("a").gt(1)).collect();
        assertEquals(List.of(Map.of("a", 2)), query.getPayload());

        assertEquals(List.of(Map.of("b", "x")), Sql.query(session, "SELECT 'x' AS b").collect().getPayload());
    }

    @Test
    void failingJobsThrowTheServersMessage() {
        ZenSession session = session();
        // Errors surface at collect, and the server's message is kept: it names the missing file
        // in one case and carries the parse error code in the other.
        JobException missing = assertThrows(JobException.class,
                () -> session.read("files").format(DataFormat.CSV).from("missing.csv").collect());
        assertTrue(missing.getMessage().contains("missing.csv"), missing.getMessage());

        JobException badSql = assertThrows(JobException.class, () -> session.sql("SELEC 1").collect());
        assertTrue(badSql.getMessage().contains("PARSE_SYNTAX_ERROR"), badSql.getMessage());
    }

    @Test
    void formatterJoinsJsonAsAnArrayAndAnythingElseAsLines() {
        // For application/json the formatter joins the accepted strings with commas inside
        // brackets. For any other type it joins them with the platform line separator, with no
        // trailing one.
        ResultSetFormatter json = new ResultSetFormatter("application/json");
        json.accept("{\"a\":1}");
        json.accept("{\"a\":2}");
        assertEquals("[{\"a\":1},{\"a\":2}]", json.format());

        ResultSetFormatter text = new ResultSetFormatter("text/plain");
        text.accept("a");
        text.accept("b");
        assertEquals("a" + System.lineSeparator() + "b", text.format());
    }
}
