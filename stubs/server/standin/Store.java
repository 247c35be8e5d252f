// Stand-in for the app's web service: the in-memory data behind StandInServer.
package standin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Users, sessions, groups, invitations, mail, chat, forum posts, places, check-ins, reviews and
 * restaurants, kept in memory. Callers hold the lock of the store while they use it.
 */
class Store {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    /** Check-in rules: limits per day, and minutes between two on-site check-ins. */
    static final int OFFSITE_PER_DAY = 3;
    static final int ONSITE_PER_PLACE_PER_DAY = 5;
    static final int ONSITE_INTERVAL_MIN = 10;
    static final double ONSITE_MILES = 0.1;
    static final String UNKNOWN_DISTANCE = "999999.0";

    static class User {
        long guid;
        String username, name, email, password, birthday, gender, selfDesc;
        boolean datingable, emailable, photoReplaced;
        Double latitude, longitude;
        String address = "", city;
        Map<String, Object> location;
        Date lastSeen;
        long friendsGroup;
        int admin;
    }

    static class Group {
        long guid, owner;
        String name, description, type;
        boolean active = true;
        Set<Long> members = new LinkedHashSet<Long>();
    }

    static class Invitation {
        long id, group, inviter, invitee;
        boolean request;
        Date createTime = new Date();
    }

    static class Config {
        long guid;
        String accuracy = "CITY";
        boolean reportLocation = true;
    }

    static class Message {
        long guid, from, to;
        String title, content, picGuid;
        Date createTime = new Date();
        boolean read, byEmail;
    }

    static class Post {
        long guid, user, parent;
        String topic, title, content;
        Date createTime = new Date();
    }

    static class Place {
        long guid;
        String source, externalId;
    }

    static class Checkin {
        long user, place;
        boolean onSite;
        Date time = new Date();
    }

    static class Review {
        long user, place;
        String title, comment;
        double rating;
        Date time = new Date();
    }

    static class Activity {
        long user;
        String text;
        int points;
        Date time = new Date();
    }

    private long seq;
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, Long> sessions = new HashMap<String, Long>();
    final Map<String, Long> sessionSeen = new HashMap<String, Long>();
    final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    final Map<Long, Invitation> invitations = new LinkedHashMap<Long, Invitation>();
    final Map<String, Config> configs = new HashMap<String, Config>();
    final List<Message> mails = new ArrayList<Message>();
    final List<Message> chats = new ArrayList<Message>();
    final List<Post> posts = new ArrayList<Post>();
    final Map<Long, Place> places = new LinkedHashMap<Long, Place>();
    final List<Checkin> checkins = new ArrayList<Checkin>();
    final List<Review> reviews = new ArrayList<Review>();
    final List<Activity> activities = new ArrayList<Activity>();
    final List<Map<String, Object>> tracking = new ArrayList<Map<String, Object>>();
    final Map<Object, List<Double>> restaurantRatings = new HashMap<Object, List<Double>>();
    private List<Map<String, Object>> restaurants;
    private List<Map<String, Object>> citysearch;

    long next() {
        return ++seq;
    }

    // ---- users and sessions

