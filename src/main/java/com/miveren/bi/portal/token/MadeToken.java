/*
 * Obtains a token from a remote service whose address comes from the "bi.enter" key of a classpath
 * properties file, either by checking a username and password or by username alone. Each
 * madeTokenId overload loads that file, opens a connection, posts a gzip-compressed XML service
 * request, reads back a gzip-compressed reply and cuts the token out of the decoded text. The two
 * overloads share no state, and each runs its own connection from start to end. escapeXml prepares
 * the values placed in the request's attributes, and main starts one thread that calls the
 * username-only overload and prints the result.
 */
package com.miveren.bi.portal.token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MadeToken {
    /**
     * Sends a getCheckUser command carrying both escaped credentials, then takes the token out of
     * the reply text by splitting it twice.
     */
    public static String madeTokenId(String username, String password) throws IOException {
        URL resourceUrl = MadeToken.class.getResource("/biconfig.properties");
        Properties properties = new Properties();
        // try-with-resources closes the config stream even when loading fails.
        try (InputStream config = resourceUrl.openStream()) {
            properties.load(config);
        }
        String url = (String) properties.get("bi.enter");
        URL service = new URL(url);
        URLConnection connection = service.openConnection();
        // Output has to be enabled before getOutputStream is called, because URLConnection refuses
        // to supply an output stream otherwise; for an HTTP URL this also turns the request into a
        // POST.
        connection.setDoOutput(true);
        connection.setDoInput(true);

        OutputStream outputStream = connection.getOutputStream();

        String requestXml = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<service command=\"getCheckUser\" system=\"portal\" resulttype=\"resultset\">")
                .append("<argument><username value=\"").append(escapeXml(username)).append("\"></username>")
                .append("<password value=\"").append(escapeXml(password)).append("\"></password>")
                .append("</argument></service>")
                .toString();

        // The bytes are encoded as UTF-8 to match the encoding declared in the request's prolog.
        ByteArrayInputStream bais=new ByteArrayInputStream(requestXml.getBytes("UTF-8"));
        GZIPOutputStream gzipOut = new GZIPOutputStream(outputStream);

        byte[] buffer = new byte[1024];
        int len = 0;

        while ((len = bais.read(buffer)) != -1) {
            gzipOut.write(buffer, 0, len);
        }
        // finish writes the gzip trailer so the service receives a complete compressed stream, and
        // flush pushes it out before getInputStream switches the connection to reading the reply.
        gzipOut.finish();
        outputStream.flush();
        InputStream inputStream = connection.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            // The reply must itself be gzip-compressed; without a gzip header this constructor
            // throws IOException, which the catch rethrows after closing the raw stream.
            GZIPInputStream gzip=new GZIPInputStream(inputStream);

            byte[] b = new byte[1024];

            int n;

            while ((n = gzip.read(b)) != -1) {

                baos.write(b, 0, n);

            }

            inputStream.close();
            gzip.close();
            baos.close();
        }catch(IOException e){
            inputStream.close();
            throw e;
        }
        String result = baos.toString("UTF-8");
        // the token is the third quote-delimited field after the second "tokenId" occurrence
        String[] results = result.split("tokenId");
        // For a segment such as `" value="abc"/>`, splitting on quotes gives "", " value=", "abc",
        // so index 2 yields abc; a reply with fewer than two "tokenId" occurrences throws
        // ArrayIndexOutOfBoundsException here.
        String[] tokens = results[2].split("\"");
        String tokenId = tokens[2];
        return tokenId;
    }

    /**
     * Sends a getUserWithOutCheck command with only the escaped username and an empty password
     * attribute; the config loading, connection and gzip handling match the two-argument overload.
     */
    public static String madeTokenId(final String username) throws IOException {
        URL resourceUrl = MadeToken.class.getResource("/biconfig.properties");
        Properties properties = new Properties();
        try (InputStream config = resourceUrl.openStream()) {
            properties.load(config);
        }
        String url = (String) properties.get("bi.enter");
        URL service = new URL(url);
        URLConnection connection = service.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);

        OutputStream outputStream = connection.getOutputStream();

        String requestXml = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<service command=\"getUserWithOutCheck\" system=\"jgbc\" resulttype=\"resultset\">")
                .append("<argument><username value=\"").append(escapeXml(username)).append("\"></username>")
                .append("<password value=\"\"></password>")
                .append("</argument></service>")
                .toString();

        ByteArrayInputStream bais=new ByteArrayInputStream(requestXml.getBytes("UTF-8"));
        GZIPOutputStream gzipOut = new GZIPOutputStream(outputStream);

        byte[] buffer = new byte[1024];
        int len = 0;

        while ((len = bais.read(buffer)) != -1) {
            gzipOut.write(buffer, 0, len);
        }
        gzipOut.finish();
        outputStream.flush();
        InputStream inputStream = connection.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            GZIPInputStream gzip=new GZIPInputStream(inputStream);

            byte[] b = new byte[1024];

            int n;

            while ((n = gzip.read(b)) != -1) {

                baos.write(b, 0, n);

            }
            inputStream.close();
            gzip.close();
            baos.close();
        }catch(IOException e){
            inputStream.close();
            throw e;
        }
        // the token is everything before the first tag in the response
        String tokenId = baos.toString("UTF-8").split("<")[0];
        return tokenId;
    }

    // escapes characters that would break out of an XML attribute value
    private static String escapeXml(String value) {
        // Passing null through means StringBuilder.append writes the four characters "null" into
        // the attribute.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first, or the entities added by the later replacements
        // would be escaped again: "a<b" becomes "a&lt;b" rather than "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static void main(String[] args)  {
        // The loop runs once, so exactly one worker thread is started; a larger bound would send
        // concurrent requests, each on its own connection.
        for (int i=0;i<1;i++){
            new Thread(){
                @Override
                public void run(){
                    try {
                        String token = MadeToken.madeTokenId("demo_user");
                        System.out.println(token);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
    }


}
