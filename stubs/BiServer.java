/*
 * Stand-in for the BI server (a game's server, not rebuilt): enough of its two endpoints for the
 * SDK to run against, on 127.0.0.1.
 *
 *   java stubs/BiServer.java PORT SWITCH_JSON_FILE [UPLOAD_STATUS]
 *
 * /client/loading takes the SDK's uploads: it prints each event of the form field paramsList
 * and answers UPLOAD_STATUS (200 unless given). /clientloading_switch_android.php answers with
 * the file's JSON, read anew on each request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BiServer {

    public static void main(String[] args) throws IOException {
        int status = args.length > 2 ? Integer.parseInt(args[2]) : 200;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/client/loading", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2 && "paramsList".equals(URLDecoder.decode(pair[0], StandardCharsets.UTF_8))) {
                    for (Object item : (List<?>) new Json(URLDecoder.decode(pair[1], StandardCharsets.UTF_8)).value()) {
                        Map<?, ?> event = (Map<?, ?>) new Json((String) item).value();
                        Map<?, ?> ext = (Map<?, ?>) new Json((String) event.get("ext")).value();
                        System.out.println("event step=" + event.get("step") + " uid=" + event.get("uid")
                                + " prod=" + event.get("prod") + " ext=" + ext);
                    }
                }
            }
            System.out.println("upload answered " + status);
            answer(exchange, status, "");
        });
        server.createContext("/clientloading_switch_android.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            System.out.println("switch asked");
            answer(exchange, 200, new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("BI server stand-in on http://127.0.0.1:" + args[0]);
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads JSON text into maps, lists and strings (numbers and literals stay as their text). */
    static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            char c = text.charAt(pos);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                pos++;
                while (text.charAt(pos) != (c == '{' ? '}' : ']')) {
                    if (c == '{') {
                        String key = (String) value();
                        pos = text.indexOf(':', pos) + 1;
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    while (",\n\r\t ".indexOf(text.charAt(pos)) >= 0) {
                        pos++;
                    }
                }
                pos++;
                return c == '{' ? map : list;
            }
            StringBuilder out = new StringBuilder();
            if (c == '"') {
                for (pos++; (c = text.charAt(pos++)) != '"'; ) {
                    if (c == '\\') {
                        c = text.charAt(pos++);
                        int at = "bfnrt".indexOf(c);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                            pos += 4;
                        } else if (at >= 0) {
                            c = "\b\f\n\r\t".charAt(at);
                        }
                    }
                    out.append(c);
                }
                return out.toString();
            }
            while (pos < text.length() && ",}] \n\r\t".indexOf(text.charAt(pos)) < 0) {
                out.append(text.charAt(pos++));
            }
            return out.toString();
        }
    }
}