    User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    /** A user whose display name, or user name without spaces, matches (invitations strip spaces). */
    User userLike(String name) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name) || u.username.replace(" ", "").equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (email.length() > 0 && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User user(String id) {
        try {
            return users.get(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    User addUser(String username, String name, String email, String password) {
        User u = new User();
        u.guid = next();
        u.username = username;
        u.name = name == null || name.length() == 0 ? username : name;
        u.email = email == null ? "" : email;
        u.password = password;
        u.admin = "admin".equals(username) ? 1 : 0;
        users.put(u.guid, u);
        return u;
    }

    String newSession(User u) {
        String id = new java.math.BigInteger(96, RANDOM).toString(16).toUpperCase();
        sessions.put(id, u.guid);
        touch(id);
        return id;
    }

    User sessionUser(String id) {
        Long uid = id == null ? null : sessions.get(id);
        if (uid == null) {
            return null;
        }
        touch(id);
        return users.get(uid);
    }

    private void touch(String id) {
        sessionSeen.put(id, System.currentTimeMillis());
    }

    /** Users with a session used in the last 15 minutes. */
    int onlineCount() {
        long since = System.currentTimeMillis() - 15 * 60 * 1000L;
        Set<Long> online = new LinkedHashSet<Long>();
        for (Map.Entry<String, Long> e : sessionSeen.entrySet()) {
            if (e.getValue() >= since) {
                online.add(sessions.get(e.getKey()));
            }
        }
        return online.size();
    }

    void addActivity(User u, String text, int points) {
        Activity a = new Activity();
        a.user = u.guid;
        a.text = text;
        a.points = points;
        activities.add(a);
    }

    int points(User u) {
        int sum = 0;
        for (Activity a : activities) {
            if (a.user == u.guid) {
                sum += a.points;
            }
        }
        return sum;
    }

    /** One "Daily login" activity per calendar day in the user's zone. */
    void loginActivity(User u, TimeZone tz) {
        Date day = startOfDay(tz);
        for (Activity a : activities) {
            if (a.user == u.guid && a.text.equals("Daily login") && !a.time.before(day)) {
                return;
            }
        }
        addActivity(u, "Daily login", 1);
    }

    /** The shared user object U; lat/lng of the viewer give the distance. */
    Map<String, Object> userJson(User u, Double lat, Double lng) {
        Map<String, Object> m = map("guid", u.guid, "username", u.username, "name", u.name,
                "email", u.email, "address", u.address == null ? "" : u.address);
        putIf(m, "birthday", u.birthday);
        putIf(m, "gender", u.gender);
        m.put("points", points(u));
        if (u.latitude != null && u.longitude != null) {
            m.put("latitude", String.valueOf(u.latitude));
            m.put("longitude", String.valueOf(u.longitude));
        }
        m.put("emailable", u.emailable);
        if (u.lastSeen != null) {
            m.put("checkinTime", iso(u.lastSeen));
        }
        String distance = UNKNOWN_DISTANCE;
        if (lat != null && lng != null && u.latitude != null && u.longitude != null) {
            distance = String.valueOf(Math.round(miles(lat, lng, u.latitude, u.longitude) * 10) / 10.0);
        }
        m.put("distance", distance);
        putIf(m, "city", u.city);
        return m;
    }

    // ---- groups

    Group group(String id) {
        try {
            return groups.get(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Group addGroup(User owner, String name, String description, String type) {
        Group g = new Group();
        g.guid = next();
        g.owner = owner.guid;
        g.name = name;
        g.description = description == null ? "" : description;
        g.type = type;
        g.members.add(owner.guid);
        groups.put(g.guid, g);
        return g;
    }

    Group groupByName(String name) {
        for (Group g : groups.values()) {
            if (g.active && !"FRIENDS".equals(g.type) && g.name.equalsIgnoreCase(name)) {
                return g;
            }
        }
        return null;
    }

    Group friendsGroup(User u) {
        Group g = groups.get(u.friendsGroup);
        if (g == null) {
            g = addGroup(u, u.username + " friends", "", "FRIENDS");
            u.friendsGroup = g.guid;
        }
        return g;
    }

    Config config(Group g, User u, boolean create) {
        String key = g.guid + ":" + u.guid;
        Config c = configs.get(key);
        if (c == null && create) {
            c = new Config();
            c.guid = next();
            configs.put(key, c);
        }
        return c;
    }

    Map<String, Object> groupSummary(Group g) {
        return map("guid", g.guid, "name", g.name, "groupType", g.type);
    }

    Map<String, Object> invitationJson(Invitation inv) {
        User invitee = users.get(inv.invitee);
        User inviter = users.get(inv.inviter);
        return map("id", inv.id, "createTime", iso(inv.createTime),
                "invitee", map("guid", invitee.guid, "name", invitee.name),
                "inviter", map("guid", inviter.guid, "name", inviter.name),
                "joinGroup", groupSummary(groups.get(inv.group)));
    }

    // ---- places, check-ins and reviews

    /** A guid that stays the same for one source and external id, across runs. */
    Place place(String source, String externalId) {
        String key = source + ":" + externalId;
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        long guid = (crc.getValue() & 0x3fffffffL) + 1;
        while (places.containsKey(guid)) {
            Place p = places.get(guid);
            if (p.source.equals(source) && p.externalId.equals(externalId)) {
                return p;
            }
            guid++;
        }
        Place p = new Place();
        p.guid = guid;
        p.source = source;
        p.externalId = externalId;
        places.put(guid, p);
        return p;
    }

    Map<String, Object> listing(String externalId) {
        if (citysearch == null) {
            citysearch = readList("stubs/server/data/citysearch.json");
        }
        for (Map<String, Object> l : citysearch) {
            if (l.get("id") != null && String.valueOf(l.get("id")).equals(externalId)) {
                return l;
            }
        }
        return null;
    }

    String placeName(Place p) {
        Map<String, Object> l = listing(p.externalId);
        Object name = l == null ? null : find(l, "name");
        return name == null ? p.source + " " + p.externalId : name.toString();
    }

    /** The place's latitude and longitude from its listing, or null. */
    double[] placePoint(Place p) {
        Map<String, Object> l = listing(p.externalId);
        Object lat = l == null ? null : find(l, "latitude");
        Object lng = l == null ? null : find(l, "longitude");
        try {
            return new double[] { Double.parseDouble(lat.toString()), Double.parseDouble(lng.toString()) };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Depth-first search for the first value under a key. */
    static Object find(Object node, String key) {
        if (node instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) node;
            if (m.get(key) != null && !(m.get(key) instanceof Map) && !(m.get(key) instanceof List)) {
                return m.get(key);
            }
            for (Object v : m.values()) {
                Object r = find(v, key);
                if (r != null) {
                    return r;
                }
            }
        } else if (node instanceof List) {
            for (Object v : (List<?>) node) {
                Object r = find(v, key);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static String rank(int onsites) {
        String[] names = { "Private", "Corporal", "Sergeant", "Lieutenant", "Captain", "Major",
                "Colonel", "MajorGeneral", "LieutenantGeneral", "General" };
        if (onsites < 1) {
            return null;
        }
        return onsites >= 19 ? "General" : names[(onsites - 1) / 2];
    }

    static String level(String rank) {
        if (rank == null) {
            return null;
        }
        if (rank.equals("Private") || rank.equals("Corporal") || rank.equals("Sergeant")) {
            return "Soldier";
        }
        return rank.equals("MajorGeneral") || rank.equals("LieutenantGeneral") || rank.equals("General")
                ? "General" : "Officer";
    }

    /** {totalCheckins, totalOnsites, last check-in time} of a user at a place. */
    Object[] tally(long user, long place) {
        int total = 0, onsites = 0;
        Date last = null;
        for (Checkin c : checkins) {
            if (c.user == user && c.place == place) {
                total++;
                onsites += c.onSite ? 1 : 0;
                last = c.time;
            }
        }
        return new Object[] { total, onsites, last };
    }

    Map<String, Object> report(long user, long place) {
        Object[] t = tally(user, place);
        String rank = rank((Integer) t[1]);
        return map("totalCheckins", t[0], "totalOnsites", t[1], "rank", rank, "level", level(rank));
    }

    // ---- restaurants

    List<Map<String, Object>> restaurants() {
        if (restaurants == null) {
            restaurants = readList("stubs/server/data/restaurants.json");
        }
        return restaurants;
    }

    /** The restaurant with this id, or null. */
    Map<String, Object> restaurant(String id) {
        for (Map<String, Object> r : restaurants()) {
            if (String.valueOf(r.get("id")).equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** The listed rating and every rating posted since, averaged. */
    double restaurantRating(Map<String, Object> r) {
        double sum = ((Number) r.get("ratingGeneral")).doubleValue();
        List<Double> posted = restaurantRatings.get(r.get("id"));
        int n = 1;
        if (posted != null) {
            for (Double d : posted) {
                sum += d;
                n++;
            }
        }
        return Math.round(sum / n * 10) / 10.0;
    }

    /** Restaurants within radius miles (any distance if radius is null), nearest first. */
    List<Map<String, Object>> nearby(double lat, double lng, Double radius) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : restaurants()) {
            double d = miles(lat, lng, num(r, "latitude"), num(r, "longitude"));
            if (radius == null || d <= radius) {
                Map<String, Object> copy = new LinkedHashMap<String, Object>(r);
                copy.put("distance", d);
                found.add(copy);
            }
        }
        found.sort((a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        return found;
    }

    static double num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    // ---- helpers

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> readList(String path) {
        try {
            return JSON.readValue(new File(path), List.class);
        } catch (Exception e) {
            System.err.println("StandInServer: cannot read " + path + ": " + e);
            return new ArrayList<Map<String, Object>>();
        }
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Date startOfDay(TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static void putIf(Map<String, Object> m, String key, Object value) {
        if (value != null) {
            m.put(key, value);
        }
    }
}
