// Stand-in for the app's own web service (SERVER_URL = http://<host>:<port>/ws), kept in memory.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Store.Checkin;
import standin.Store.Config;
import standin.Store.Group;
import standin.Store.Invitation;
import standin.Store.Message;
import standin.Store.Place;
import standin.Store.Post;
import standin.Store.Review;
import standin.Store.User;

import static standin.Store.map;

/**
 * Serves every call of SERVER.md under /ws. The session comes from the Cookie header, or else
 * from the JSESSIONID query value (which the app sends as "JSESSIONID=<id>").
 */
public class StandInServer {
    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final String SUCCESS = "{\"result\":\"success\"}";
    private static final String FAILURE = "{\"result\":\"failure\"}";

    private final HttpServer http;
    private final ExecutorService pool;
    final Store store = new Store();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/ws", this::handle);
    }

    public static StandInServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = start(port);
        System.out.println("StandInServer: http://localhost:" + server.getPort() + "/ws");
        try {
            Class.forName("standin.OutsideHosts").getMethod("start", int.class).invoke(null, 80);
            System.out.println("StandInServer: OutsideHosts on port 80");
        } catch (Throwable e) {
            System.out.println("StandInServer: OutsideHosts not started: " + e);
        }
    }

    /** One request: its path below /ws, query and body values, session user and time zone. */
    static class Req {
        String method, path, rawBody = "";
        String[] seg;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, Object> body = new HashMap<String, Object>();
        Map<String, String> cookies = new HashMap<String, String>();
        User user;
        TimeZone tz = TimeZone.getDefault();

        String p(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            Object v = body.get(name);
            return v == null ? null : v.toString();
        }

        /** The query's JSESSIONID value as the app sends it, e.g. "JSESSIONID=abc". */
        String rawSession() {
            String v = query.get("JSESSIONID");
            return v == null ? "" : v;
        }
    }

    static class Resp {
        int status = 200;
        String type = JSON_TYPE;
        byte[] body;
        String setCookie;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        Req r = null;
        try {
            r = read(ex);
            synchronized (store) {
                r.user = store.sessionUser(sessionId(r));
                resp = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The two pollers stop for good on a non-200 answer.
            resp = r != null && r.path.endsWith("/inbox") ? text(200, "null")
                    : json(500, map("exception", e.getClass().getSimpleName(), "msg", String.valueOf(e.getMessage())));
        }
        if (resp == null) {
            resp = json(404, map("exception", "EntityNotFoundException", "msg", "no such call"));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        if (resp.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", resp.setCookie);
        }
        ex.sendResponseHeaders(resp.status, resp.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(resp.body);
        out.close();
    }

    @SuppressWarnings("unchecked")
    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getRawPath().substring(3);
        // "/group/invite-by-user-name/<id>/<names>&JSESSIONID=..." carries its query after '&'.
        int amp = rawPath.indexOf('&');
        if (amp >= 0) {
            parseForm(rawPath.substring(amp + 1), r.query);
            rawPath = rawPath.substring(0, amp);
        }
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        r.path = decode(rawPath, false);
        r.seg = r.path.replaceAll("^/+", "").split("/");
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        r.rawBody = buf.toString("UTF-8").trim();
        // Some calls send a form body under a JSON content type: the body's first character decides.
        if (r.rawBody.startsWith("{")) {
            r.body = Store.JSON.readValue(r.rawBody, Map.class);
        } else if (r.rawBody.length() > 0) {
            Map<String, String> form = new HashMap<String, String>();
            parseForm(r.rawBody, form);
            r.body.putAll(form);
        }
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && !r.cookies.containsKey(pair.substring(0, eq).trim())) {
                        r.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        if (r.cookies.containsKey("timezone")) {
            r.tz = TimeZone.getTimeZone(r.cookies.get("timezone"));
        }
        return r;
    }

    private static String sessionId(Req r) {
        String id = r.cookies.get("JSESSIONID");
        if (id == null) {
            id = r.query.get("JSESSIONID");
            if (id != null && id.startsWith("JSESSIONID=")) {
                id = id.substring("JSESSIONID=".length());
            }
        }
        return id;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(decode(pair.substring(0, eq), true), decode(pair.substring(eq + 1), true));
            } else if (pair.length() > 0) {
                into.put(decode(pair, true), "");
            }
        }
    }

    /** Percent-decoding; '+' is a space in query and form values but not in paths. */
    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- responses

    static Resp json(int status, Object value) {
        try {
            return new Resp(status, JSON_TYPE, Store.JSON.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Resp json(Object value) {
        return json(200, value);
    }

    static Resp text(int status, String body) {
        return new Resp(status, JSON_TYPE, body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp html(String body) {
        return new Resp(200, "text/html;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp png(byte[] bytes) {
        return new Resp(200, "image/png", bytes);
    }

    static Resp error(int status, String exception, String msg) {
        return json(status, map("exception", exception, "msg", msg));
    }

    /** The error body of the calls made through WebServiceUtil (§6). */
    static Resp code(int status, String code, Object... info) {
        List<String> list = new ArrayList<String>();
        for (Object o : info) {
            list.add(String.valueOf(o));
        }
        return json(status, map("code", code, "errInfo", list));
    }

    static Resp notLoggedIn() {
        return error(401, "NotLoggedInException", "log in first");
    }

    // ---- routing

    private Resp route(Req r) {
        String top = r.seg[0];
        String op = r.seg.length > 1 ? r.seg[1] : "";
        if (top.equals("UserResources")) {
            return users(r, op);
        } else if (top.equals("group")) {
            return groups(r, op);
        } else if (top.equals("mail-message") || top.equals("chat-message")) {
            return messages(r, top.equals("mail-message"), op);
        } else if (top.equals("forum")) {
            return forum(r, op);
        } else if (top.equals("place") || top.equals("checkin") || top.equals("citysearch")) {
            return places(r, top, op);
        } else if (top.equals("restaurant") || top.equals("resturantResources")) {
            return restaurants(r, op);
        } else if (r.path.equals("/SignupTerms.html")) {
            return html(Pages.terms());
        } else if (r.path.equals("/KISS/place/category.jsp")) {
            return html(Pages.category(store, r));
        } else if (r.path.equals("/KISS/UserResources/advancedSearch/content.jsp.oo")) {
            return html(Pages.advancedSearch(store, r));
        }
        return null;
    }

    // ---- §1 users

    private Resp users(Req r, String op) {
        User me = r.user;
        if (op.equals("login") || op.equals("loginByFB")) {
            User u = store.userByName(String.valueOf(r.p("username")));
            if (u == null && op.equals("loginByFB") && r.p("username") != null) {
                u = store.addUser(r.p("username"), r.p("name"), "", r.p("password"));
                u.gender = r.p("gender");
            }
            if (u == null) {
                return json(map("userValid", false));
            }
            if (!u.password.equals(r.p("password"))) {
                return json(map("userValid", true, "passwordValid", false));
            }
            String sid = store.newSession(u);
            store.loginActivity(u, r.tz);
            Resp resp = json(map("userValid", true, "passwordValid", true, "guid", String.valueOf(u.guid),
                    "admin", u.admin, "points", store.onlineCount()));
            resp.setCookie = "JSESSIONID=" + sid + "; Path=/ws";
            return resp;
        } else if (op.equals("signup")) {
            String username = r.p("username");
            if (username == null || username.trim().length() == 0 || r.p("password") == null) {
                return error(400, "InvalidInputException", "username and password are required");
            }
            if (store.userByName(username) != null
                    || (r.p("email") != null && r.p("email").length() > 0 && store.userByEmail(r.p("email")) != null)) {
                return error(200, "EntityExistsException", "user name or e-mail taken");
            }
            User u = store.addUser(username, r.p("name"), r.p("email"), r.p("password"));
            u.birthday = r.p("birthday");
            u.gender = r.p("gender");
            u.datingable = "true".equals(r.p("datingable"));
            return json(map("guid", u.guid, "username", u.username, "name", u.name, "email", u.email));
        } else if (op.equals("request-reset-pwd")) {
            User u = r.p("email") == null ? null : store.userByEmail(r.p("email"));
            if (u == null) {
                return error(200, "InvalidEmailException", "no user with this e-mail");
            }
            System.out.println("StandInServer: password reset mail for " + u.username + " to " + u.email);
            return text(200, SUCCESS);
        } else if (op.equals("photo")) {
            User u = r.p("user-id") == null ? null : store.user(r.p("user-id"));
            return u == null ? error(404, "EntityNotFoundException", "no such user") : png(Pages.userPhoto(u));
        } else if (op.equals("getTradedPhoto")) {
            String pic = r.p("picGuid");
            for (Message m : store.chats) {
                if (pic != null && pic.equals(m.picGuid)) {
                    return png(Pages.picture(pic));
                }
            }
            return error(404, "EntityNotFoundException", "no such picture");
        }
        if (me == null) {
            return notLoggedIn();
        }
        if (op.equals("updateUser")) {
            String email = r.p("email");
            User other = email == null ? null : store.userByEmail(email);
            if (other != null && other != me) {
                return error(200, "EntityExistsException", "e-mail taken");
            }
            if (r.p("name") != null && r.p("name").length() > 0) {
                me.name = r.p("name");
            }
            me.email = email == null ? me.email : email;
            me.birthday = r.p("birthday") == null ? me.birthday : r.p("birthday");
            me.selfDesc = r.p("selfDesc") == null ? me.selfDesc : r.p("selfDesc");
            me.gender = r.p("gender") == null ? me.gender : r.p("gender");
            me.datingable = r.p("datingable") == null ? me.datingable : "true".equals(r.p("datingable"));
            me.emailable = r.p("emailable") == null ? me.emailable : "true".equals(r.p("emailable"));
            return json(profile(me));
        } else if (op.equals("changePwd")) {
            if (!me.password.equals(r.p("oldPwd")) || r.p("newPwd") == null) {
                return error(200, "InvalidPwdException", "wrong password");
            }
            me.password = r.p("newPwd");
            return text(200, SUCCESS);
        } else if (op.equals("my-activities")) {
            User u = userParam(r, "user-id");
            if (u == null) {
                return error(404, "EntityNotFoundException", "no such user");
            }
            long since = Store.startOfDay(r.tz).getTime();
            try {
                since = Long.parseLong(r.p("since"));
            } catch (RuntimeException e) {
                // keeps the start of today
            }
            List<Object> list = new ArrayList<Object>();
            for (Store.Activity a : store.activities) {
                if (a.user == u.guid && a.time.getTime() >= since) {
                    list.add(map("activity", a.text, "points", a.points));
                }
            }
            return list.isEmpty() ? text(200, "null") : json(map("list", list));
        } else if (op.equals("report-location")) {
            try {
                me.latitude = Double.valueOf(String.valueOf(r.body.get("latitude")));
                me.longitude = Double.valueOf(String.valueOf(r.body.get("longitude")));
            } catch (RuntimeException e) {
                return error(400, "InvalidInputException", "latitude and longitude are required");
            }
            me.location = new LinkedHashMap<String, Object>(r.body);
            String street = ((r.p("address2") == null ? "" : r.p("address2") + " ")
                    + (r.p("address") == null ? "" : r.p("address"))).trim();
            me.city = r.p("city");
            me.address = street.length() > 0 ? street + (me.city == null ? "" : ", " + me.city)
                    : (me.city == null ? "" : me.city);
            me.lastSeen = new Date();
            return text(200, SUCCESS);
        } else if (op.equals("search")) {
            String prefix = r.p("prefix") == null ? "" : r.p("prefix").toLowerCase();
            List<Object> list = new ArrayList<Object>();
            for (User u : store.users.values()) {
                if (u.username.toLowerCase().startsWith(prefix) || u.name.toLowerCase().startsWith(prefix)) {
                    list.add(map("guid", u.guid, "name", u.name, "username", u.username, "email", u.email));
                }
            }
            return json(map("list", list));
        } else if (op.equals("searchv2")) {
            String key = r.p("key") == null ? "" : r.p("key").trim().toLowerCase();
            final Double lat = dbl(r.p("lat"));
            final Double lng = dbl(r.p("lng"));
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (User u : store.users.values()) {
                String text = (u.username + " " + u.name + " " + u.email + " " + u.address + " "
                        + (u.city == null ? "" : u.city)).toLowerCase();
                if (text.contains(key)) {
                    found.add(store.userJson(u, lat, lng));
                }
            }
            found.sort((a, b) -> Double.compare(Double.parseDouble((String) a.get("distance")),
                    Double.parseDouble((String) b.get("distance"))));
            return json(map("size", found.size(), "list", page(found, r.p("start"), r.p("size"), 18)));
        } else if (op.equals("replacePhoto")) {
            User u = userParam(r, "userId");
            if (u == null) {
                return error(404, "EntityNotFoundException", "no such user");
            }
            u.photoReplaced = true;
            return text(200, SUCCESS);
        } else if (op.equals("profile")) {
            User u = r.p("user-id") == null ? null : store.user(r.p("user-id"));
            return u == null ? error(404, "EntityNotFoundException", "no such user") : json(profile(u));
        }
        return null;
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> m = map("guid", u.guid, "username", u.username, "name", u.name, "email", u.email);
        Store.putIf(m, "birthday", u.birthday);
        Store.putIf(m, "gender", u.gender);
        Store.putIf(m, "selfDesc", u.selfDesc);
        m.put("datingable", u.datingable);
        m.put("emailable", u.emailable);
        m.put("points", store.points(u));
        m.put("address", u.address == null ? "" : u.address);
        return m;
    }

    /** The user named by a query value, or the session's user when it is absent or "null". */
    private User userParam(Req r, String name) {
        String id = r.p(name);
        return id == null || id.equals("null") || id.length() == 0 ? r.user : store.user(id);
    }

    static long id(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Double dbl(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static <T> List<T> page(List<T> all, String start, String size, int defaultSize) {
        int from = 0, n = defaultSize;
        try {
            from = Math.max(0, Integer.parseInt(start));
        } catch (RuntimeException e) {
            // from 0
        }
        try {
            n = Math.max(0, Integer.parseInt(size));
        } catch (RuntimeException e) {
            // default size
        }
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + n));
    }

    // ---- §2 groups

    private Resp groups(Req r, String op) {
        User me = r.user;
        if (me == null) {
            return notLoggedIn();
        }
        String arg = r.seg.length > 2 ? r.seg[2] : "";
        if (op.equals("mygroupsv2")) {
            List<Object> list = new ArrayList<Object>();
            for (Group g : store.groups.values()) {
                if (g.active && !"FRIENDS".equals(g.type) && g.members.contains(me.guid)) {
                    list.add(groupJson(g, false));
                }
            }
            return json(map("list", list));
        } else if (op.equals("close") || op.equals("quit")) {
            boolean all = true;
            for (String id : arg.split(",")) {
                Group g = store.group(id);
                boolean ok = g != null && g.active && !"FRIENDS".equals(g.type);
                if (ok && op.equals("close")) {
                    ok = g.owner == me.guid;
                    g.active = !ok;
                } else if (ok) {
                    ok = g.owner != me.guid && g.members.remove(me.guid);
                }
                all &= ok;
            }
            return text(200, all ? SUCCESS : FAILURE);
        } else if (op.equals("my-invitations")) {
            List<Object> list = new ArrayList<Object>();
            for (Invitation inv : store.invitations.values()) {
                if ((inv.inviter == me.guid || inv.invitee == me.guid) && store.groups.get(inv.group).active) {
                    list.add(store.invitationJson(inv));
                }
            }
            return list.isEmpty() ? text(200, "null") : json(map("list", list));
        } else if (op.equals("invite")) {
            return answerInvitations(me, arg, r.seg.length > 3 ? r.seg[3] : "");
        } else if (op.equals("invite-by-user-name") || op.equals("invite-by-user-email")) {
            return invite(me, store.group(arg), r.seg.length > 3 ? r.seg[3] : "", op.endsWith("email"));
        } else if (op.equals("create")) {
            String name = r.p("name");
            if (name == null || name.trim().length() == 0) {
                return error(400, "InvalidInputException", "a name is required");
            }
            if (store.groupByName(name.trim()) != null) {
                return error(200, "EntityExistsException", "group name taken");
            }
            String type = "PUBLIC".equals(r.p("groupType")) ? "PUBLIC" : "PRIVATE";
            return json(groupJson(store.addGroup(me, name.trim(), r.p("description"), type), false));
        } else if (op.equals("user-config")) {
            Group g = store.group(arg);
            if (g == null || !g.members.contains(me.guid)) {
                return error(404, "EntityNotFoundException", "no such group");
            }
            Config c = store.config(g, me, r.method.equals("POST"));
            if (c == null) {
                return error(404, "EntityNotFoundException", "no setting yet");
            }
            if (r.method.equals("POST")) {
                String accuracy = r.p("locationDisplayAccuracy");
                if ("CITY".equals(accuracy) || "STREET".equals(accuracy)) {
                    c.accuracy = accuracy;
                }
                if (r.p("reportLocation") != null) {
                    c.reportLocation = Boolean.parseBoolean(r.p("reportLocation"));
                }
            }
            return json(map("guid", c.guid, "locationDisplayAccuracy", c.accuracy, "reportLocation", c.reportLocation,
                    "group", store.groupSummary(g), "user", map("guid", me.guid, "name", me.name)));
        } else if (op.equals("publics") || op.equals("search")) {
            String q = r.p("q") == null ? "" : r.p("q").trim().toLowerCase();
            List<Object> list = new ArrayList<Object>();
            for (Group g : store.groups.values()) {
                if (g.active && "PUBLIC".equals(g.type)
                        && (g.name + " " + g.description).toLowerCase().contains(q)) {
                    list.add(groupJson(g, true));
                }
            }
            return json(map("list", op.equals("search") ? list : page(list, r.p("start"), r.p("size"), 21)));
        } else if (op.equals("request")) {
            Group g = store.group(arg);
            if (g == null || !g.active || "FRIENDS".equals(g.type)) {
                return error(404, "EntityNotFoundException", "no such group");
            }
            if ("PUBLIC".equals(g.type)) {
                g.members.add(me.guid);
            } else if (!g.members.contains(me.guid) && pending(g, me.guid, g.owner) == null) {
                Invitation inv = newInvitation(g, me, store.users.get(g.owner));
                inv.request = true;
            }
            return text(200, SUCCESS);
        } else if (op.equals("friends") || op.equals("members1")) {
            Double lat = dbl(r.p("lat"));
            Double lng = dbl(r.p("lng"));
            Group g;
            if (op.equals("friends")) {
                User u = store.user(arg);
                if (u == null) {
                    return error(404, "EntityNotFoundException", "no such user");
                }
                g = store.friendsGroup(u);
            } else {
                g = store.group(arg);
                if (g == null) {
                    return error(404, "EntityNotFoundException", "no such group");
                }
            }
            Group mine = store.friendsGroup(me);
            List<Object> rows = new ArrayList<Object>();
            for (Long id : g.members) {
                User u = store.users.get(id);
                if (op.equals("friends")) {
                    if (id != g.owner) {
                        rows.add(store.userJson(u, lat, lng));
                    }
                    continue;
                }
                Map<String, Object> m = store.userJson(u, lat, lng);
                // The member's own setting for this group decides how much of the location shows.
                Config c = store.config(g, u, false);
                boolean hidden = c != null && !c.reportLocation;
                if (hidden || c == null || c.accuracy.equals("CITY")) {
                    m.remove("latitude");
                    m.remove("longitude");
                    m.put("distance", Store.UNKNOWN_DISTANCE);
                    m.put("address", hidden || u.city == null ? "" : u.city);
                }
                if (hidden) {
                    m.remove("city");
                    m.remove("checkinTime");
                }
                m.put("friend", u == me || mine.members.contains(u.guid));
                rows.add(m);
            }
            return json(map("size", rows.size(), "guid", g.guid, "list", page(rows, r.p("start"), r.p("size"), 12)));
        } else if (op.equals("addFriend")) {
            User u = store.user(arg);
            if (u == null || u == me) {
                return text(200, FAILURE);
            }
            store.friendsGroup(me).members.add(u.guid);
            return text(200, SUCCESS);
        } else if (op.equals("remove-member")) {
            Group g = store.group(arg);
            if (g == null || g.owner != me.guid || r.seg.length < 4) {
                return text(200, FAILURE);
            }
            for (String name : r.seg[3].split(",")) {
                User u = store.userByName(name.trim());
                if (u != null && u.guid != g.owner) {
                    g.members.remove(u.guid);
                }
            }
            return text(200, SUCCESS);
        }
        return null;
    }

    private Map<String, Object> groupJson(Group g, boolean ownerObject) {
        User owner = store.users.get(g.owner);
        Map<String, Object> m = map("guid", g.guid, "name", g.name, "description", g.description,
                "groupType", g.type, "size", g.members.size());
        if (ownerObject) {
            m.put("owner", map("guid", owner.guid, "name", owner.name));
        } else {
            m.put("ownerId", String.valueOf(owner.guid));
            m.put("ownerName", owner.name);
        }
        return m;
    }

    private Invitation pending(Group g, long inviter, long invitee) {
        for (Invitation inv : store.invitations.values()) {
            if (inv.group == g.guid && inv.inviter == inviter && inv.invitee == invitee) {
                return inv;
            }
        }
        return null;
    }

    private Invitation newInvitation(Group g, User inviter, User invitee) {
        Invitation inv = new Invitation();
        inv.id = store.next();
        inv.group = g.guid;
        inv.inviter = inviter.guid;
        inv.invitee = invitee.guid;
        store.invitations.put(inv.id, inv);
        return inv;
    }

    private Resp invite(User me, Group g, String names, boolean byEmail) {
        if (g == null || !g.active || !g.members.contains(me.guid)) {
            return error(200, "EntityNotFoundException", "no such group");
        }
        List<User> invitees = new ArrayList<User>();
        for (String name : names.split(",")) {
            if (name.trim().length() == 0) {
                continue;
            }
            User u = byEmail ? store.userByEmail(name.trim()) : store.userByName(name.trim());
            if (u == null && !byEmail) {
                u = store.userLike(name.trim());
            }
            if (u == null) {
                return error(200, "UserNotFoundException", "No user " + name.trim());
            }
            if (g.members.contains(u.guid)) {
                return error(200, "EntityExistsException", u.username + " is already a member");
            }
            invitees.add(u);
        }
        if (invitees.isEmpty()) {
            return error(200, "UserNotFoundException", "No user name given");
        }
        List<Object> list = new ArrayList<Object>();
        for (User u : invitees) {
            Invitation inv = pending(g, me.guid, u.guid);
            list.add(store.invitationJson(inv != null ? inv : newInvitation(g, me, u)));
        }
        return json(list);
    }

    private Resp answerInvitations(User me, String action, String ids) {
        boolean all = true;
        for (String id : ids.split(",")) {
            Invitation inv = null;
            try {
                inv = store.invitations.get(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                // stays null
            }
            boolean mayAnswer = inv != null && (action.equals("cancel") ? inv.inviter == me.guid : inv.invitee == me.guid);
            if (!mayAnswer || !(action.equals("accept") || action.equals("reject") || action.equals("cancel"))) {
                all = false;
                continue;
            }
            if (action.equals("accept")) {
                store.groups.get(inv.group).members.add(inv.request ? inv.inviter : inv.invitee);
            }
            store.invitations.remove(inv.id);
        }
        return text(200, all ? SUCCESS : FAILURE);
    }

    // ---- §3 mail and §4 chat

    private Resp messages(Req r, boolean mail, String op) {
        User me = r.user;
        if (op.equals("inbox")) {
            // The pollers must always get 200.
            if (me == null) {
                return text(200, "null");
            }
            Map<Long, List<Object>> bySender = new LinkedHashMap<Long, List<Object>>();
            boolean unreadOnly = !"false".equals(r.p("unread"));
            for (Message m : mail ? store.mails : store.chats) {
                if (m.to == me.guid && !m.byEmail && !(unreadOnly && m.read)) {
                    if (!bySender.containsKey(m.from)) {
                        bySender.put(m.from, new ArrayList<Object>());
                    }
                    bySender.get(m.from).add(messageJson(m));
                    if (mail && "true".equals(r.p("mark"))) {
                        m.read = true;
                    }
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<Long, List<Object>> e : bySender.entrySet()) {
                list.add(map("userId", String.valueOf(e.getKey()), "userName", store.users.get(e.getKey()).username,
                        "list", e.getValue()));
            }
            return json(mail ? map("onlineNumber", store.onlineCount(), "list", list) : map("list", list));
        }
        if (me == null) {
            return notLoggedIn();
        }
        if (op.equals("create") || (mail && op.equals("sendMail"))) {
            User to = r.p("receipt") == null ? null : store.user(r.p("receipt"));
            if (to == null) {
                return error(404, "EntityNotFoundException", "no such receipt");
            }
            Message m = new Message();
            m.guid = store.next();
            m.from = me.guid;
            m.to = to.guid;
            m.content = r.p("content") == null ? "" : r.p("content");
            m.title = r.p("title");
            m.picGuid = r.p("picGuid");
            m.byEmail = op.equals("sendMail");
            (mail ? store.mails : store.chats).add(m);
            if (m.byEmail) {
                System.out.println("StandInServer: e-mail from " + me.username + " to " + to.email + ": " + m.title);
            }
            return json(messageJson(m));
        } else if (op.equals("set-as-reads") && !mail) {
            List<String> ids = r.seg.length > 2 ? java.util.Arrays.asList(r.seg[2].split(",")) : Collections.<String>emptyList();
            for (Message m : store.chats) {
                if (m.to == me.guid && ids.contains(String.valueOf(m.guid))) {
                    m.read = true;
                }
            }
            return text(200, SUCCESS);
        }
        return null;
    }

    private static Map<String, Object> messageJson(Message m) {
        Map<String, Object> json = map("guid", String.valueOf(m.guid));
        Store.putIf(json, "title", m.title);
        json.put("content", m.content);
        Store.putIf(json, "picGuid", m.picGuid);
        json.put("createTime", Store.iso(m.createTime));
        return json;
    }

    // ---- §5 forum

    private Resp forum(Req r, String op) {
        if (op.equals("list")) {
            // The app counts start from 1 (0, 16, 31, ...): 0 and 1 both mean the first post.
            String start = String.valueOf(Math.max(1, id(String.valueOf(r.p("start")))) - 1);
            return json(map("list", page(postsJson(r.p("topic")), start, r.p("size"), 16)));
        } else if (op.equals("after")) {
            if (r.method.equals("POST") && r.user != null && r.p("content") != null && r.p("content").trim().length() > 0) {
                addPost(r.user, r.p("topic"), r.p("title"), r.p("content"), 0);
            }
            return html(Pages.forum(store, r));
        }
        if (r.user == null) {
            return notLoggedIn();
        }
        if (op.equals("create")) {
            long parent = 0;
            String topic = r.p("topic");
            if (r.seg.length > 2) {
                Post p = null;
                for (Post each : store.posts) {
                    p = String.valueOf(each.guid).equals(r.seg[2]) ? each : p;
                }
                if (p == null) {
                    return error(404, "EntityNotFoundException", "no such post");
                }
                parent = p.guid;
                topic = p.topic;
            }
            if (topic == null || r.p("content") == null) {
                return error(400, "InvalidInputException", "topic and content are required");
            }
            Post p = addPost(r.user, topic, r.p("title"), r.p("content"), parent);
            Map<String, Object> m = postJson(p);
            m.put("topic", p.topic);
            return json(m);
        }
        return null;
    }

    Post addPost(User u, String topic, String title, String content, long parent) {
        Post p = new Post();
        p.guid = store.next();
        p.user = u.guid;
        p.topic = topic;
        p.title = title == null ? "" : title;
        p.content = content;
        p.parent = parent;
        store.posts.add(p);
        store.addActivity(u, "Forum post", 1);
        return p;
    }

    /** Posts of a topic, newest first, in the shape of common.forum.PostBean. */
    List<Map<String, Object>> postsJson(String topic) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Post p : store.posts) {
            if (p.topic.equals(topic)) {
                list.add(0, postJson(p));
            }
        }
        return list;
    }

    private Map<String, Object> postJson(Post p) {
        Map<String, Object> m = map("guid", p.guid, "title", p.title, "content", p.content,
                "userName", store.users.get(p.user).username, "createTime", p.createTime.getTime());
        if (p.parent != 0) {
            m.put("parent", p.parent);
        }
        return m;
    }

    // ---- §6 places and check-ins

    @SuppressWarnings("unchecked")
    private Resp places(Req r, String top, String op) {
        if (top.equals("citysearch")) {
            store.tracking.add(new LinkedHashMap<String, Object>(r.body));
            return text(200, SUCCESS);
        }
        if (top.equals("place") && op.equals("review-summary")) {
            List<Object> list = new ArrayList<Object>();
            Object ids = r.body.get("list");
            for (Object o : ids instanceof List ? (List<Object>) ids : Collections.emptyList()) {
                Map<String, Object> id = (Map<String, Object>) o;
                if (id.get("id") == null || id.get("src") == null) {
                    continue;
                }
                Place p = store.place(String.valueOf(id.get("src")), String.valueOf(id.get("id")));
                double sum = 0;
                int n = 0;
                for (Review rv : store.reviews) {
                    if (rv.place == p.guid) {
                        sum += rv.rating;
                        n++;
                    }
                }
                if (n > 0) {
                    list.add(map("guid", p.guid, "source", p.source, "externalId", p.externalId,
                            "rating", sum, "numOfRatings", n));
                }
            }
            return json(map("list", list));
        } else if (top.equals("place") && op.equals("reviews")) {
            List<Object> list = new ArrayList<Object>();
            for (Review rv : store.reviews) {
                if (r.seg.length > 2 && String.valueOf(rv.place).equals(r.seg[2])) {
                    list.add(0, map("reviewer", map("guid", rv.user, "username", store.users.get(rv.user).username),
                            "comment", rv.comment, "title", rv.title, "rating", rv.rating,
                            "reviewTime", Store.iso(rv.time)));
                }
            }
            return json(map("list", list));
        } else if (top.equals("place") && !op.equals("review") && r.seg.length > 2) {
            Map<String, Object> listing = op.equals("CitySearch") ? store.listing(r.seg[2]) : null;
            if (listing == null) {
                return code(404, "EntityNotFound", r.seg[2]);
            }
            try {
                return json(map("guid", store.place(op, r.seg[2]).guid, "data", Store.JSON.writeValueAsString(listing)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        User me = r.user;
        if (me == null) {
            return code(401, "NotLoggedIn");
        }
        if (top.equals("place") && op.equals("review")) {
            Map<String, Object> place = r.body.get("place") instanceof Map ? (Map<String, Object>) r.body.get("place") : null;
            Place p = place == null || place.get("guid") == null ? null
                    : store.places.get(Long.valueOf(String.valueOf(place.get("guid"))));
            if (p == null && place != null && store.restaurant(String.valueOf(place.get("guid"))) != null) {
                // a restaurant's review (BizDetailsActivity): its place keeps the restaurant's id
                p = new Place();
                p.guid = Long.valueOf(String.valueOf(place.get("guid")));
                p.source = "Restaurant";
                p.externalId = String.valueOf(p.guid);
                store.places.put(p.guid, p);
            }
            Double rating = dbl(r.p("rating"));
            if (p == null || rating == null) {
                return code(404, "EntityNotFound", "place");
            }
            Review rv = new Review();
            rv.user = me.guid;
            rv.place = p.guid;
            rv.title = r.p("title") == null ? "" : r.p("title");
            rv.comment = r.p("comment") == null ? "" : r.p("comment");
            rv.rating = rating;
            store.reviews.add(rv);
            store.addActivity(me, "Review", 3);
            return json(map("title", rv.title, "comment", rv.comment, "rating", rv.rating,
                    "reviewTime", Store.iso(rv.time), "place", map("guid", p.guid)));
        } else if (top.equals("checkin") && op.equals("")) {
            return checkin(r, me);
        } else if (op.equals("my-rank") && r.seg.length > 2) {
            return json(store.report(me.guid, id(r.seg[2])));
        } else if (op.equals("commander-in-chief") && r.seg.length > 2) {
            long place = id(r.seg[2]);
            User best = null;
            int most = 0;
            for (User u : store.users.values()) {
                int onsites = (Integer) store.tally(u.guid, place)[1];
                if (onsites > most) {
                    best = u;
                    most = onsites;
                }
            }
            if (best == null) {
                return text(200, "null");
            }
            Object[] t = store.tally(best.guid, place);
            return json(map("totalOnsites", String.valueOf(t[1]), "totalCheckins", String.valueOf(t[0]),
                    "rank", Store.rank(most), "user", map("name", best.name, "guid", best.guid)));
        } else if (op.equals("my-report")) {
            User u = userParam(r, "user-id");
            if (u == null) {
                return code(404, "EntityNotFound", "user");
            }
            List<Long> visited = new ArrayList<Long>();
            for (Checkin c : store.checkins) {
                if (c.user == u.guid && !visited.contains(c.place)) {
                    visited.add(c.place);
                }
            }
            List<Object> rows = new ArrayList<Object>();
            int total = 0;
            for (Long place : visited) {
                Map<String, Object> row = store.report(u.guid, place);
                Object[] t = store.tally(u.guid, place);
                total += (Integer) t[0];
                row.put("name", store.placeName(store.places.get(place)));
                row.put("lastCheckin", t[2] == null ? null : Store.iso((Date) t[2]));
                rows.add(row);
            }
            return json(map("totalCheckins", total, "userPlaces", rows));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Resp checkin(Req r, User me) {
        Map<String, Object> place = r.body.get("place") instanceof Map ? (Map<String, Object>) r.body.get("place") : null;
        Double lat = dbl(String.valueOf(r.body.get("latitude")));
        Double lng = dbl(String.valueOf(r.body.get("longitude")));
        if (place == null || lat == null || lng == null) {
            return code(400, "InvalidInput", "place, latitude and longitude are required");
        }
        Place p = place.get("guid") == null ? null : store.places.get(Long.valueOf(String.valueOf(place.get("guid"))));
        if (p == null) {
            if (place.get("externalId") == null) {
                return code(404, "EntityNotFound", "place");
            }
            p = store.place(place.get("source") == null ? "CitySearch" : String.valueOf(place.get("source")),
                    String.valueOf(place.get("externalId")));
        }
        double[] at = store.placePoint(p);
        boolean onSite = at != null && Store.miles(lat, lng, at[0], at[1]) <= Store.ONSITE_MILES;
        Date today = Store.startOfDay(r.tz);
        int offsitesToday = 0, onsitesHereToday = 0;
        Date lastOnsite = null;
        for (Checkin c : store.checkins) {
            if (c.user != me.guid) {
                continue;
            }
            if (!c.time.before(today)) {
                offsitesToday += c.onSite ? 0 : 1;
                onsitesHereToday += c.onSite && c.place == p.guid ? 1 : 0;
            }
            lastOnsite = c.onSite ? c.time : lastOnsite;
        }
        if (!onSite && offsitesToday >= Store.OFFSITE_PER_DAY) {
            return code(400, "ExceedOffsiteCheckinLimitation", Store.OFFSITE_PER_DAY);
        }
        if (onSite && onsitesHereToday >= Store.ONSITE_PER_PLACE_PER_DAY) {
            return code(400, "ExceedOnsiteCheckinLimitation", Store.ONSITE_PER_PLACE_PER_DAY);
        }
        long waitMs = lastOnsite == null ? 0
                : lastOnsite.getTime() + Store.ONSITE_INTERVAL_MIN * 60000L - System.currentTimeMillis();
        if (onSite && waitMs > 0) {
            return code(400, "CheckinIntervalError", Store.ONSITE_INTERVAL_MIN, (waitMs + 59999) / 60000);
        }
        Checkin c = new Checkin();
        c.user = me.guid;
        c.place = p.guid;
        c.onSite = onSite;
        store.checkins.add(c);
        me.latitude = lat;
        me.longitude = lng;
        me.lastSeen = c.time;
        me.address = store.placeName(p);
        store.addActivity(me, onSite ? "On-site check-in" : "Off-site check-in", onSite ? 5 : 2);
        return json(map("latitude", lat, "longitude", lng, "checkinType", onSite ? "OnSite" : "OffSite",
                "place", map("guid", p.guid, "source", p.source, "externalId", p.externalId)));
    }

    // ---- §7 restaurants

    private Resp restaurants(Req r, String op) {
        if (op.equals("rating")) {
            Double rate = dbl(r.p("rate"));
            for (Map<String, Object> rest : store.restaurants()) {
                if (String.valueOf(rest.get("id")).equals(r.p("restaurantId")) && rate != null) {
                    if (!store.restaurantRatings.containsKey(rest.get("id"))) {
                        store.restaurantRatings.put(rest.get("id"), new ArrayList<Double>());
                    }
                    store.restaurantRatings.get(rest.get("id")).add(rate);
                    return json(map("rating", store.restaurantRating(rest)));
                }
            }
            return error(404, "EntityNotFoundException", "no such restaurant");
        }
        boolean form = op.equals("searchByLocation");
        boolean nearest = op.equals("nearest");
        if (!form && !nearest && !op.equals("search-by-location")) {
            return null;
        }
        Double lat = dbl(r.p(form ? "Latitude" : "latitude"));
        Double lng = dbl(r.p(form ? "Longitude" : "longitude"));
        if (lat == null || lng == null) {
            return error(400, "InvalidInputException", "latitude and longitude are required");
        }
        Double radius = dbl(r.p(form ? "Radius" : "radius"));
        List<Map<String, Object>> found = store.nearby(lat, lng, nearest ? null : radius == null ? 1.0 : radius);
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> rest : nearest ? page(found, "0", "10", 10) : found) {
            String distance = String.format(java.util.Locale.US, "%.2f", (Double) rest.get("distance"));
            String rating = String.valueOf(store.restaurantRating(rest));
            if (nearest) {
                list.add(map("name", rest.get("name"), "address", rest.get("address"),
                        "latitude", String.valueOf(rest.get("latitude")),
                        "longtitude", String.valueOf(rest.get("longitude")), "distanceString", distance));
            } else if (form) {
                list.add(map("name", rest.get("name"), "address", rest.get("address"), "phone", rest.get("phone"),
                        "ratingGeneral", rating, "distanceString", distance));
            } else {
                list.add(map("id", rest.get("id"), "name", rest.get("name"), "ratingGeneral", rating,
                        "address", rest.get("address"), "distanceString", distance,
                        "latitude", rest.get("latitude"), "longtitude", rest.get("longitude"),
                        "phone", rest.get("phone"), "englishName", rest.get("englishName")));
            }
        }
        return json(map(form ? "resturants" : "restaurants", list));
    }
}
