// Stand-in for the app's web service: the HTML pages its WebViews load, and generated pictures.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import standin.Store.Post;
import standin.Store.User;

class Pages {
    private static final Map<String, byte[]> IMAGES = new HashMap<String, byte[]>();
    private static final double DEFAULT_LAT = 37.422006, DEFAULT_LNG = -122.084095;

    // ---- pictures

    /** A plain avatar in a colour of the user's own; grey once an admin has replaced it. */
    static synchronized byte[] userPhoto(User u) {
        String key = "user:" + u.guid + ":" + u.photoReplaced;
        if (!IMAGES.containsKey(key)) {
            Color bg = u.photoReplaced ? new Color(200, 200, 200) : colour(u.username);
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = canvas(img, bg);
            g.setColor(u.photoReplaced ? Color.GRAY : Color.WHITE);
            g.fillOval(30, 14, 36, 36);
            g.fillOval(14, 56, 68, 64);
            IMAGES.put(key, encode(img));
        }
        return IMAGES.get(key);
    }

    /** A plain picture for a chat message's picGuid. */
    static synchronized byte[] picture(String picGuid) {
        String key = "pic:" + picGuid;
        if (!IMAGES.containsKey(key)) {
            BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = canvas(img, colour(picGuid));
            g.setColor(Color.WHITE);
            g.fillRect(20, 20, 120, 80);
            g.setColor(colour(picGuid + "*"));
            g.fillOval(55, 35, 50, 50);
            IMAGES.put(key, encode(img));
        }
        return IMAGES.get(key);
    }

    private static Color colour(String seed) {
        int h = seed.hashCode();
        return new Color(60 + (h & 0x7f), 60 + ((h >> 8) & 0x7f), 60 + ((h >> 16) & 0x7f));
    }

