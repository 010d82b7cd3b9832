// Stands in for the Kubernetes API server: plain HTTP on loopback, objects kept in memory as JSON trees,
// seeded from the manifests in stubs/kube/. Serves what client-java reaches for configmaps, secrets,
// services, endpoints (core /api/v1) and deployments (/apis/apps/v1): get, list with
// fieldSelector=metadata.name=..., watch, create, replace, delete and JSON Patch.
package standin.kube;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

public class KubeApiServer {

    public static final int DEFAULT_PORT = 18080;

    /**
     * Only namespaced paths match, so a cluster-wide request such as GET /api/v1/configmaps gets
     * 404 here, where the real API server lists across namespaces.
     */
    private static final Pattern PATH = Pattern.compile("/(api/v1|apis/apps/v1)/namespaces/([^/]+)/([^/]+)(?:/([^/]+))?/?");
    // resource -> {group path, apiVersion, kind}
    private static final Map<String, String[]> TYPES = Map.of(
            "configmaps", new String[]{"api/v1", "v1", "ConfigMap"},
            "secrets", new String[]{"api/v1", "v1", "Secret"},
            "services", new String[]{"api/v1", "v1", "Service"},
            "endpoints", new String[]{"api/v1", "v1", "Endpoints"},
            "deployments", new String[]{"apis/apps/v1", "apps/v1", "Deployment"});
    private static final String END = "";

