// Replacement, for this machine, of the obras REST server that util/Constants names, which can't be
// had here. It serves on loopback, with the JDK's HTTP server, the records of a JSON data file
// (stubs/obras-data.json unless another path is given), read again at every request:
//   wsusuarios/login, POST form username, password: {"resultado":"ok","token":...} for a user of the data
//   wsministerios/obtener, wsdepartamento/obtener, wslocalidades/obtener, wsmunicipio/obtener,
//   wsobras/publicasnr (PUBLICADO 1), wsobras/nopublicados (PUBLICADO 0), wsobras/obrasnr (all;
//   Basic auth whose user is a token that login gave, else 401)
// each paged with desde, hasta (yyyy-MM-dd HH:mm:ss, on created_at or FECHA_CREACION), sortField,
// sortDirection, page and recordsbyPage. Start: java obrasserver.ObrasServer [data.json] [port].
package obrasserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ObrasServer {
    private final Path data;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public ObrasServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ObrasServer server = new ObrasServer(Paths.get(args.length > 0 ? args[0] : "stubs/obras-data.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        server.start();
        System.out.println("Serving " + server.data + " at " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base that -Dixdadex.urlBase takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject db = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonObject answer = new JsonObject();
        int status = 200;
        if (path.endsWith("wsusuarios/login")) {
            Map<String, String> form = "POST".equals(exchange.getRequestMethod())
                    ? parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : Collections.emptyMap();
            answer.addProperty("resultado", "error");
            for (JsonElement user : db.getAsJsonArray("usuarios")) {
                JsonObject u = user.getAsJsonObject();
                if (u.get("username").getAsString().equals(form.get("username"))
                        && u.get("password").getAsString().equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer.addProperty("resultado", "ok");
                    answer.addProperty("token", token);
                }
            }
        } else if (path.endsWith("wsministerios/obtener")) {
            answer = page(db.getAsJsonArray("ministerios"), "created_at", null, query);
        } else if (path.endsWith("wsdepartamento/obtener")) {
            answer = page(db.getAsJsonArray("departamentos"), "created_at", null, query);
        } else if (path.endsWith("wslocalidades/obtener")) {
            answer = page(db.getAsJsonArray("localidades"), "created_at", null, query);
        } else if (path.endsWith("wsmunicipio/obtener")) {
            answer = page(db.getAsJsonArray("municipios"), "created_at", null, query);
        } else if (path.endsWith("wsobras/publicasnr")) {
            answer = page(db.getAsJsonArray("obras"), "FECHA_CREACION", 1, query);
        } else if (path.endsWith("wsobras/nopublicados")) {
            answer = page(db.getAsJsonArray("obras"), "FECHA_CREACION", 0, query);
        } else if (path.endsWith("wsobras/obrasnr")) {
            if (tokens.contains(basicUser(exchange.getRequestHeaders().getFirst("Authorization")))) {
                answer = page(db.getAsJsonArray("obras"), "FECHA_CREACION", null, query);
            } else {
                status = 401;
                answer.addProperty("resultado", "error");
            }
        } else {
            status = 404;
            answer.addProperty("resultado", "error");
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One page of the records that the endpoint serves (those with PUBLICADO = published, if given). */
    private static JsonObject page(JsonArray all, String dateField, Integer published, Map<String, String> query) {
        List<JsonObject> served = new ArrayList<>();
        List<JsonObject> inRange = new ArrayList<>();
        for (JsonElement element : all) {
            JsonObject record = element.getAsJsonObject();
            if (published != null && record.get("PUBLICADO").getAsInt() != published) {
                continue;
            }
            served.add(record);
            String date = record.get(dateField).getAsString();
            if (date.compareTo(query.get("desde")) >= 0 && date.compareTo(query.get("hasta")) <= 0) {
                inRange.add(record);
            }
        }
        String sortField = query.getOrDefault("sortField", "ID");
        boolean descending = "DESC".equalsIgnoreCase(query.get("sortDirection"));
        inRange.sort((a, b) -> {
            JsonElement x = a.get(sortField);
            JsonElement y = b.get(sortField);
            int order = x.getAsJsonPrimitive().isNumber()
                    ? Double.compare(x.getAsDouble(), y.getAsDouble())
                    : x.getAsString().compareTo(y.getAsString());
            return descending ? -order : order;
        });
        int pageNumber = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("recordsbyPage", "50"));
        JsonArray datos = new JsonArray();
        for (JsonObject record : inRange.subList(Math.min(inRange.size(), (pageNumber - 1) * size),
                Math.min(inRange.size(), pageNumber * size))) {
            datos.add(record);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("nroPaginas", (inRange.size() + size - 1) / size);
        answer.addProperty("pagina", pageNumber);
        answer.addProperty("totalRegistros", inRange.size());
        answer.addProperty("totalServer", served.size());
        answer.add("datos", datos);
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        if (rawQuery == null) {
            return Collections.emptyMap();
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return "";
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? credentials : credentials.substring(0, colon);
    }
}
