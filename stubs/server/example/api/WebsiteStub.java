/*
 * Stand-in for the app's website (http://api.example/api/...) and its icon upload host
 * (http://up.qiniu.com/), neither of which can be had here. It keeps the upload tokens, the
 * recorded packages and the uploaded files in memory and answers as the app's LoadingDialog
 * expects. The app keeps its URLs: the JVM's http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port> send them here. Alone: java stubs/server/example/api/WebsiteStub.java 8080
 */
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebsiteStub {
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final HttpServer server;
    // upload token -> its bucket
    private final Map<String, String> tokens = new HashMap<String, String>();
    // package name -> its number on the website
    private final Map<String, Integer> packages = new HashMap<String, Integer>();
    // "bucket/key" -> the uploaded file
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public WebsiteStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        int status = 200;
        String answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
            case "/api/qiniu_token":
                answer = newToken("elterel-app");
                break;
            case "/api/qiniu_token_customer":
                answer = newToken("elterel-appcustomer");
                break;
            case "/api/package_customer":
                answer = String.valueOf(record(form.get("pinfo")));
                break;
            case "/api/package":
                int known = packages.size();
                record(form.get("pinfo"));
                answer = packages.size() == known ? "1" : "0";
                break;
            case "/api/qiniu_file_check_exist":
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                answer = files.containsKey(query.get("bucket") + "/" + query.get("key")) ? "1" : "0";
                break;
            case "/api/check_packagename":
                answer = packages.containsKey(form.get("pname")) ? "1" : "0";
                break;
            case "/":
                answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (answer == null) {
                    status = 401;
                    answer = "unknown token";
                }
                break;
            default:
                status = 404;
                answer = "not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String newToken(String bucket) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, bucket);
        return token;
    }

    /** Records the package of "Label|package" and returns its number, the same for the same package. */
    private int record(String pinfo) {
        String pname = pinfo.substring(pinfo.lastIndexOf('|') + 1);
        if (!packages.containsKey(pname)) {
            packages.put(pname, packages.size() + 1);
        }
        return packages.get(pname);
    }

    /** Stores the multipart body's file under its token's bucket and its key; null for an unknown token. */
    private String upload(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<String, String>();
        byte[] file = null;
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) {
                file = value;
            } else {
                fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
        String bucket = tokens.get(fields.get("token"));
        if (bucket == null || file == null) {
            return null;
        }
        files.put(bucket + "/" + fields.get("key"), file);
        return "{\"key\":\"" + fields.get("key") + "\"}";
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException | RuntimeException e) {
                    // not a form: a multipart body, say
                }
            }
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        WebsiteStub stub = new WebsiteStub(Integer.parseInt(args[0]));
        System.out.println("website stand-in on 127.0.0.1:" + stub.getPort());
    }
}
