// Stand-in for the search (Elasticsearch) server the audit log writes to (not the real server): only what this project calls.
package kd.bos.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A search server on this machine (a port of its own) for the data file's "_search" section: its indexes, each its documents by id
 * ({"<index>": {"<id>": {...}}}). While a loaded data file holds that section, "elasticsearch.server.audit" points at it. It answers an
 * index's existence (HEAD /<index>), its creation (PUT /<index>), its mapping (PUT /<index>/_mapping[/<type>]), a document indexed with
 * or without an id (PUT|POST /<index>/_doc[/<id>]) and a document read back (GET /<index>/_doc/<id>).
 */
final class SearchServer {
    private static final String PROPERTY = "elasticsearch.server.audit";
    private static final Map<String, Map<String, JSONObject>> INDEXES = new LinkedHashMap<>();
    private static HttpServer server;

    private SearchServer() {
    }

    /** The data file's "_search" section (null: none, and the audit server is not configured). */
    static synchronized void load(JSONObject indexes) throws IOException {
        INDEXES.clear();
        if (indexes == null) {
            if (server != null) {
                System.clearProperty(PROPERTY);
            }
            return;
        }
        indexes.forEach((index, docs) -> {
            Map<String, JSONObject> held = new LinkedHashMap<>();
            ((JSONObject) docs).forEach((id, doc) -> held.put(id, (JSONObject) doc));
            INDEXES.put(index, held);
        });
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", SearchServer::answer);
            server.setExecutor(null);
            server.start();
        }
        System.setProperty(PROPERTY, "ip=" + server.getAddress().getAddress().getHostAddress() + "\nport=" + server.getAddress().getPort());
    }

    /** The indexes and documents for the data file (null when no "_search" section was loaded). */
    static synchronized Map<String, Map<String, JSONObject>> indexes() {
        return server != null && System.getProperty(PROPERTY) != null ? new LinkedHashMap<>(INDEXES) : null;
    }

    private static void answer(HttpExchange call) throws IOException {
        String[] path = call.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String method = call.getRequestMethod();
        byte[] body;
        try (InputStream in = call.getRequestBody()) {
            body = readAll(in);
        }
        int status = 200;
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (SearchServer.class) {
            String index = path[0];
            if ("HEAD".equals(method) && path.length == 1) {
                call.sendResponseHeaders(INDEXES.containsKey(index) ? 200 : 404, -1);
                call.close();
                return;
            } else if ("PUT".equals(method) && path.length == 1) {
                // The request body, which the real server reads for the new index's settings and
                // mappings, is ignored here.
                status = INDEXES.putIfAbsent(index, new LinkedHashMap<>()) == null ? 200 : error(out, 400, "resource_already_exists_exception", "index [" + index + "] already exists");
                out.put("acknowledged", status == 200);
                out.put("shards_acknowledged", status == 200);
                out.put("index", index);
            } else if (path.length >= 2 && "_mapping".equals(path[1]) && INDEXES.containsKey(index)) {
                out.put("acknowledged", true);
            } else if (path.length >= 2 && "_doc".equals(path[1]) && "GET".equals(method) && path.length == 3) {
                // A document asked for in an index that does not exist gets a plain found false
                // here, where the real server answers with an index_not_found_exception error.
                JSONObject doc = INDEXES.getOrDefault(index, new LinkedHashMap<>()).get(path[2]);
                status = doc == null ? 404 : 200;
                head(out, index, path[2], doc != null);
                out.put("found", doc != null);
                if (doc != null) {
                    out.put("_source", doc);
                }
            } else if (path.length >= 2 && "_doc".equals(path[1]) && ("PUT".equals(method) || "POST".equals(method))) {
                // a document without an id gets one generated, as the server does; an index written to is created
                String id = path.length == 3 ? path[2] : java.util.UUID.randomUUID().toString().replace("-", "");
                // PUT without an id is served here too, though the real server takes an id-less
                // document only by POST.
                Map<String, JSONObject> docs = INDEXES.computeIfAbsent(index, k -> new LinkedHashMap<>());
                boolean created = docs.put(id, JSON.parseObject(new String(body, StandardCharsets.UTF_8), Feature.OrderedField)) == null;
                status = created ? 201 : 200;
                head(out, index, id, true);
                out.put("result", created ? "created" : "updated");
                Map<String, Object> shards = new LinkedHashMap<>();
                shards.put("total", 1);
                shards.put("successful", 1);
                shards.put("failed", 0);
                out.put("_shards", shards);
            } else {
                // Every other request, a search or a delete among them, gets an error here, though
                // the real server serves those.
                status = error(out, INDEXES.containsKey(index) ? 400 : 404, INDEXES.containsKey(index) ? "illegal_argument_exception" : "index_not_found_exception",
                        method + " " + call.getRequestURI().getPath() + " is not served");
            }
        }
        byte[] json = JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8);
        call.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        call.sendResponseHeaders(status, json.length);
        try (OutputStream o = call.getResponseBody()) {
            o.write(json);
        }
    }

    private static int error(Map<String, Object> out, int status, String type, String reason) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("type", type);
        error.put("reason", reason);
        out.put("error", error);
        out.put("status", status);
        return status;
    }

    /** A document's place; a held one's version and sequence too (one version per document: the stand-in keeps no history). */
    private static void head(Map<String, Object> out, String index, String id, boolean held) {
        out.put("_index", index);
        out.put("_type", "_doc");
        out.put("_id", id);
        if (held) {
            out.put("_version", 1);
            out.put("_seq_no", 0);
            out.put("_primary_term", 1);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) {
            all.write(b, 0, n);
        }
        return all.toByteArray();
    }
}
