/*
 * Stand-in for the Zen data-engine server, which can't be had here; not the real server. A plain JDK
 * HTTP server that answers the calls RestClient makes (POST /login, /job/collect,
 * /job/cursor/{id}/next, /job/write) and hands the data work to SparkJobs, Apache Spark in local
 * mode. Bodies are read and written with the client's own model classes through Jackson.
 *
 * Start alone: StandInServer PORT DATA_FOLDER [PAGE_SIZE [USERNAME PASSWORD]]
 */
package com.selrotia.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.selrotia.client.DataFrame;
import com.selrotia.client.ResultSet;
import com.selrotia.client.WriteRequest;
import com.selrotia.client.model.Cursor;
import com.selrotia.client.model.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    private static final String ANONYMOUS = "anonymous";
    private static final String CURSOR = "/job/cursor/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Iterator<List<Map<String, Object>>>> cursors = new ConcurrentHashMap<>();
    private final SparkJobs jobs;
    private final int pageSize;
    private final String username;
    private final String password;
    private final HttpServer server;

    /**
     * Starts serving at once; port 0 takes a free port. Without a username every job may use the
     * anonymous session.
     */
    public StandInServer(int port, File dataFolder, int pageSize, String username, String password) throws IOException {
        this.jobs = new SparkJobs(dataFolder);
        this.pageSize = pageSize;
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", this::login);
        server.createContext("/job/", this::job);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int pageSize = args.length > 2 ? Integer.parseInt(args[2]) : 100;
        String username = args.length > 4 ? args[3] : null;
        String password = args.length > 4 ? args[4] : null;
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]), pageSize, username, password);
        System.out.println("Zen stand-in server listening on port " + server.getPort());
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (username != null && username.equals(form.get("username")) && password.equals(form.get("password"))) {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id);
            send(exchange, 200, null);
        } else {
            send(exchange, 401, null);
        }
    }

    private boolean authorized(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
                    return ANONYMOUS.equals(kv[1]) ? username == null : sessions.contains(kv[1]);
                }
            }
        }
        return false;
    }

    private void job(HttpExchange exchange) throws IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Cookie"))) {
            send(exchange, 401, null);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/job/collect")) {
                Dataset<Row> ds = jobs.evaluate(mapper.readValue(read(exchange), DataFrame.class));
                Iterator<List<Map<String, Object>>> pages = Lists.partition(jobs.rows(ds), pageSize).iterator();
                String id = UUID.randomUUID().toString();
                List<Map<String, Object>> first = pages.hasNext() ? pages.next() : List.of();
                if (pages.hasNext()) {
                    cursors.put(id, pages);
                }
                reply(exchange, new ResultSet(first, new Cursor(id), ds.schema().treeString()));
            } else if (path.equals("/job/write")) {
                jobs.write(mapper.readValue(read(exchange), WriteRequest.class));
                send(exchange, 200, null);
            } else if (path.startsWith(CURSOR) && path.endsWith("/next")) {
                String id = path.substring(CURSOR.length(), path.length() - "/next".length());
                Iterator<List<Map<String, Object>>> pages = cursors.get(id);
                if (pages == null) {
                    send(exchange, 404, null);
                    return;
                }
                List<Map<String, Object>> page = pages.next();
                if (!pages.hasNext()) {
                    cursors.remove(id);
                }
                reply(exchange, new ResultSet(page, new Cursor(id), null));
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception e) {
            send(exchange, 500, mapper.writeValueAsString(new Response(String.valueOf(e.getMessage()))));
        }
    }

    private String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void reply(HttpExchange exchange, ResultSet resultSet) throws IOException {
        send(exchange, 200, mapper.writeValueAsString(resultSet));
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
