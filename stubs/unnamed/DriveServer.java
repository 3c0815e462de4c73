// Stand-in for the Google Drive v3 server (www.googleapis.com): a loopback HTTP server for the file calls the Drive sync
// makes through the real Drive client (files.list with q, files.get, files.create of folders and of media with
// uploadType=media or multipart, files.update of media, files.delete). File contents are stored under dir/content and
// the metadata in dir/index.json, so they survive a restart. Requests need a bearer token ("Authorization: Bearer ...").
// Start it, then set the system property "drive.root.url" to rootUrl() so DriveSyncEngine's client talks to it.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveServer {

    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private static final Pattern FIELD_CLAUSE = Pattern.compile("(name|mimeType)\\s*(=|!=)\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern PARENT_CLAUSE = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");
    private static final Pattern TRASHED_CLAUSE = Pattern.compile("trashed\\s*=\\s*(true|false)");

    private final File dir;
    private final File contentDir;
    /** File ID -> metadata (id, name, mimeType, parents, trashed, size, md5Checksum). "root" is the Drive root. */
    private final LinkedHashMap<String, JSONObject> files = new LinkedHashMap<>();
    private HttpServer server;
    private int uploads;
    private volatile Runnable uploadListener;

    public DriveServer(File dir) throws IOException, JSONException {
        this.dir = dir;
        this.contentDir = new File(dir, "content");
        contentDir.mkdirs();
        File index = new File(dir, "index.json");
        if (index.exists()) {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> ids = saved.keys(); ids.hasNext(); ) {
                String id = ids.next();
                files.put(id, saved.getJSONObject(id));
            }
        }
    }

    /** Starts serving on a free loopback port; returns the root URL to give the Drive client. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return rootUrl();
    }

    public String rootUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs (on the server's thread, before the upload is stored) at each media upload. */
    public void setUploadListener(Runnable listener) {
        uploadListener = listener;
    }

    /** Media uploads (creates and updates) served so far. */
    public synchronized int uploadCount() {
        return uploads;
    }

    /** The ID of the non-trashed file or folder at a "/"-separated path of names under the root, or null. */
    public synchronized String idOf(String path) {
        String id = "root";
        for (String name : path.split("/")) {
            String found = null;
            for (JSONObject file : files.values()) {
                if (name.equals(file.optString("name")) && !file.optBoolean("trashed")
                        && parents(file).contains(id)) {
                    found = file.optString("id");
                }
            }
            if (found == null) return null;
            id = found;
        }
        return id;
    }

    /** The stored content of the file at path, or null. */
    public synchronized byte[] content(String path) throws IOException {
        String id = idOf(path);
        return id == null ? null : Files.readAllBytes(new File(contentDir, id).toPath());
    }

    /** Deletes a file, or a folder with everything in it. */
    public synchronized void delete(String id) throws IOException {
        for (JSONObject file : new ArrayList<>(files.values())) {
            if (parents(file).contains(id)) delete(file.optString("id"));
        }
        files.remove(id);
        new File(contentDir, id).delete();
        save();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any bearer value that is not empty passes here, whereas the real Drive server
            // answers 401 to a token it did not issue or that has expired.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                error(exchange, 401, "Request is missing required authentication credential.");
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            byte[] body = readBody(exchange);
            boolean upload = path.startsWith("/upload/");
            if (upload) path = path.substring("/upload".length());
            if (!path.startsWith("/drive/v3/files")) {
                error(exchange, 404, "Not Found");
                return;
            }
            String id = path.length() > "/drive/v3/files/".length() ? path.substring("/drive/v3/files/".length()) : null;
            synchronized (this) {
                if (id == null && method.equals("GET")) {
                    list(exchange, query);
                    return;
                }
                if (id == null && method.equals("POST")) {
                    JSONObject file = new JSONObject();
                    file.put("id", UUID.randomUUID().toString().replace("-", ""));
                    file.put("parents", new JSONArray().put("root"));
                    file.put("trashed", false);
                    write(exchange, store(file, upload ? uploadParts(exchange, query, body) : metadataOnly(body)));
                    return;
                }
                // "root" is never stored as an entry, so files.get or files.update of "root" gives
                // 404 here, whereas the real server resolves that alias to the My Drive folder.
                JSONObject file = id == null ? null : files.get(id);
                if (file == null) {
                    error(exchange, 404, "File not found: " + id + ".");
                } else if (method.equals("GET")) {
                    // files.get replies with the whole stored entry and ignores the query. On the
                    // real server, alt=media returns the file's content and fields limits the
                    // reply. Stored content is read back here only through content(path).
                    write(exchange, file);
                } else if (method.equals("PATCH")) {
                    write(exchange, store(file, upload ? uploadParts(exchange, query, body) : metadataOnly(body)));
                } else if (method.equals("DELETE")) {
                    delete(id);
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    error(exchange, 405, "Method not allowed");
                }
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, "Bad Request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** files.list: the files matching q (clauses joined by "and"), pageSize at a time with nextPageToken. */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject file : files.values()) {
            if (matches(file, query.getOrDefault("q", ""))) matches.add(file);
        }
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        int end = Math.min(matches.size(), start + pageSize);
        JSONObject result = new JSONObject().put("kind", "drive#fileList").put("files", new JSONArray(matches.subList(start, end)));
        if (end < matches.size()) result.put("nextPageToken", String.valueOf(end));
        write(exchange, result);
    }

    private static boolean matches(JSONObject file, String q) {
        // The q grammar here covers only name or mimeType with = or !=, 'id' in parents, and
        // trashed = true or false, joined by and. The real server also accepts or, not, contains
        // and other fields, and any such clause gives 400 here.
        for (String clause : q.trim().isEmpty() ? new String[0] : q.split("\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)")) {
            clause = clause.trim();
            Matcher m;
            if ((m = FIELD_CLAUSE.matcher(clause)).matches()) {
                boolean equal = unescape(m.group(3)).equals(file.optString(m.group(1)));
                if (equal != m.group(2).equals("=")) return false;
            } else if ((m = PARENT_CLAUSE.matcher(clause)).matches()) {
                if (!parents(file).contains(unescape(m.group(1)))) return false;
            } else if ((m = TRASHED_CLAUSE.matcher(clause)).matches()) {
                if (file.optBoolean("trashed") != Boolean.parseBoolean(m.group(1))) return false;
            } else {
                throw new IllegalArgumentException("Invalid Value in q: " + clause);
            }
        }
        return true;
    }

    private static String unescape(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }

    private static List<String> parents(JSONObject file) {
        List<String> parents = new ArrayList<>();
        JSONArray array = file.optJSONArray("parents");
        for (int i = 0; array != null && i < array.length(); i++) parents.add(array.optString(i));
        return parents;
    }

    private static Object[] metadataOnly(byte[] body) throws JSONException {
        return new Object[]{body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)), null};
    }

    /** {metadata, media bytes} of an upload: uploadType=media is the bare media, multipart is metadata then media. */
    private Object[] uploadParts(HttpExchange exchange, Map<String, String> query, byte[] body) throws JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Runnable listener = uploadListener;
        if (listener != null) listener.run();
        uploads++;
        // Every uploadType other than multipart, resumable included, is taken as a bare media body
        // in one request. The real server runs its session protocol for uploadType=resumable.
        if (!"multipart".equals(query.get("uploadType"))) {
            return new Object[]{new JSONObject().put("mimeType", contentType), body};
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundary.find()) throw new IllegalArgumentException("multipart upload without boundary");
        // ISO-8859-1 maps each byte to one char, so splitting the text keeps the media bytes intact.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<String[]> parts = new ArrayList<>();
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            if (part.startsWith("--") || part.trim().isEmpty()) continue;
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
            parts.add(new String[]{type.find() ? type.group(1).trim() : null, content});
        }
        JSONObject metadata = new JSONObject(new String(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        if (!metadata.has("mimeType")) metadata.put("mimeType", parts.get(1)[0]);
        return new Object[]{metadata, parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1)};
    }

    /** Applies the metadata fields the sync sets and the media, if any, to file; saves it. */
    private JSONObject store(JSONObject file, Object[] upload) throws IOException, JSONException {
        JSONObject metadata = (JSONObject) upload[0];
        // On updates, parents is copied from the request body, and addParents and removeParents in
        // the query are ignored. The real v3 update rejects parents in the body and moves files
        // only through those two query parameters.
        for (String key : new String[]{"name", "mimeType", "parents", "trashed"}) {
            if (metadata.has(key)) file.put(key, metadata.get(key));
        }
        if (upload[1] != null) {
            byte[] media = (byte[]) upload[1];
            Files.write(new File(contentDir, file.getString("id")).toPath(), media);
            file.put("size", String.valueOf(media.length));
            file.put("md5Checksum", md5(media));
        }
        files.put(file.getString("id"), file);
        save();
        return file;
    }

    private void save() throws IOException {
        Files.write(new File(dir, "index.json").toPath(), new JSONObject((Map<?, ?>) files).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        return out.toByteArray();
    }

    private static void write(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, json.toString());
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("message", message)));
            send(exchange, code, new JSONObject().put("error", error).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
