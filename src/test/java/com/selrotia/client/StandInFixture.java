package com.selrotia.client;

import com.selrotia.client.option.CsvOpts;
import com.selrotia.client.option.DataFormat;
import com.selrotia.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the stand-in server once for all tests, on free ports and a temporary data folder: OPEN
 * takes anonymous sessions, SECURED only alice/secret and pages two rows at a time.
 */
abstract class StandInFixture {

    static final Path DATA;
    static final StandInServer OPEN;
    static final StandInServer SECURED;

    static {
        try {
            DATA = Files.createTempDirectory("zen-data");
            OPEN = new StandInServer(0, DATA.toFile(), 100, null, null);
            SECURED = new StandInServer(0, DATA.toFile(), 2, "alice", "secret");
            file("files/people.csv", "name,city,age", "ann,oslo,31", "bob,rome,25", "cid,oslo,40", "dee,rome,");
            file("files/row.json", "{\"s\":\"Hello World\",\"n\":7,\"x\":2.5,\"b\":\"true\",\"e\":null,"
                    + "\"arr\":[1,2,3],\"m\":{\"k\":\"v\"},\"t\":\"2024-01-02 10:00:00\",\"u\":\"2024-01-05 10:00:00\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void file(String path, String... lines) throws IOException {
        Path file = DATA.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    static ZenSession session() {
        return new ZenSession("localhost", OPEN.getPort());
    }

    static DataFrame people(ZenSession session) {
        return session.read("files").format(DataFormat.CSV).option(CsvOpts.HAS_HEADER, "true").from("people.csv");
    }

    /**
     * What runs on System.out while the action runs, a result set's printer included when the
     * action collects it.
     */
    static String stdout(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
