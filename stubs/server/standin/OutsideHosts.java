// Stand-in for the two outside HTTP hosts the app calls: api.citysearch.com (place search and
// impression tracker) and api.yelp.com (business review search). It answers from the small made-up
// data sets in stubs/server/data/ and dispatches on the request's Host header.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class OutsideHosts {
    private static final String DATA_DIR = "stubs/server/data/";
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Map<String, Object>> listings;
    private final List<Map<String, Object>> businesses;
    private final List<Map<String, String>> impressions =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private HttpServer server;

    private OutsideHosts() throws IOException {
        TypeReference<List<Map<String, Object>>> type = new TypeReference<List<Map<String, Object>>>() {
        };
        listings = mapper.readValue(new File(DATA_DIR + "citysearch.json"), type);
        businesses = mapper.readValue(new File(DATA_DIR + "yelp.json"), type);
    }

    public static OutsideHosts start(int port) throws IOException {
        final OutsideHosts hosts = new OutsideHosts();
        hosts.server = HttpServer.create(new InetSocketAddress(port), 0);
        hosts.server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    hosts.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        hosts.server.start();
        return hosts;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean get = "GET".equals(exchange.getRequestMethod());

        if (get && host.equals("api.citysearch.com") && path.equals("/search/locations")) {
            sendJson(exchange, searchLocations(query));
        } else if (get && host.equals("api.citysearch.com") && path.equals("/tracker/imp")) {
            impressions.add(query);
            exchange.sendResponseHeaders(200, -1);
        } else if (get && host.equals("api.yelp.com") && path.equals("/business_review_search")) {
            sendJson(exchange, businessReviewSearch(query));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /**
     * Places within radius miles of lat/lon whose name, category or tags hold every word of
     * "what", nearest first, one page of rpp results (page is 1-based).
     */
    private Map<String, Object> searchLocations(Map<String, String> query) {
        final double lat = Double.parseDouble(query.get("lat"));
        final double lon = Double.parseDouble(query.get("lon"));
        double radius = Double.parseDouble(query.get("radius"));
        String what = query.get("what") == null ? "" : query.get("what").toLowerCase(Locale.US);
        int page = Integer.parseInt(query.get("page"));
        int rpp = Integer.parseInt(query.get("rpp"));

        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> listing : listings) {
            StringBuilder text = new StringBuilder();
            text.append(listing.get("name")).append(' ').append(listing.get("category"));
            for (Object tag : (List<?>) listing.get("tags")) {
                text.append(' ').append(tag);
            }
            String haystack = text.toString().toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : what.trim().split("\\s+")) {
                if (word.length() > 0 && haystack.indexOf(word) < 0) {
                    matches = false;
                }
            }
            if (matches && distanceTo(listing, lat, lon) <= radius) {
                found.add(listing);
            }
        }
        sortByDistance(found, lat, lon);

        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        for (int i = (page - 1) * rpp; i < Math.min(found.size(), page * rpp); i++) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("location", found.get(i));
            results.add(result);
        }
        Map<String, Object> jsonResponse = new HashMap<String, Object>();
        jsonResponse.put("results", results);
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("jsonResponse", jsonResponse);
        return reply;
    }

    /**
     * Businesses whose name holds term and that lie within radius miles of lat/long (or have the
     * given phone), nearest first, at most limit.
     */
    private Map<String, Object> businessReviewSearch(Map<String, String> query) {
        String term = query.get("term") == null ? "" : query.get("term").toLowerCase(Locale.US);
        String phone = query.get("phone") == null ? "" : digits(query.get("phone"));
        final double lat = Double.parseDouble(query.get("lat"));
        final double lon = Double.parseDouble(query.get("long"));
        double radius = Double.parseDouble(query.get("radius"));
        int limit = Integer.parseInt(query.get("limit"));

        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> business : businesses) {
            if (((String) business.get("name")).toLowerCase(Locale.US).indexOf(term) < 0) {
                continue;
            }
            boolean samePhone = phone.length() > 0
                    && phone.equals(digits((String) business.get("phone")));
            if (samePhone || distanceTo(business, lat, lon) <= radius) {
                found.add(business);
            }
        }
        sortByDistance(found, lat, lon);

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            Map<String, Object> business = found.get(i);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            for (String key : new String[] { "id", "name", "phone", "avg_rating", "review_count",
                    "reviews" }) {
                item.put(key, business.get(key));
            }
            list.add(item);
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("code", 0);
        message.put("text", "OK");
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("message", message);
        reply.put("businesses", list);
        return reply;
    }

    /**
     * The digits of a phone number, without a leading country code 1.
     */
    private static String digits(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
    }

    private static void sortByDistance(List<Map<String, Object>> list, final double lat,
            final double lon) {
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(distanceTo(a, lat, lon), distanceTo(b, lat, lon));
            }
        });
    }

    private static double distanceTo(Map<String, Object> place, double lat, double lon) {
        return miles(lat, lon, ((Number) place.get("latitude")).doubleValue(),
                ((Number) place.get("longitude")).doubleValue());
    }

    /**
     * Great-circle distance in miles (haversine).
     */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private void sendJson(HttpExchange exchange, Object reply) throws IOException {
        byte[] body = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
