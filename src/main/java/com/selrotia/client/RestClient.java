/*
 * Implements the data engine over plain HTTP with Apache's fluent Request API: collect, write and
 * cursor fetches each POST to a path under /job on the configured host and port, sending the
 * session id as a JSESSIONID cookie. The session is fixed in the constructor, either "anonymous"
 * or the cookie returned by a form login. Every response passes through handleErrorResponse, which
 * maps 401 to ConfigException and any other non-200 status to an exception built from the server's
 * message.
 */
package com.selrotia.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrotia.client.engine.DataEngine;
import com.selrotia.client.error.ConfigException;
import com.selrotia.client.error.JobException;
import com.selrotia.client.model.Cursor;
import com.selrotia.client.model.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;

class RestClient implements DataEngine {

    private final String host;
    private final int port;
    private final String jsession;
    private final ObjectMapper mapper = new ObjectMapper();

    RestClient(String host, int port) {
        this.host = host;
        this.port = port;
        jsession = "anonymous";
    }

    RestClient(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        try {
            // A login failure becomes a ConfigException, so no client object exists without a
            // session.
            jsession = authenticate(host, port, username, password);
        } catch (IOException e) {
            throw new ConfigException("authentication failed", e);
        }
    }

    @Override
    public ResultSet collect(DataFrame df) throws IOException, JobException {
        String body = mapper.writeValueAsString(df);
        HttpResponse rsp = Request.Post(String.format("http://%s:%d/job/collect", host, port))
                .bodyString(body, ContentType.APPLICATION_JSON)
                .addHeader("Cookie", "JSESSIONID="+jsession)
                .execute()
                .returnResponse();
        // Checked before reading the body because the error path consumes the entity itself.
        handleErrorResponse(rsp, JobException::new);
        String json = IOUtils.toString(rsp.getEntity().getContent(), StandardCharsets.UTF_8);
        ResultSet res = mapper.readValue(json, ResultSet.class);
        // Results from collect get a printer writing plain-text tables to standard output and an
        // iterator that pulls later pages through this client via the cursor.
        res.setResultSetPrinter(new ResultSetPrinter(System.out::println));
        res.setIterator(new ResultSetIterator(res, this));
        return res;
    }

    @Override
    public void write(WriteRequest request) throws IOException, JobException {
        String body = mapper.writeValueAsString(request);
        HttpResponse rsp = Request.Post(String.format("http://%s:%d/job/write", host, port))
                .bodyString(body, ContentType.APPLICATION_JSON)
                .addHeader("Cookie", "JSESSIONID="+jsession)
                .execute()
                .returnResponse();
        handleErrorResponse(rsp, JobException::new);
    }

    @Override
    public Optional<ResultSet> next(Cursor cursor) throws IOException {
        HttpResponse rsp = Request.Post(String.format("http://%s:%d/job/cursor/%s/next", host, port, cursor.getId()))
                .addHeader("Cookie", "JSESSIONID="+jsession)
                .execute()
                .returnResponse();
        // A 404 marks an exhausted cursor and is checked before the error handler, which would
        // otherwise throw; pages returned here get no printer or iterator.
        if (rsp.getStatusLine().getStatusCode() == 404) {
            return Optional.empty();
        }
        handleErrorResponse(rsp, JobException::new);
        String json = IOUtils.toString(rsp.getEntity().getContent(), StandardCharsets.UTF_8);
        ResultSet res = mapper.readValue(json, ResultSet.class);
        return Optional.of(res);
    }

    private String authenticate(String host, int port, String username, String password) throws IOException {
        HttpResponse rsp = Request.Post(String.format("http://%s:%d/login", host, port))
                .bodyForm(new NameValuePair[]{
                        new BasicNameValuePair("username", username),
                        new BasicNameValuePair("password", password)})
                .execute()
                .returnResponse();
        handleErrorResponse(rsp, ConfigException::new);
        // Takes the value of the first element of the first Set-Cookie header, e.g.
        // "JSESSIONID=abc; Path=/" gives "abc"; a response without that header fails with a
        // NullPointerException.
        return rsp.getFirstHeader("Set-Cookie").getElements()[0].getValue();
    }

    private void handleErrorResponse(HttpResponse rsp, Function<String, RuntimeException> exceptionBuilder) throws IOException {
        // A 401 always becomes ConfigException whatever factory is passed; any status other than
        // 200, other 2xx codes included, is an error whose body must parse as Response, or
        // Jackson's own IOException escapes instead.
        if (rsp.getStatusLine().getStatusCode() == 401) {
            throw new ConfigException("unauthorized request");
        } else if (rsp.getStatusLine().getStatusCode() != 200) {
            String json = IOUtils.toString(rsp.getEntity().getContent(), StandardCharsets.UTF_8);
            Response res = mapper.readValue(json, Response.class);
            throw exceptionBuilder.apply(res.message);
        }
    }
}
