// Stand-in for the app's content server, which is not to be had here.
package contentserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's content server, which can't be had here: users, content items, their
 * files, thumbnails, ratings and comments kept in memory, served on the paths and with the JSON
 * keys the app's clients and models use (API under /json/external/v2/, HTML pages under /mobile/).
 * Every answer is computed from what earlier requests (or the public methods) stored.
 */
public class ContentServer {
    private static final String API = "/json/external/v2/";
    private static final List<String> TYPES = Arrays.asList("pamphlet", "book", "paper", "project");

    public static class User {
        public int id;
        public String fullname, email, password, jwt, about = "", avatar, registeredAt;
    }

    public static class Item {
        public int id, userId;
        public String title, description, type, status, thumbnail;
        public byte[] thumbnailBytes;
        public String thumbnailName;
        /** Rating per user id. */
        public final Map<Integer, Integer> ratings = new LinkedHashMap<>();
    }

    public static class StoredFile {
        public int id, contentId;
        public String name;
        public byte[] bytes;
        public long created;
    }

    public static class Comment {
        public int id, contentId, userId;
        public String text;
        /** Id of the comment answered, null for a top-level comment. */
        public Integer replyTo;
        public long created;
    }

    private final List<User> users = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final List<StoredFile> files = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private int nextFileId = 1;
    private boolean confirm;
    private int newestVersionCode = 1;
    private String newestVersionName = "1.0";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;

