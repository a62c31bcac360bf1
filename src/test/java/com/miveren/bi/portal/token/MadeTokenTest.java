/*
 * Starts one HTTP server on the host, port and path named by bi.enter, then each test sets the
 * canned answer, calls MadeToken.madeTokenId and inspects the XML it sent. The handler un-gzips
 * each request body into request and replies with answer, gzipped unless plain is set. These
 * static volatile fields are shared between the test thread and the server's handler thread.
 */
package com.miveren.bi.portal.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs MadeToken against a small server on the address that the shipped biconfig.properties names.
class MadeTokenTest {
    private static HttpServer server;
    private static volatile String request;
    private static volatile String answer;
    /**
     * When true, the handler writes answer unencoded; the test that sets it resets it in finally,
     * so later tests get gzip again.
     */
    private static volatile boolean plain;

    @BeforeAll
    static void startServer() throws IOException {
        Properties config = new Properties();
        config.load(MadeToken.class.getResourceAsStream("/biconfig.properties"));
        URL enter = new URL(config.getProperty("bi.enter"));
        // A backlog of 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress(enter.getHost(), enter.getPort()), 0);
        server.createContext(enter.getPath(), exchange -> {
            request = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
            // Length 0 selects chunked transfer, so the body size need not be known before
            // writing.
            exchange.sendResponseHeaders(200, 0);
            // Closing the GZIPOutputStream writes the gzip trailer and closes the response body,
            // which ends the exchange.
            try (OutputStream out = plain ? exchange.getResponseBody() : new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(answer.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void checkedTokenSendsEscapedUserAndReadsTokenFromRow() throws IOException {
        answer = "<resultset><column name=\"tokenId\"/><row><field name=\"tokenId\" value=\"T-1\"/></row></resultset>";
        assertEquals("T-1", MadeToken.madeTokenId("a&b<\"c", "s\u20accret"));
        assertTrue(request.contains("command=\"getCheckUser\" system=\"portal\""), request);
        // Checks that &, < and " in the username arrive as XML entities, while the euro sign in
        // the password is sent unescaped.
        assertTrue(request.contains("<username value=\"a&amp;b&lt;&quot;c\">"), request);
        assertTrue(request.contains("<password value=\"s\u20accret\">"), request);
    }

    @Test
    void uncheckedTokenIsTextBeforeFirstTag() throws IOException {
        answer = "T-2<resultset><column name=\"tokenId\"/></resultset>";
        assertEquals("T-2", MadeToken.madeTokenId("d\u00ebmo\u20ac"));
        assertTrue(request.contains("command=\"getUserWithOutCheck\" system=\"jgbc\""), request);
        assertTrue(request.contains("<username value=\"d\u00ebmo\u20ac\"></username><password value=\"\">"), request);
    }

    @Test
    void refusedLoginWithoutTokenRowThrows() {
        answer = "<resultset><column name=\"tokenId\"/></resultset>";
        // With a tokenId column but no row, the test expects an ArrayIndexOutOfBoundsException
        // rather than a null token.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> MadeToken.madeTokenId("demo_user", "wrong"));
    }

    @Test
    void answerThatIsNotGzipThrows() {
        answer = "server error";
        plain = true;
        try {
            // Raw text is not a gzip stream, so both overloads are expected to fail with
            // IOException.
            assertThrows(IOException.class, () -> MadeToken.madeTokenId("demo_user", "demo_pass"));
            assertThrows(IOException.class, () -> MadeToken.madeTokenId("demo_user"));
        } finally {
            plain = false;
        }
    }
}
