// Stand-in for the ad portal's admin server (IndieStar.admin_server_url): an HTTP server on
// 127.0.0.1 that answers the plug-in's JSON lists from what its caller gave it, and keeps
// the share keys' points.
package adportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdPortalServer {
    private static final int OK = 1000;
    private static final int UNKNOWN_KEY = 2000;
    private static final int NOT_ENOUGH_POINTS = 2001;

    private final HttpServer server;
    private final Map<String, List<String>> lists = new HashMap<String, List<String>>();
    private final Map<String, Points> points = new HashMap<String, Points>();

    public AdPortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put into IndieStar.admin_server_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A popup ad (a JSON object) for app aid. */
    public synchronized void addPopupAd(String aid, String ad) {
        list("/ad/notice_pop/AOS", aid).add(ad);
    }

    /** A more-games banner (a JSON object) for app aid. */
    public synchronized void addMoreGame(String aid, String banner) {
        list("/ad/moregamesimple/AOS", aid).add(banner);
    }

    /** A notice (a JSON object) for app aid in language lang, as the plug-in sends it ("en", "es-MX"). */
    public synchronized void addNotice(String aid, String lang, String notice) {
        list("/notice/notice_banner/AOS", aid + "&" + lang).add(notice);
    }

    public synchronized boolean hasKey(String key) {
        return points.containsKey(key);
    }

    private List<String> list(String path, String key) {
        List<String> items = lists.get(path + "?" + key);
        if (items == null) {
            items = new ArrayList<String>();
            lists.put(path + "?" + key, items);
        }
        return items;
    }

    private synchronized String answer(String path, Map<String, String> query) {
        Points p = points.get(query.get("key"));
        switch (path) {
            case "/ad/notice_pop/AOS":
            case "/ad/moregamesimple/AOS":
                return "[" + String.join(",", list(path, query.get("aid"))) + "]";
            case "/notice/notice_banner/AOS":
                return "[" + String.join(",", list(path, query.get("aid") + "&" + query.get("lang"))) + "]";
            case "/share/share_url/AOS":
                if (p == null) {
                    points.put(query.get("key"), new Points());
                }
                return "[{\"code\":" + OK + "}]";
            case "/share/click/AOS":
                if (p == null) {
                    return "[{\"code\":" + UNKNOWN_KEY + "}]";
                }
                p.click();
                return "[{\"code\":" + OK + "}]";
            case "/share/consume/AOS":
                if (p == null) {
                    return "[{\"code\":" + UNKNOWN_KEY + "}]";
                }
                int num = Integer.parseInt(query.get("num"));
                if (num > p.current) {
                    return "[{\"code\":" + NOT_ENOUGH_POINTS + "}]";
                }
                p.current -= num;
                return "[{\"code\":" + OK + ",\"current_point\":" + p.current + "}]";
            case "/share/balance/AOS":
                if (p == null) {
                    return "[{\"code\":" + UNKNOWN_KEY + "}]";
                }
                return "[{\"code\":" + OK + ",\"today\":" + p.today() + ",\"current_point\":" + p.current
                        + ",\"total\":" + p.total + "}]";
            default:
                return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body = answer(exchange.getRequestURI().getPath(), query);
        byte[] bytes = (body == null ? "not found" : body).getBytes("UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A share key's points: earned today, left to consume, and earned in all. */
    private static class Points {
        int current;
        int total;
        int today;
        LocalDate day = LocalDate.now();

        void click() {
            today = today() + 1;
            day = LocalDate.now();
            current++;
            total++;
        }

        int today() {
            return day.equals(LocalDate.now()) ? today : 0;
        }
    }
}
