// Stand-in for the news site's web service: a small local HTTP server that answers the app's
// service.* requests from a JSON data file, re-read on every request, and serves its images.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;

public class SiteServer {
    private static final String[] POST_FIELDS = {"id", "title", "introtext", "fulltext", "catid",
            "image", "thumbs", "link", "featured", "publish_up"};
    private static final String[] CAT_FIELDS = {"id", "title", "parent_id"};
    private static final String[] NOTE_FIELDS = {"id", "title", "desc1", "publish_up"};
    private static final String[] KINDS = {"posts", "cats", "notifications", "pages"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final int port;
    private final File dataFile;
    private final File imagesDir;
    private HttpServer server;

    public SiteServer(int port, File dataFile, File imagesDir) {
        this.port = port;
        this.dataFile = dataFile;
        this.imagesDir = imagesDir;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/site.json");
        new SiteServer(port, data, new File("stubs/images")).start();
        System.out.println("serving http://localhost:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/images/")) {
                serveImage(ex, path.substring("/images/".length()));
            } else if (path.startsWith("/article/")) {
                serveArticle(ex, path.substring("/article/".length()));
            } else if (path.endsWith("/index.php")) {
                serveApi(ex, parseQuery(ex.getRequestURI().getRawQuery()));
            } else {
                send(ex, 404, TEXT, "not found");
            }
        } catch (Exception e) {
            send(ex, 500, TEXT, "error: " + e);
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        JSONObject data = readData();
        String task = q.containsKey("task") ? q.get("task") : "";
        String id = q.get("id");
        JSONObject answer = new JSONObject();
        switch (task) {
            case "service.posts":
                paged(answer, q, items(data, "posts", true), "posts", POST_FIELDS, true);
                break;
            case "service.post":
                single(answer, find(data, "posts", id), "post", POST_FIELDS, true);
                break;
            case "service.cats":
                answer.put("status", "1").put("cats", toArray(items(data, "cats", true), CAT_FIELDS));
                break;
            case "service.cat":
                single(answer, find(data, "cats", id), "cat", CAT_FIELDS, false);
                break;
            case "service.newsletters":
                paged(answer, q, items(data, "notifications", true), "notifications", NOTE_FIELDS, false);
                break;
            case "service.newsletter":
                single(answer, find(data, "notifications", id), "notification", NOTE_FIELDS, true);
                break;
            case "service.pages":
                answer.put("status", "1").put("pages", toArray(items(data, "pages", true), NOTE_FIELDS));
                break;
            case "service.page":
                single(answer, find(data, "pages", id), "page", NOTE_FIELDS, true);
                break;
            case "service.updates":
                updates(answer, data, number(q.get("timestamp"), 0));
                break;
            case "service.email":
                answer.put("status", email(q.get("n"), q.get("e"), q.get("s"), q.get("b")) ? "1" : "0");
                break;
            default:
                send(ex, 404, JSON, "{\"status\":\"0\"}");
                return;
        }
        send(ex, 200, JSON, answer.toString());
    }

