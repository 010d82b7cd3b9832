// Stand-in for the workflow service that the CT manager (002_ctmanager) keeps in step: its resource API
// under /workflow/resources (list with ?count=, get, create, update, take offline, delete) and its health
// path /workflow/health. Plain HTTP on 127.0.0.1 (port 18090 unless given), resources kept in memory.
// A resource is updated or deleted only while it is offline, the order WfsResourceService keeps
// (take offline, wait for operationalState Offline, then PUT or DELETE).
package standin.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowServer {
    private static final String BASE = "/workflow/resources";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final int port;
    private final Map<Integer, ObjectNode> resources = new LinkedHashMap<>();
    private int nextId = 1;
    private HttpServer server;

    public WorkflowServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        WorkflowServer server = new WorkflowServer(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        server.start();
        System.out.println("Workflow service stand-in on http://127.0.0.1:" + server.port + BASE);
    }

    /** Starts serving; the resources kept so far stay, so stop() then start() is an outage. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/workflow", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        byte[] in = ex.getRequestBody().readAllBytes();
        int status;
        Object body;
        try {
            synchronized (this) {
                if (path.equals("/workflow/health") && method.equals("GET")) {
                    status = 200;
                    body = Map.of("status", "UP");
                } else if (path.equals(BASE) && method.equals("GET")) {
                    int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : Integer.MAX_VALUE;
                    status = 200;
                    body = Map.of("resources", resources.values().stream().limit(count).toArray(),
                            "total", resources.size());
                } else if (path.equals(BASE) && method.equals("POST")) {
                    ObjectNode res = (ObjectNode) MAPPER.readTree(in);
                    res.put("id", nextId);
                    res.set("operationalState", res.get("adminState"));
                    resources.put(nextId++, res);
                    status = 200;
                    body = res;
                } else if (path.equals(BASE + "/actions/offline") && method.equals("PUT")) {
                    ObjectNode res = resources.get(Integer.valueOf(query.getOrDefault("id", "0")));
                    if (res != null) {
                        res.put("adminState", "Offline");
                        res.put("operationalState", "Offline");
                    }
                    status = res == null ? 404 : 200;
                    body = res == null ? Map.of("error", "No resource " + query.get("id")) : res;
                } else if (path.startsWith(BASE + "/") && path.substring(BASE.length() + 1).matches("\\d+")) {
                    Integer id = Integer.valueOf(path.substring(BASE.length() + 1));
                    ObjectNode res = resources.get(id);
                    boolean offline = res != null && "Offline".equals(res.path("operationalState").asText());
                    if (res == null) {
                        status = 404;
                        body = Map.of("error", "No resource " + id);
                    } else if (method.equals("GET")) {
                        status = 200;
                        body = res;
                    } else if (!offline && (method.equals("PUT") || method.equals("DELETE"))) {
                        status = 409;
                        body = Map.of("error", "Resource " + id + " is not offline");
                    } else if (method.equals("PUT")) {
                        JsonNode update = MAPPER.readTree(in);
                        res.setAll((ObjectNode) update);
                        res.put("id", id);
                        res.set("operationalState", res.get("adminState"));
                        status = 200;
                        body = res;
                    } else if (method.equals("DELETE")) {
                        resources.remove(id);
                        status = 200;
                        body = res;
                    } else {
                        status = 405;
                        body = Map.of("error", method + " not allowed");
                    }
                } else {
                    status = 404;
                    body = Map.of("error", "No such path " + method + " " + path);
                }
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
            body = Map.of("error", String.valueOf(e.getMessage()));
        }
        byte[] out = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