    public ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "content-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public synchronized void setNewestVersion(int code, String name) {
        newestVersionCode = code;
        newestVersionName = name;
    }

    // ---- state, used by the handlers and by tests ----

    /** A new user, or null when the email is taken. */
    public synchronized User register(String fullname, String email, String password) {
        if (userByEmail(email) != null) {
            return null;
        }
        User u = new User();
        u.id = users.size() + 1;
        u.fullname = fullname;
        u.email = email;
        u.password = password;
        u.jwt = token();
        u.registeredAt = date(System.currentTimeMillis());
        users.add(u);
        return u;
    }

    public synchronized User getUser(int id) {
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(String.valueOf(email))) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByJwt(String jwt) {
        for (User u : users) {
            if (u.jwt.equals(jwt)) {
                return u;
            }
        }
        return null;
    }

    /** A new item: "published", or "pending" when confirmation is on. */
    public synchronized Item newContent(int userId, String title, String description, String type) {
        Item item = new Item();
        item.id = items.size() + 1;
        item.userId = userId;
        item.title = title;
        item.description = description;
        item.type = type;
        item.status = confirm ? "pending" : "published";
        items.add(item);
        return item;
    }

    public synchronized Item getItem(int id) {
        return id >= 1 && id <= items.size() ? items.get(id - 1) : null;
    }

    public synchronized List<Item> getItems() {
        return new ArrayList<>(items);
    }

    /** Admin action, e.g. "locked". */
    public synchronized void setStatus(int contentId, String status) {
        getItem(contentId).status = status;
    }

    public synchronized StoredFile addFile(int contentId, String fileName, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.id = nextFileId++;
        f.contentId = contentId;
        f.name = fileName;
        f.bytes = bytes;
        f.created = System.currentTimeMillis();
        files.add(f);
        return f;
    }

    public synchronized StoredFile getFile(int fileId) {
        for (StoredFile f : files) {
            if (f.id == fileId) {
                return f;
            }
        }
        return null;
    }

    public synchronized List<StoredFile> getFiles(int contentId) {
        List<StoredFile> result = new ArrayList<>();
        for (StoredFile f : files) {
            if (f.contentId == contentId) {
                result.add(f);
            }
        }
        return result;
    }

    public synchronized void deleteFile(int fileId) {
        files.remove(getFile(fileId));
    }

    /** The thumbnail is then served at http://host/thumbnails/{contentId}. */
    public synchronized void setThumbnail(int contentId, String fileName, byte[] bytes, String host) {
        Item item = getItem(contentId);
        item.thumbnailName = fileName;
        item.thumbnailBytes = bytes;
        item.thumbnail = "http://" + host + "/thumbnails/" + contentId;
    }

    /** Sets (or replaces) this user's rating; returns the item's new mean. */
    public synchronized float rate(int contentId, int userId, int rate) {
        getItem(contentId).ratings.put(userId, rate);
        return getRate(contentId);
    }

    public synchronized Map<Integer, Integer> getRatings(int contentId) {
        return new LinkedHashMap<>(getItem(contentId).ratings);
    }

    /** Mean of the item's ratings, 0 when none. */
    public synchronized float getRate(int contentId) {
        Map<Integer, Integer> ratings = getItem(contentId).ratings;
        float sum = 0;
        for (int r : ratings.values()) {
            sum += r;
        }
        return ratings.isEmpty() ? 0 : sum / ratings.size();
    }

    public synchronized Comment addComment(int contentId, int userId, String text, Integer replyTo) {
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.contentId = contentId;
        c.userId = userId;
        c.text = text;
        c.replyTo = replyTo;
        c.created = System.currentTimeMillis();
        comments.add(c);
        return c;
    }

    public synchronized List<Comment> getComments(int contentId) {
        List<Comment> result = new ArrayList<>();
        for (Comment c : comments) {
            if (c.contentId == contentId) {
                result.add(c);
            }
        }
        return result;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            List<Multipart.Part> parts = new ArrayList<>();
            if (type.startsWith("multipart/form-data")) {
                parts = Multipart.parse(body, type, params);
            } else {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Reply reply = route(path, params, parts, host != null ? host : "127.0.0.1:" + getPort());
            if (reply == null) {
                reply = new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private synchronized Reply route(String path, Map<String, String> p, List<Multipart.Part> parts, String host) {
        Matcher m;
        if ((m = match(path, "/mobile/get/comments/(\\d+)")) != null) {
            Item item = getItem(Integer.parseInt(m.group(1)));
            return item == null ? null : html(commentsPage(item));
        }
        if (path.equals("/mobile/new_content_guide")) {
            return html(guidePage());
        }
        if ((m = match(path, "/thumbnails/(\\d+)")) != null) {
            Item item = getItem(Integer.parseInt(m.group(1)));
            if (item == null || item.thumbnailBytes == null) {
                return null;
            }
            return new Reply(200, mime(item.thumbnailName), item.thumbnailBytes);
        }
        if (!path.startsWith(API)) {
            return null;
        }
        String r = path.substring(API.length());

        if (r.equals("users/register")) {
            if (empty(p.get("fullname")) || empty(p.get("email")) || empty(p.get("password"))) {
                return fail("name, email and password are required");
            }
            User u = register(p.get("fullname"), p.get("email"), p.get("password"));
            return u == null ? fail("this email is already registered") : json(userLogin(u));
        }
        if (r.equals("users/authenticate")) {
            User u = userByEmail(p.get("email"));
            if ("autologin".equals(p.get("password"))) {
                return u != null && u.jwt.equals(p.get("jwt")) ? json(userLogin(u)) : fail("invalid token");
            }
            return u != null && u.password.equals(p.get("password")) ? json(userLogin(u)) : fail("wrong email or password");
        }
        if ((m = match(r, "users/info/(\\d+)")) != null) {
            User u = getUser(Integer.parseInt(m.group(1)));
            if (u == null) {
                return fail("no such user");
            }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", u.id);
            user.put("username", username(u));
            user.put("fullname", u.fullname);
            user.put("email", u.email);
            user.put("about", u.about);
            user.put("avatar", u.avatar);
            user.put("registered_at", u.registeredAt);
            user.put("reputation", reputation(u));
            Map<String, Object> out = ok();
            out.put("user", user);
            return json(out);
        }
        if ((m = match(r, "app/version/(\\d+)")) != null) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("update_available", Integer.parseInt(m.group(1)) < newestVersionCode);
            out.put("new_version_code", newestVersionCode);
            out.put("new_version_name", newestVersionName);
            out.put("action_datetime", date(System.currentTimeMillis()));
            return json(out);
        }

        // Reading content
        if ((m = match(r, "content/get/single/(\\d+)")) != null) {
            Item item = getItem(Integer.parseInt(m.group(1)));
            if (item == null || !visible(item, userByJwt(p.get("user_jwt")))) {
                return fail("no such content, or it is not published");
            }
            Map<String, Object> out = ok();
            out.put("item", itemJson(item));
            return json(out);
        }
        if ((m = match(r, "content/get/files/(\\d+)")) != null) {
            int id = Integer.parseInt(m.group(1));
            if (getItem(id) == null) {
                return fail("no such content");
            }
            List<Object> list = new ArrayList<>();
            for (StoredFile f : getFiles(id)) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", f.id);
                o.put("filename_or_url", "http://" + host + API + "content/download/" + f.id);
                o.put("file_actual_name", f.name);
                o.put("file_display_name", f.name);
                o.put("filesize", Integer.toString(f.bytes.length));
                o.put("created_at", date(f.created));
                o.put("created_at_relative", relative(f.created));
                list.add(o);
            }
            Map<String, Object> out = ok();
            out.put("files", list);
            return json(out);
        }
        if ((m = match(r, "content/download/(\\d+)")) != null) {
            StoredFile f = getFile(Integer.parseInt(m.group(1)));
            return f == null ? null : new Reply(200, "application/octet-stream", f.bytes);
        }
        if ((m = match(r, "content/get/(latest|book|pamphlet|paper_project)/(\\d+)/(\\d+)/[^/]+")) != null) {
            return itemList(m.group(1), null, 0, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        if ((m = match(r, "content/search/(all|book|pamphlet|paper_project)")) != null) {
            String query = p.get("query") == null ? "" : p.get("query");
            return itemList(m.group(1), query, 0, 5, p.get("page") == null ? 1 : intParam(p, "page"));
        }
        if ((m = match(r, "content/user/content/(\\d+)/(all|pamphlet|book|paper|project)/(\\d+)")) != null) {
            return itemList(m.group(2), null, Integer.parseInt(m.group(1)), 5, Integer.parseInt(m.group(3)));
        }

        // Actions of a signed-in user
        if (!Arrays.asList("content/rate", "content/change_status", "content/share/new_content",
                "content/share/edit_content", "content/share/delete_file", "content/share/submit_comment",
                "content/share/upload_file", "content/share/set_thumbnail").contains(r)) {
            return null;
        }
        User user = userByJwt(p.get("user_jwt"));
        if (user == null || (p.get("user_email") != null && !p.get("user_email").equalsIgnoreCase(user.email))) {
            return fail("invalid token");
        }
        if (r.equals("content/share/new_content")) {
            if (!TYPES.contains(p.get("content_type"))) {
                return fail("unknown content type");
            }
            Item item = newContent(user.id, p.get("title"), p.get("description"), p.get("content_type"));
            return json(contentReply(item));
        }
        if (r.equals("content/share/delete_file")) {
            StoredFile f = getFile(intParam(p, "file_id"));
            if (f == null) {
                return fail("no such file");
            }
            String refusal = refusal(getItem(f.contentId), user);
            if (refusal != null) {
                return fail(refusal);
            }
            deleteFile(f.id);
            return json(contentReply(getItem(f.contentId)));
        }
        Item item = getItem(intParam(p, "content_id"));
        if (item == null || !visible(item, user)) {
            return fail("no such content");
        }
        if (r.equals("content/rate")) {
            int rate = intParam(p, "rate");
            if (rate < 1 || rate > 5) {
                return fail("a rate is 1 to 5");
            }
            rate(item.id, user.id, rate);
            return json(contentReply(item));
        }
        if (r.equals("content/share/submit_comment")) {
            if (empty(p.get("comment"))) {
                return fail("empty comment");
            }
            Integer replyTo = null;
            if (!empty(p.get("reply_to"))) {
                replyTo = intParam(p, "reply_to");
                if (replyTo < 1 || replyTo > comments.size() || comments.get(replyTo - 1).contentId != item.id) {
                    return fail("no such comment");
                }
            }
            addComment(item.id, user.id, p.get("comment"), replyTo);
            return json(contentReply(item));
        }
        // The rest belong to the item's owner
        String refusal = refusal(item, user);
        if (refusal != null) {
            return fail(refusal);
        }
        if (r.equals("content/share/edit_content")) {
            item.title = p.get("title");
            item.description = p.get("description");
            if (confirm) {
                item.status = "pending";
            }
            return json(contentReply(item));
        }
        if (r.equals("content/change_status")) {
            String status = p.get("status");
            if (!item.status.equals("draft") && !item.status.equals("published")) {
                return fail("the content is " + item.status);
            }
            if (!"draft".equals(status) && !"published".equals(status)) {
                return fail("status must be draft or published");
            }
            item.status = status;
            return json(contentReply(item));
        }
        if (r.equals("content/share/upload_file")) {
            for (Multipart.Part part : parts) {
                if (part.field.equals("files[]")) {
                    addFile(item.id, part.fileName, part.bytes);
                }
            }
            return json(contentReply(item));
        }
        // content/share/set_thumbnail
        for (Multipart.Part part : parts) {
            if (part.field.equals("thumbnail")) {
                setThumbnail(item.id, part.fileName, part.bytes, host);
                return json(contentReply(item));
            }
        }
        return fail("no thumbnail sent");
    }

    /** Published items of a kind (paged, newest first); with a query only those that hold it; with a user id that user's items of any status. */
    private Reply itemList(String kind, String query, int userId, int perPage, int page) {
        List<Object> list = new ArrayList<>();
        int skip = (page - 1) * perPage;
        for (int i = items.size() - 1; i >= 0 && page >= 1 && list.size() < perPage; i--) {
            Item item = items.get(i);
            boolean ofKind = kind.equals("latest") || kind.equals("all") || kind.equals(item.type)
                    || (kind.equals("paper_project") && (item.type.equals("paper") || item.type.equals("project")));
            boolean wanted = userId > 0 ? item.userId == userId : item.status.equals("published");
            if (ofKind && wanted && (query == null || holds(item.title, query) || holds(item.description, query)) && skip-- <= 0) {
                list.add(itemJson(item));
            }
        }
        Map<String, Object> out = ok();
        out.put("items", list);
        return json(out);
    }

    private Map<String, Object> itemJson(Item item) {
        User owner = getUser(item.userId);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("content_id", item.id);
        o.put("user_id", item.userId);
        o.put("title", item.title);
        o.put("description", item.description);
        o.put("type", item.type);
        o.put("status", item.status);
        o.put("rate", getRate(item.id));
        o.put("thumbnail", item.thumbnail);
        o.put("user_fullname", owner.fullname);
        o.put("user_username", username(owner));
        o.put("user_avatar", owner.avatar);
        return o;
    }

    private Map<String, Object> userLogin(User u) {
        Map<String, Object> out = ok();
        out.put("id", u.id);
        out.put("email", u.email);
        out.put("fullname", u.fullname);
        out.put("avatar", u.avatar);
        out.put("jwt", u.jwt);
        return out;
    }

    private Map<String, Object> contentReply(Item item) {
        Map<String, Object> out = ok();
        out.put("content_id", item.id);
        out.put("content_type", item.type);
        out.put("needs_confirmation", item.status.equals("pending"));
        return out;
    }

    /** Why this user may not change the item, or null. */
    private static String refusal(Item item, User user) {
        if (item.userId != user.id) {
            return "not your content";
        }
        if (item.status.equals("locked") || item.status.equals("readonly")) {
            return "the content is " + item.status;
        }
        return null;
    }

    private static boolean visible(Item item, User user) {
        return item.status.equals("published") || (user != null && user.id == item.userId);
    }

    /** The number of the user's published items. */
    private int reputation(User u) {
        int n = 0;
        for (Item item : items) {
            if (item.userId == u.id && item.status.equals("published")) {
                n++;
            }
        }
        return n;
    }

    private String commentsPage(Item item) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<style>.c{border-top:1px solid #ccc;padding:4px}.r{margin-left:16px}</style></head><body dir=\"auto\">");
        List<Comment> list = getComments(item.id);
        sb.append("<h3>").append(esc(item.title)).append(": ").append(list.size()).append(" comments</h3>");
        sb.append("<button onclick=\"interface.submitComment()\">comment</button>");
        appendReplies(sb, list, null);
        return sb.append("</body></html>").toString();
    }

    private void appendReplies(StringBuilder sb, List<Comment> list, Integer parent) {
        for (Comment c : list) {
            if (c.replyTo == null ? parent != null : !c.replyTo.equals(parent)) {
                continue;
            }
            String author = getUser(c.userId).fullname;
            String js = "interface.submitRespond('" + c.id + "', '" + jsString(author) + "')";
            sb.append("<div class=\"c").append(parent == null ? "" : " r").append("\" id=\"comment-").append(c.id).append("\">")
                    .append("<b>").append(esc(author)).append("</b> <small>").append(relative(c.created)).append("</small>")
                    .append("<p>").append(esc(c.text).replace("\n", "<br>")).append("</p>")
                    .append("<button onclick=\"").append(esc(js)).append("\">reply</button>");
            appendReplies(sb, list, c.id);
            sb.append("</div>");
        }
    }

    private String guidePage() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body dir=\"auto\">"
                + "<h3>Sharing new content</h3><p>Give a title, a description and one of the types "
                + esc(TYPES.toString()) + ", then add the files (and a thumbnail when editing).</p><p>"
                + (confirm ? "New and edited content waits for a moderator's confirmation before it is listed."
                : "New content is published at once.")
                + "</p></body></html>";
    }

    // ---- helpers ----

    private static Matcher match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    private Map<String, Object> ok() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        return out;
    }

    private Reply fail(String reason) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", false);
        out.put("reason", reason);
        return json(out);
    }

    private Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean holds(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private static String username(User u) {
        return u.email.substring(0, Math.max(0, u.email.indexOf('@')));
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return sb.toString();
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    private static String relative(long millis) {
        long s = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        if (s < 60) {
            return s + " seconds ago";
        }
        return s < 3600 ? s / 60 + " minutes ago" : s < 86400 ? s / 3600 + " hours ago" : s / 86400 + " days ago";
    }

    private static String mime(String fileName) {
        String type = URLConnection.guessContentTypeFromName(String.valueOf(fileName));
        return type != null ? type : "application/octet-stream";
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String jsString(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
    }

    public static void main(String[] args) throws IOException {
        int port = 8000;
        boolean confirm = false;
        int code = 1;
        String name = "1.0";
        for (String a : args) {
            if (a.equals("--confirm")) {
                confirm = true;
            } else if (a.startsWith("--newest-version=")) {
                String v = a.substring("--newest-version=".length());
                code = Integer.parseInt(v.substring(0, v.indexOf(':')));
                name = v.substring(v.indexOf(':') + 1);
            } else {
                port = Integer.parseInt(a);
            }
        }
        ContentServer server = new ContentServer(port);
        server.setConfirm(confirm);
        server.setNewestVersion(code, name);
        server.start();
        System.out.println("Content server stand-in listening on http://127.0.0.1:" + server.getPort());
    }
}
