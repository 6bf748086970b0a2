// Stand-in for the cloud crash service that s3eAbsSystem posts to (it can't be had here): a JDK HTTP
// server on 127.0.0.1. It takes POST <server>functions/session and functions/crash with the
// application id and REST key it was started with (401 where they differ), and the multipart crash
// report (fields text and subject) at /social/service/crashReport/. It keeps and prints each call
// and answers with a JSON result naming what it kept.
// Start: java -cp target/test-classes crash.CrashService <port> <application id> <REST key>
package crash;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashService {

    public static class Call {
        public final String name;   // session, crash or crashReport
        public final String body;   // the JSON body of a function call
        public final Map<String, String> fields; // the fields of a crash report

        Call(String name, String body, Map<String, String> fields) {
            this.name = name;
            this.body = body;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return name + " " + (body != null ? body : fields);
        }
    }

    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private final HttpServer mServer;
    private final String mAppId;
    private final String mRestKey;

    public CrashService(int port, String appId, String restKey) throws IOException {
        mAppId = appId;
        mRestKey = restKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher function = Pattern.compile(".*/functions/(session|crash)").matcher(path);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (function.matches()) {
            if (!mAppId.equals(exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"))
                    || !mRestKey.equals(exchange.getRequestHeaders().getFirst("X-Parse-REST-API-Key"))) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            keep(exchange, new Call(function.group(1), body, null));
        } else if (path.startsWith("/social/service/crashReport")) {
            keep(exchange, new Call("crashReport", null, multipartFields(exchange.getRequestHeaders().getFirst("Content-Type"), body)));
        } else {
            answer(exchange, 404, "{\"error\":\"no such call\"}");
        }
    }

    private void keep(HttpExchange exchange, Call call) throws IOException {
        calls.add(call);
        System.out.println("crash service: " + call);
        answer(exchange, 200, "{\"result\":\"kept " + call.name + "\"}");
    }

    // the form fields of a multipart/form-data body, by name
    static Map<String, String> multipartFields(String contentType, String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find())
            return fields;
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd)
                continue;
            String value = part.substring(headersEnd + 4);
            fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: CrashService <port> <application id> <REST key>");
            System.exit(2);
        }
        new CrashService(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("crash service on http://127.0.0.1:" + args[0] + "/");
    }
}
