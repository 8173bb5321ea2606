/*
 * Starts a JDK HTTP server on a free local port whose /echo context replies with a Result
 * serialized as JSON, then sends requests through RestTemplateUtils.postEntry and checks, from the
 * echoed content type and body, what each overload put on the wire: a map goes out as a JSON body,
 * and name/value pairs go out as a URL-encoded form. The server is stopped in finally, so a failed
 * assertion does not leave it bound to the port.
 */
package com.gitee.garnetia.bee.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gitee.garnetia.bee.core.support.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class RestTemplateUtilsTest {

    /**
     * The endpoint answers with code 200, the request's content type as the message and its body
     * as the data.
     */
    @Test
    void postsJsonAndFormsAndReadsTheResult() throws Exception {
        // Port 0 lets the system choose a free port, which the URI below reads back from the bound
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            Result<String> result = new Result<>();
            result.setCode(200);
            result.setMessage(exchange.getRequestHeaders().getFirst("Content-Type"));
            result.setData(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Serializing with JsonUtils gives postEntry a body in the same JSON form it parses
            // back into a Result.
            byte[] body = JsonUtils.toJSONString(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        RestTemplate restTemplate = new RestTemplate();
        try {
            Result<String> json = RestTemplateUtils.postEntry(restTemplate, uri, Map.of("name", "ann"));
            assertEquals(200, json.getCode());
            assertEquals("application/json", json.getMessage());
            assertEquals("{\"name\":\"ann\"}", json.getData());

            Result<String> empty = RestTemplateUtils.postEntry(restTemplate, uri);
            assertEquals("application/x-www-form-urlencoded", empty.getMessage());
            assertEquals("", empty.getData());
            assertEquals("a=1", RestTemplateUtils.postEntry(restTemplate, uri, "a", 1).getData());
            // The space in "x y" is expected as "+", the form encoding, not as %20.
            assertEquals("a=1&b=x+y", RestTemplateUtils.postEntry(restTemplate, uri, "a", 1, "b", "x y").getData());
            // The repeated name "a" is expected next to its first occurrence rather than in call
            // order, so postEntry must collect the pairs by name before it encodes them.
            assertEquals("a=1&a=3&b=2", RestTemplateUtils.postEntry(restTemplate, uri, "a", 1, "b", 2, "a", 3).getData());
        } finally {
            server.stop(0);
        }
    }
}