    private final ObjectMapper json = new ObjectMapper();
    // key: resource/namespace/name
    private final Map<String, ObjectNode> store = new TreeMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kube-standin");
        t.setDaemon(true);
        return t;
    });
    private long version;

    private static final class Watch {
        final String resource;
        final String namespace;
        final String name;
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Watch(String resource, String namespace, String name) {
            this.resource = resource;
            this.namespace = namespace;
            this.name = name;
        }
    }

    private KubeApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port), seeded from the *.yaml/*.json manifests in dir. */
    public static KubeApiServer start(int port, Path manifests) throws IOException {
        KubeApiServer s = new KubeApiServer(port);
        s.seed(manifests);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        for (Watch w : watches) {
            w.events.add(END);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** args: [manifests dir, default stubs/kube] [port, default 18080] */
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/kube");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        KubeApiServer s = start(port, dir);
        System.out.println("Kubernetes API stand-in on http://127.0.0.1:" + s.getPort() + " seeded from " + dir.toAbsolutePath());
    }

    private void seed(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.toString().endsWith(".yaml") || p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file)) {
                for (Object doc : new Yaml().loadAll(reader)) {
                    if (doc == null) {
                        continue;
                    }
                    ObjectNode obj = json.valueToTree(doc);
                    String resource = TYPES.entrySet().stream()
                            .filter(e -> e.getValue()[2].equals(obj.path("kind").asText()))
                            .map(Map.Entry::getKey).findFirst()
                            .orElseThrow(() -> new IOException("unknown kind in " + file));
                    String ns = obj.path("metadata").path("namespace").asText("default");
                    String name = obj.path("metadata").path("name").asText();
                    save(resource, ns, name, obj, null);
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Matcher m = PATH.matcher(ex.getRequestURI().getPath());
            String[] type = m.matches() ? TYPES.get(m.group(3)) : null;
            if (type == null || !type[0].equals(m.group(1))) {
                send(ex, 404, status(404, "NotFound", "the server could not find the requested resource", null, null));
                return;
            }
            String resource = m.group(3);
            String ns = m.group(2);
            String name = m.group(4);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (name == null && "GET".equals(method)) {
                // Only a metadata.name term of fieldSelector is read and labelSelector is ignored,
                // so other selectors list every object of the namespace; the real API server
                // filters by them.
                String selected = fieldName(query.get("fieldSelector"));
                // Watch here ignores resourceVersion and timeoutSeconds and always begins with
                // ADDED events for the current objects; the real API server resumes from a given
                // resourceVersion.
                if ("true".equals(query.get("watch")) || "1".equals(query.get("watch"))) {
                    watch(ex, resource, ns, selected);
                } else {
                    list(ex, resource, ns, selected, type);
                }
            } else if (name == null && "POST".equals(method)) {
                ObjectNode obj = (ObjectNode) json.readTree(body);
                // A missing name is stored as an empty one, as generateName is not honored, and
                // save overwrites the body's namespace with the URL's; the real API server
                // generates a name and rejects a mismatched namespace.
                String newName = obj.path("metadata").path("name").asText();
                synchronized (this) {
                    if (store.containsKey(key(resource, ns, newName))) {
                        send(ex, 409, status(409, "AlreadyExists", resource + " \"" + newName + "\" already exists", resource, newName));
                        return;
                    }
                    send(ex, 201, save(resource, ns, newName, obj, "ADDED"));
                }
            } else if (name != null) {
                item(ex, method, resource, ns, name, body);
            } else {
                send(ex, 405, status(405, "MethodNotAllowed", method + " is not supported", resource, null));
            }
        } catch (RuntimeException | JsonProcessingException e) {
            send(ex, 400, status(400, "BadRequest", String.valueOf(e), null, null));
        } finally {
            ex.close();
        }
    }

    private synchronized void item(HttpExchange ex, String method, String resource, String ns, String name,
                                   byte[] body) throws IOException {
        ObjectNode current = store.get(key(resource, ns, name));
        if (current == null) {
            send(ex, 404, status(404, "NotFound", resource + " \"" + name + "\" not found", resource, name));
            return;
        }
        switch (method) {
            case "GET":
                send(ex, 200, current);
                break;
            case "PUT":
                // Unlike the real API server, a replace carrying a stale resourceVersion succeeds
                // instead of getting 409 Conflict, and a body name differing from the URL is
                // overwritten rather than rejected with 400.
                send(ex, 200, save(resource, ns, name, (ObjectNode) json.readTree(body), "MODIFIED"));
                break;
            case "DELETE":
                // Removal is immediate: delete options such as preconditions and propagationPolicy
                // are ignored, and finalizers do not hold the object as they do on the real API
                // server.
                store.remove(key(resource, ns, name));
                ObjectNode gone = current.deepCopy();
                ((ObjectNode) gone.get("metadata")).put("resourceVersion", String.valueOf(++version));
                notifyWatches(resource, ns, name, "DELETED", gone);
                ObjectNode ok = status(200, null, null, resource, name);
                ok.put("status", "Success");
                send(ex, 200, ok);
                break;
            case "PATCH":
                String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                // Only JSON Patch is accepted; the real API server also takes merge, strategic
                // merge and apply patches.
                if (!contentType.startsWith("application/json-patch+json")) {
                    send(ex, 415, status(415, "UnsupportedMediaType", "unsupported patch type " + contentType, resource, name));
                    return;
                }
                ObjectNode patched = current.deepCopy();
                String error = applyPatch(patched, json.readTree(body));
                if (error != null) {
                    send(ex, 422, status(422, "Invalid", error, resource, name));
                    return;
                }
                send(ex, 200, save(resource, ns, name, patched, "MODIFIED"));
                break;
            default:
                send(ex, 405, status(405, "MethodNotAllowed", method + " is not supported", resource, name));
        }
    }

    private synchronized void list(HttpExchange ex, String resource, String ns, String selected, String[] type) throws IOException {
        ObjectNode list = json.createObjectNode();
        list.put("apiVersion", type[1]);
        list.put("kind", type[2] + "List");
        list.putObject("metadata").put("resourceVersion", String.valueOf(version));
        ArrayNode items = list.putArray("items");
        matching(resource, ns, selected).forEach(items::add);
        send(ex, 200, list);
    }

    private void watch(HttpExchange ex, String resource, String ns, String selected) throws IOException {
        Watch w = new Watch(resource, ns, selected);
        synchronized (this) {
            for (ObjectNode obj : matching(resource, ns, selected)) {
                w.events.add(event("ADDED", obj));
            }
            watches.add(w);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            for (String line = w.events.take(); !END.equals(line); line = w.events.take()) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // client went away or server stopped
        } finally {
            watches.remove(w);
        }
    }

    private List<ObjectNode> matching(String resource, String ns, String name) {
        String prefix = resource + "/" + ns + "/";
        List<ObjectNode> result = new ArrayList<>();
        store.forEach((k, v) -> {
            if (k.startsWith(prefix) && (name == null || k.equals(prefix + name))) {
                result.add(v);
            }
        });
        return result;
    }

    /**
     * Objects are kept as sent, with no schema validation, no defaults, no uid or
     * creationTimestamp and no folding of Secret stringData into data, all of which the real API
     * server does on write.
     */
    private ObjectNode save(String resource, String ns, String name, ObjectNode obj, String eventType) {
        String[] type = TYPES.get(resource);
        obj.put("apiVersion", type[1]);
        obj.put("kind", type[2]);
        ObjectNode meta = obj.with("metadata");
        meta.put("name", name);
        meta.put("namespace", ns);
        meta.put("resourceVersion", String.valueOf(++version));
        store.put(key(resource, ns, name), obj);
        if (eventType != null) {
            notifyWatches(resource, ns, name, eventType, obj);
        }
        return obj;
    }

    private void notifyWatches(String resource, String ns, String name, String type, ObjectNode obj) {
        for (Watch w : watches) {
            if (w.resource.equals(resource) && w.namespace.equals(ns) && (w.name == null || w.name.equals(name))) {
                w.events.add(event(type, obj));
            }
        }
    }

    private String event(String type, ObjectNode obj) {
        ObjectNode e = json.createObjectNode();
        e.put("type", type);
        e.set("object", obj.deepCopy());
        return e.toString();
    }

    /**
     * RFC 6902 add, replace, remove. "replace" and "remove" of a missing member are errors, as is a
     * missing parent.
     */
    private String applyPatch(ObjectNode doc, JsonNode ops) {
        for (JsonNode op : ops) {
            String kind = op.path("op").asText();
            String path = op.path("path").asText();
            List<String> tokens = new ArrayList<>();
            // move, copy and test are refused here ("unsupported operation" under an object,
            // "cannot" under an array), where the real API server applies all six RFC 6902
            // operations.
            for (String t : path.substring(path.indexOf('/') + 1).split("/", -1)) {
                tokens.add(t.replace("~1", "/").replace("~0", "~"));
            }
            JsonNode parent = doc;
            for (String t : tokens.subList(0, tokens.size() - 1)) {
                parent = parent.isArray() ? parent.path(Integer.parseInt(t)) : parent.path(t);
            }
            String last = tokens.get(tokens.size() - 1);
            if (parent.isObject()) {
                ObjectNode o = (ObjectNode) parent;
                if ("remove".equals(kind)) {
                    if (o.remove(last) == null) {
                        return "unable to remove nonexistent key: " + path;
                    }
                } else if ("replace".equals(kind) && !o.has(last)) {
                    return "replace operation does not apply: doc is missing key: " + path;
                } else if ("add".equals(kind) || "replace".equals(kind)) {
                    o.set(last, op.get("value"));
                } else {
                    return "unsupported operation " + kind;
                }
            } else if (parent.isArray()) {
                ArrayNode a = (ArrayNode) parent;
                int i = "-".equals(last) ? a.size() : Integer.parseInt(last);
                if ("remove".equals(kind) && i < a.size()) {
                    a.remove(i);
                } else if ("add".equals(kind) && i <= a.size()) {
                    a.insert(i, op.get("value"));
                } else if ("replace".equals(kind) && i < a.size()) {
                    a.set(i, op.get("value"));
                } else {
                    return "cannot " + kind + " " + path;
                }
            } else {
                return "doc is missing path: " + path;
            }
        }
        return null;
    }

    private ObjectNode status(int code, String reason, String message, String resource, String name) {
        ObjectNode s = json.createObjectNode();
        s.put("kind", "Status");
        s.put("apiVersion", "v1");
        s.putObject("metadata");
        s.put("status", "Failure");
        if (message != null) {
            s.put("message", message);
        }
        if (reason != null) {
            s.put("reason", reason);
        }
        if (resource != null) {
            ObjectNode details = s.putObject("details");
            if (name != null) {
                details.put("name", name);
            }
            details.put("kind", resource);
        }
        s.put("code", code);
        return s;
    }

    private void send(HttpExchange ex, int code, JsonNode body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String key(String resource, String ns, String name) {
        return resource + "/" + ns + "/" + name;
    }

    private static String fieldName(String selector) {
        if (selector == null) {
            return null;
        }
        for (String term : selector.split(",")) {
            if (term.startsWith("metadata.name=")) {
                return term.substring("metadata.name=".length());
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