    /** One page of items, newest publish_up first; posts also get "count" and "timestamp". */
    private void paged(JSONObject answer, Map<String, String> q, List<JSONObject> all, String key,
                       String[] fields, boolean isPosts) throws JSONException {
        all.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("publish_up")).reversed());
        int page = (int) Math.max(1, number(q.get("page"), 1));
        int limit = (int) Math.max(1, number(q.get("limit"), 50));
        int from = (int) Math.min((long) (page - 1) * limit, all.size());
        int to = (int) Math.min((long) from + limit, all.size());
        answer.put("status", "1").put("next_page", to < all.size() ? page + 1 : 0);
        if (isPosts) {
            answer.put("count", String.valueOf(to - from)).put("timestamp", now());
        }
        answer.put(key, toArray(all.subList(from, to), fields));
    }

    private void single(JSONObject answer, JSONObject item, String key, String[] fields,
                        boolean withTimestamp) throws JSONException {
        if (item == null) {
            answer.put("status", "0");
        } else {
            answer.put("status", "1").put(key, pick(item, fields));
            if (withTimestamp) {
                answer.put("timestamp", now());
            }
        }
    }

    /** Ids of every item modified after the given time, split by whether it is published. */
    private void updates(JSONObject answer, JSONObject data, double after) throws JSONException {
        JSONObject published = new JSONObject().put("update", 0);
        JSONObject unpublished = new JSONObject().put("update", 0);
        for (String kind : KINDS) {
            JSONArray pub = new JSONArray();
            JSONArray unpub = new JSONArray();
            for (JSONObject item : items(data, kind, false)) {
                if (item.optDouble("modified", 0) <= after) {
                    continue;
                }
                boolean isPublished = item.optInt("published") == 1;
                JSONObject ref = new JSONObject().put("id", text(item, "id"));
                if (isPublished && !kind.equals("cats")) {
                    ref.put("publish_up", text(item, "publish_up"));
                }
                (isPublished ? pub : unpub).put(ref);
            }
            addIds(published, kind, pub);
            addIds(unpublished, kind, unpub);
        }
        answer.put("status", "1")
                .put("update", new JSONObject().put("published", published).put("unpublished", unpublished))
                .put("styles", data.optJSONObject("styles"))
                .put("email", data.opt("email"))
                .put("timestamp", now());
    }

    private static void addIds(JSONObject target, String kind, JSONArray ids) throws JSONException {
        if (ids.length() > 0) {
            target.put(kind, new JSONObject().put("ids", ids));
            target.put("update", 1);
        }
    }

    /** Appends a valid message as one JSON line to messages.txt next to the data file. */
    private boolean email(String n, String e, String s, String b) throws IOException, JSONException {
        if (isEmpty(n) || isEmpty(s) || isEmpty(b) || e == null || !EMAIL.matcher(e.trim()).matches()) {
            return false;
        }
        String line = new JSONObject().put("time", System.currentTimeMillis() / 1000)
                .put("name", n).put("email", e.trim()).put("subject", s).put("body", b).toString();
        Path messages = new File(dataFile.getAbsoluteFile().getParentFile(), "messages.txt").toPath();
        Files.write(messages, (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("message: " + line);
        return true;
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        File file = new File(imagesDir, name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, TEXT, "not found");
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    private void serveArticle(HttpExchange ex, String id) throws IOException, JSONException {
        JSONObject post = find(readData(), "posts", id);
        if (post == null) {
            send(ex, 404, TEXT, "not found");
            return;
        }
        String title = text(post, "title").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body dir=\"rtl\"><h1>" + title + "</h1>"
                + text(post, "introtext") + text(post, "fulltext") + "</body></html>");
    }

    private JSONObject readData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** The items of one kind in file order; with publishedOnly, only those with "published" 1. */
    private static List<JSONObject> items(JSONObject data, String kind, boolean publishedOnly)
            throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.optJSONArray(kind);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (!publishedOnly || item.optInt("published") == 1) {
                list.add(item);
            }
        }
        return list;
    }

    private static JSONObject find(JSONObject data, String kind, String id) throws JSONException {
        return items(data, kind, true).stream()
                .filter(item -> text(item, "id").equals(id)).findFirst().orElse(null);
    }

    /** Copies the named fields of a data item as strings; a missing field becomes "". */
    private static JSONObject pick(JSONObject item, String[] fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : fields) {
            out.put(field, text(item, field));
        }
        return out;
    }

    private static JSONArray toArray(List<JSONObject> list, String[] fields) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject item : list) {
            array.put(pick(item, fields));
        }
        return array;
    }

    private static String text(JSONObject item, String field) {
        return item.isNull(field) ? "" : String.valueOf(item.opt(field));
    }

    /** Current epoch seconds, as a whole number. */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static double number(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Lenient query parsing: empty pairs are skipped, keys and values are URL-decoded. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty()) {
                q.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
