// Stand-in for the BI portal's sign-in service, which can't be had here; it is not the real service.
// Start it from the project's root: java stubs/PortalStub.java
// It listens where bi.enter in src/main/resources/biconfig.properties points, un-gzips each request
// and answers gzip: getCheckUser checks the users in stubs/users.properties and names tokenId as a
// column, then, for the right password, on a row with a fresh token; getUserWithOutCheck gives a
// fresh token for a listed user, followed by the resultset.
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class PortalStub {
    public static void main(String[] args) throws IOException {
        Properties users = load("stubs/users.properties");
        URL enter = new URL(load("src/main/resources/biconfig.properties").getProperty("bi.enter"));
        HttpServer server = HttpServer.create(new InetSocketAddress(enter.getHost(), enter.getPort()), 0);
        server.createContext(enter.getPath(), exchange -> {
            Element service;
            try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
                service = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body).getDocumentElement();
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String command = service.getAttribute("command");
            String password = users.getProperty(value(service, "username"));
            String token = UUID.randomUUID().toString();
            String answer = "<resultset><columns><column name=\"tokenId\"/></columns>";
            if ("getCheckUser".equals(command) && password != null && password.equals(value(service, "password"))) {
                answer += "<row><field name=\"tokenId\" value=\"" + token + "\"/></row>";
            } else if ("getUserWithOutCheck".equals(command) && password != null) {
                answer = token + answer;
            }
            answer += "</resultset>";
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(answer.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Portal stand-in listening on " + enter);
    }

    private static String value(Element service, String name) {
        return ((Element) service.getElementsByTagName(name).item(0)).getAttribute("value");
    }

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