    private static Graphics2D canvas(BufferedImage img, Color bg) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    private static byte[] encode(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- pages

    static String terms() {
        return page("Terms of use", "<h2>Terms of use</h2>"
                + "<p>By signing up you agree to use the service lawfully and to respect other members.</p>"
                + "<p>Members who turn on dating must be at least 18 years old. Do not share another "
                + "person's photo or contact details without their consent.</p>"
                + "<p>Your location is shown to your groups as you set it in each group's settings.</p>"
                + "<p>We may remove content or accounts that break these terms.</p>");
    }

    /** Restaurant categories; one category lists its restaurants nearest first. */
    static String category(Store store, StandInServer.Req r) {
        StringBuilder b = new StringBuilder();
        b.append("<script>function here(){try{return [SocialRays.getLatitude(),SocialRays.getLongitude()];}")
                .append("catch(e){return [").append(DEFAULT_LAT).append(',').append(DEFAULT_LNG).append("];}}")
                .append("function openCat(c){var p=here();location.href='category.jsp?c='+encodeURIComponent(c)")
                .append("+'&lat='+p[0]+'&lng='+p[1];}</script>");
        String c = r.p("c");
        if (c == null) {
            b.append("<h2>Places</h2><ul>");
            TreeSet<String> categories = new TreeSet<String>();
            for (Map<String, Object> rest : store.restaurants()) {
                categories.add(String.valueOf(rest.get("category")));
            }
            for (String cat : categories) {
                b.append("<li><a href=\"#\" onclick=\"").append(esc("openCat(" + js(cat) + ");return false;"))
                        .append("\">").append(esc(cat)).append("</a></li>");
            }
            return page("Places", b.append("</ul>").toString());
        }
        Double lat = StandInServer.dbl(r.p("lat"));
        Double lng = StandInServer.dbl(r.p("lng"));
        b.append("<p><a href=\"category.jsp\">All categories</a></p><h2>").append(esc(c)).append("</h2>");
        for (Map<String, Object> rest : store.nearby(lat == null ? DEFAULT_LAT : lat, lng == null ? DEFAULT_LNG : lng, null)) {
            if (!c.equals(String.valueOf(rest.get("category")))) {
                continue;
            }
            String rlat = String.valueOf(rest.get("latitude")), rlng = String.valueOf(rest.get("longitude"));
            b.append("<div class=\"row\"><b>").append(esc(String.valueOf(rest.get("name")))).append("</b> ")
                    .append(esc(String.valueOf(rest.get("englishName")))).append("<br>")
                    .append(esc(String.valueOf(rest.get("address")))).append("<br>Rating ")
                    .append(store.restaurantRating(rest)).append(" &middot; ")
                    .append(String.format(java.util.Locale.US, "%.2f", (Double) rest.get("distance")))
                    .append(" miles<br>")
                    .append(link("SocialRays.call(" + js(String.valueOf(rest.get("phone"))) + ")", "Call"))
                    .append(" | ").append(link("SocialRays.mapGeo(" + js(rlat) + "," + js(rlng) + ")", "Map"))
                    .append(" | ").append(link("SocialRays.mapAddr(" + js(String.valueOf(rest.get("address"))) + ")",
                            "Directions"))
                    .append("</div>");
        }
        return page(c, b.toString());
    }

    /** A forum topic: its posts, newest first, and a form that adds one. */
    static String forum(Store store, StandInServer.Req r) {
        String topic = r.p("topic") == null ? "" : r.p("topic");
        StringBuilder b = new StringBuilder("<h2>").append(esc(topic.replace("_", " ").trim())).append("</h2>");
        if (r.user != null) {
            b.append("<form method=\"post\" action=\"after?topic=").append(url(topic)).append("&sp=3&JSESSIONID=")
                    .append(url(r.rawSession())).append("\">")
                    .append("<input name=\"title\" placeholder=\"Title\"><br>")
                    .append("<textarea name=\"content\" rows=\"3\" cols=\"30\"></textarea><br>")
                    .append("<input type=\"submit\" value=\"Post\"></form>");
        } else {
            b.append("<p>Log in to post.</p>");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(r.tz);
        List<Post> posts = store.posts;
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            if (p.topic.equals(topic)) {
                b.append("<div class=\"row\"><b>").append(esc(store.users.get(p.user).username)).append("</b> ")
                        .append(f.format(p.createTime)).append("<br><b>").append(esc(p.title)).append("</b> ")
                        .append(esc(p.content)).append("</div>");
            }
        }
        return page(topic, b.toString());
    }

    /** People search; each result opens the app's chat, mail or photo screen. */
    static String advancedSearch(Store store, StandInServer.Req r) {
        String me = r.p("userId") == null ? "" : r.p("userId");
        String key = r.p("key") == null ? "" : r.p("key").trim();
        String gender = r.p("gender") == null ? "" : r.p("gender");
        StringBuilder b = new StringBuilder("<script>function done(input,output){}</script><h2>Search people</h2>")
                .append("<form method=\"get\" action=\"content.jsp.oo\"><input type=\"hidden\" name=\"userId\" value=\"")
                .append(esc(me)).append("\"><input name=\"key\" value=\"").append(esc(key)).append("\"> ")
                .append("<select name=\"gender\">");
        for (String g : new String[] { "", "Male", "Female" }) {
            b.append("<option value=\"").append(g).append(g.equals(gender) ? "\" selected>" : "\">")
                    .append(g.length() == 0 ? "Any" : g).append("</option>");
        }
        b.append("</select> <input type=\"submit\" value=\"Search\"></form>");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (User u : store.users.values()) {
            String text = (u.username + " " + u.name + " " + u.address).toLowerCase();
            if (String.valueOf(u.guid).equals(me) || !text.contains(key.toLowerCase())
                    || (gender.length() > 0 && !gender.equals(u.gender))) {
                continue;
            }
            String id = String.valueOf(u.guid);
            String chat = "{\"userId\":\"" + id + "\",\"userName\":\"" + u.username.replace("\"", "") + "\"}";
            b.append("<div class=\"row\"><img src=\"/ws/UserResources/photo?user-id=").append(id)
                    .append("\" width=\"48\" height=\"48\" align=\"left\"> <b>").append(esc(u.name)).append("</b> (")
                    .append(esc(u.username)).append(")<br>");
            if (u.gender != null) {
                b.append(esc(u.gender)).append(' ');
            }
            if (u.birthday != null && u.birthday.length() >= 4 && u.birthday.substring(0, 4).matches("\\d{4}")) {
                b.append(year - Integer.parseInt(u.birthday.substring(0, 4)));
            }
            b.append(' ').append(esc(u.address)).append("<br>")
                    .append(start("com.dalbevio.chat.activity.ChatTabHostActivity", chat, "Chat")).append(" | ")
                    .append(start("com.dalbevio.message.activity.MessageTabHostActivity", chat, "Mail")).append(" | ")
                    .append(start("com.dalbevio.ShowImageActivity", "{\"userId\":\"" + id + "\"}", "Photo"))
                    .append("<br clear=\"all\"></div>");
        }
        return page("Search people", b.toString());
    }

    private static String start(String activity, String json, String label) {
        return link("Device.startActivity(" + js(activity) + "," + js(json) + ",'done')", label);
    }

    private static String link(String script, String label) {
        return "<a href=\"#\" onclick=\"" + esc(script + ";return false;") + "\">" + esc(label) + "</a>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:8px}.row{border-bottom:1px solid #ccc;padding:6px 0}"
                + "</style></head><body>" + body + "</body></html>";
    }

    /** A JavaScript string literal in single quotes. */
    private static String js(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String url(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }
}
