/*
 * A small working replacement of the configurator server the app talks to. It stands in for
 * configurator.example, carfit.example and rimpreview.example (which can't be reached), for the
 * app's start and its tests. JDK only: com.sun.net.httpserver, javax.imageio and BufferedImage.
 *
 * Paths: /resources/getData.php (every action, form POST or GET query), /resources/image.cgi (the
 * car picture) and /resources/wheels_admin.php (default wheels for a photo). Every answer is built
 * from the request and the catalogue, catalogue.txt beside this file (system property
 * configurator.catalogue, else stubs/server/configurator/catalogue.txt from the working directory).
 * Start alone: java stubs/server/configurator/ConfiguratorServer.java [port]  (default 8080).
 */
package configurator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ConfiguratorServer {
    private static final double SIDEWALL_CM = 10.0;   // tyre height above the rim, each side

    private final HttpServer server;
    private final ExecutorService pool;
    /** Catalogue records by kind ("brand", "model", ...); each row is the split line. */
    private final Map<String, List<String[]>> data = new LinkedHashMap<String, List<String[]>>();

    private ConfiguratorServer(int port) throws IOException {
        String file = System.getProperty("configurator.catalogue", "stubs/server/configurator/catalogue.txt");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("wheelrange")) {   // wheelrange|from|to|brand|model_name|pcd|diameter|extreme
                for (int id = Integer.parseInt(f[1]); id <= Integer.parseInt(f[2]); id++) {
                    rows("wheel").add(new String[]{"wheel", String.valueOf(id), f[3],
                            f[4] + " " + (id - Integer.parseInt(f[1]) + 1), f[5], f[6], f[7]});
                }
            } else {
                rows(f[0]).add(f);
            }
        }
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "configurator"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ConfiguratorServer start(int port) throws IOException {
        return new ConfiguratorServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ConfiguratorServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());   // the HTTP dispatcher thread keeps the JVM running
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        int status = 200;
        try {
            Map<String, String> p = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/resources/image.cgi")) out = carImage(p);
            else if (path.equals("/resources/wheels_admin.php")) out = wheelsAdmin(p);
            else if (path.equals("/resources/getData.php")) out = action(p);
            else { status = 404; out = err("not found: " + path); }
        } catch (Exception e) {
            status = 500;
            out = err(e.toString());
        }
        if (out == null) { status = 404; out = err("image not found"); }
        byte[] body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private Object action(Map<String, String> p) throws IOException {
        String a = str(p, "action");
        switch (a) {
            case "get_brands": return brands(p);
            case "getModels": return models(p);
            case "getSubmodels": return submodels(p);
            case "getModifications": return modifications(p);
            case "get_year": return year(p);
            case "getOverlay": return overlay(p);
            case "getWheelsSizes": return wheelSizes(p);
            case "loadWheelBrands": return wheelBrands(p);
            case "getWheelsList": return wheelsList(p);
            case "getWheelImg": return wheelImage(p);
            case "getWheels": return wheels(p);
            case "m.loadAutoInfo": return autoInfo(p);
            case "m.getOverlayRoute": return overlayRoute(p);
            case "getShareData": return shareData(p);
            default: return err("unknown action: " + a);
        }
    }

    // ---------------------------------------------------------------- vehicle catalogue

    private String brands(Map<String, String> p) {
        List<String> items = new ArrayList<String>();
        for (String[] b : rows("brand")) items.add(obj("id", b[1], "name", b[2]));
        return page(items, p);
    }

    private String models(Map<String, String> p) {
        List<String> items = new ArrayList<String>();
        for (String[] m : rows("model")) if (m[2].equals(str(p, "brand_id"))) items.add(obj("id", m[1], "name", m[3]));
        return page(items, p);
    }

    private String submodels(Map<String, String> p) {
        List<String> items = new ArrayList<String>();
        for (String[] s : rows("submodel")) {
            if (s[2].equals(str(p, "model_id"))) {
                items.add(obj("id", s[1], "name", submodelName(s), "is_overlay", find("overlay", 2, s[1]) != null ? "1" : "0"));
            }
        }
        return page(items, p);
    }

    /** Rows in catalogue order; the app sorts them by name itself. */
    private String modifications(Map<String, String> p) {
        List<String> items = new ArrayList<String>();
        String[] s = find("submodel", 1, str(p, "submodel_id"));
        for (String[] m : rows("modification")) {
            if (s != null && s[2].equals(str(p, "model_id")) && m[2].equals(s[1])) items.add(obj("id", m[1], "name", m[3]));
        }
        return page(items, p);
    }

    private String year(Map<String, String> p) {
        String[] s = find("submodel", 1, str(p, "series"));
        String[] m = s == null ? null : find("model", 1, s[2]);
        if (m == null || !m[1].equals(str(p, "model")) || !m[2].equals(str(p, "brand"))) return err("unknown vehicle");
        return "{" + q("data") + ":" + obj("year_from", s[4], "year_to", s[5])
                + "," + q("tyres_add_px") + ":" + q(s[7]) + "," + q("support_add_px") + ":" + q(s[8])
                + "," + q("width_cm") + ":" + q(s[6]) + "}";
    }

    private String overlay(Map<String, String> p) {
        String[] s = find("submodel", 1, str(p, "submodel_id"));
        String[] o = s == null ? null : find("overlay", 2, s[1]);
        if (o == null) return err("no overlay for submodel " + str(p, "submodel_id"));
        int w = pictureWidth(p), h = pictureHeight(w);
        int y = (int) Math.round(dbl(o[6], 0) * h);
        return "{" + q("data") + ":" + obj("id", o[1], "overlay_type", o[3],
                "left_x", String.valueOf(Math.round(dbl(o[4], 0) * w)), "left_y", String.valueOf(y),
                "right_x", String.valueOf(Math.round(dbl(o[5], 0) * w)), "right_y", String.valueOf(y),
                "height_a", String.valueOf(h), "width_px", String.valueOf(Math.round(w * 0.9)),
                "width_img", String.valueOf(w), "width_cm", s[6], "podbor_id", str(p, "podbor_id"),
                "tyres_add_px", s[7], "support_add_px", s[8]) + "}";
    }

    private String overlayRoute(Map<String, String> p) {
        String[] o = find("overlay", 1, str(p, "overlay_id"));
        String[] s = o == null ? null : find("submodel", 1, o[2]);
        String[] m = s == null ? null : find("model", 1, s[2]);
        if (m == null) return err("unknown overlay_id " + str(p, "overlay_id"));
        return obj("brand_id", m[2], "model_id", m[1], "series_id", s[1]);
    }

    private String autoInfo(Map<String, String> p) {
        String[] m = find("modification", 1, str(p, "podbor_id"));
        if (m == null) return "{" + q("success") + ":false," + q("errorMessage") + ":" + q("unknown podbor_id " + str(p, "podbor_id")) + "}";
        String name = m[3], tyre = name.contains("(") ? name.substring(name.lastIndexOf('(') + 1).replace(")", "").trim() : "";
        StringBuilder sb = new StringBuilder("{" + q("success") + ":true," + q("data") + ":{" + q("w_character") + ":"
                + obj("pcd", m[4], "diametr", m[5], "gaika", m[6]));
        for (String part : new String[]{"w", "t"}) {
            sb.append(",").append(q(part)).append(":{");
            String[] complects = {"zavod", "zamen", "tuning"};
            for (int i = 0; i < complects.length; i++) {
                List<String> items = new ArrayList<String>();
                if (part.equals("t") && complects[i].equals("zavod") && !tyre.isEmpty()) items.add(obj("c", "all", "v", tyre));
                for (String[] f : rows("fit")) {
                    if (f[1].equals(m[1]) && f[2].equals(part) && f[3].equals(complects[i])) items.add(obj("c", f[4], "v", f[5]));
                }
                sb.append(i > 0 ? "," : "").append(q(complects[i])).append(":").append(arr(items));
            }
            sb.append("}");
        }
        return sb.append("}}").toString();
    }

    private String shareData(Map<String, String> p) {
        String[] m = find("model", 1, str(p, "model_id"));
        String[] s = find("submodel", 1, str(p, "submodel_id"));
        String[] b = m == null ? null : find("brand", 1, m[2]);
        if (b == null || s == null || !s[2].equals(m[1])) return err("unknown vehicle");
        String img = str(p, "img");
        if (Base64.getMimeDecoder().decode(img.substring(img.indexOf(',') + 1)).length == 0) return err("no image");
        boolean eng = !str(p, "is_eng").equals("0");
        String wheel = str(p, "wheel_name"), title = b[2] + " " + submodelName(s);
        List<String> tags = new ArrayList<String>();
        tags.add(q(b[2].replace(" ", "")));
        tags.add(q((b[2] + m[3]).replace(" ", "")));
        tags.add(q(eng ? "wheels" : "диски"));
        if (wheel.contains("(R")) tags.add(q(wheel.substring(wheel.lastIndexOf("(R") + 1).replace(")", "")));
        return "{" + q("data") + ":{" + q("title") + ":" + q(title) + "," + q("description") + ":"
                + q((eng ? "Wheels " : "Диски ") + wheel + (eng ? " on " : " на ") + title) + ","
                + q("tags") + ":" + arr(tags) + "," + q("url") + ":"
                + q(baseUrl() + "/configurator.php?model_id=" + m[1] + "&submodel_id=" + s[1]) + "}}";
    }

    // ---------------------------------------------------------------- wheels

    /** Wheels fitting the podbor (same pcd, diameter in its list), non-extreme ones only unless extreme is "1". */
    private List<String[]> fitting(Map<String, String> p) {
        List<String[]> res = new ArrayList<String[]>();
        String[] m = find("modification", 1, str(p, "podbor_id"));
        if (m == null) return res;
        List<String> diameters = java.util.Arrays.asList(m[7].split(","));
        for (String[] w : rows("wheel")) {
            if (w[4].equals(m[4]) && diameters.contains(w[5]) && (w[6].equals("0") || str(p, "extreme").equals("1"))) res.add(w);
        }
        return res;
    }

    private static boolean matches(String[] w, String r, String brand) {
        return (r.isEmpty() || r.equals("0") || w[5].equals(r)) && (brand.isEmpty() || brand.equals("0") || w[2].equals(brand));
    }

    private String wheelSizes(Map<String, String> p) {
        TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
        for (String[] w : fitting(p)) {
            Integer d = Integer.valueOf(w[5]);
            counts.put(d, counts.containsKey(d) ? counts.get(d) + 1 : 1);
        }
        if (counts.isEmpty()) return "{" + q("data") + ":[]}";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            sb.append(sb.length() > 0 ? "," : "").append(q(e.getKey().toString())).append(":{").append(q("totalCount")).append(":").append(e.getValue()).append("}");
        }
        return "{" + q("data") + ":{" + sb + "}}";
    }

    private String wheelBrands(Map<String, String> p) {
        TreeSet<String> ids = new TreeSet<String>();
        for (String[] w : fitting(p)) if (matches(w, str(p, "r"), "")) ids.add(w[2]);
        TreeMap<String, String> byName = new TreeMap<String, String>();
        for (String[] b : rows("wheelbrand")) if (ids.contains(b[1])) byName.put(b[2], obj("id", b[1], "name", b[2]));
        return page(new ArrayList<String>(byName.values()), p);
    }

    private String wheelsList(Map<String, String> p) {
        List<String[]> list = new ArrayList<String[]>();
        for (String[] w : fitting(p)) if (matches(w, str(p, "r"), str(p, "brand_id"))) list.add(w);
        list.sort((a, b) -> a[5].equals(b[5]) ? Integer.parseInt(a[1]) - Integer.parseInt(b[1]) : Integer.parseInt(a[5]) - Integer.parseInt(b[5]));
        int start = Math.max(0, (int) dbl(str(p, "start"), 0)), limit = (int) dbl(str(p, "limit"), 0);
        int end = limit > 0 ? Math.min(list.size(), start + limit) : list.size();
        LinkedHashMap<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        for (int i = start; i < end; i++) {
            String[] w = list.get(i);
            if (!groups.containsKey(w[5])) groups.put(w[5], new ArrayList<String>());
            groups.get(w[5]).add(obj("id", w[1], "name", wheelName(w), "model_name", w[3], "img_id", String.valueOf(1000 + Integer.parseInt(w[1]))));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : groups.entrySet()) sb.append(sb.length() > 0 ? "," : "").append(q(e.getKey())).append(":").append(arr(e.getValue()));
        return "{" + q("data") + ":" + (groups.isEmpty() ? "[]" : "{" + sb + "}") + "," + q("totalCount") + ":" + list.size() + "}";
    }

    /** GET ?action=getWheelImg&id=IMG_ID[&isFull]: a PNG of the wheel, 400 px with isFull, else 120 px. */
    private byte[] wheelImage(Map<String, String> p) throws IOException {
        String[] w = null;
        for (String[] x : rows("wheel")) if (String.valueOf(1000 + Integer.parseInt(x[1])).equals(str(p, "id"))) w = x;
        if (w == null) return null;
        int size = p.containsKey("isFull") ? 400 : 120;
        BufferedImage img = image(size, size);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(60, 60, 60));
        g.fillOval(0, 0, size, size);
        g.setColor(w[6].equals("1") ? new Color(200, 160, 40) : new Color(175, 175, 175));
        g.fillOval(size / 10, size / 10, size - size / 5, size - size / 5);
        g.dispose();
        return png(img);
    }

    private String wheels(Map<String, String> p) throws IOException {
        String[] w = null;
        for (String[] x : rows("wheel")) if (x[1].equals(str(p, "wheel_id"))) w = x;
        if (w == null) return err("Wheel " + str(p, "wheel_id") + " not found");
        return wheelSet(p, Integer.parseInt(w[5]));
    }

    /** Default wheels for a photo: the smallest diameter the chosen modification takes (16 without one). */
    private String wheelsAdmin(Map<String, String> p) throws IOException {
        String[] m = find("modification", 1, str(p, "modify"));
        int d = 16;
        if (m != null) {
            d = Integer.MAX_VALUE;
            for (String x : m[7].split(",")) d = Math.min(d, Integer.parseInt(x.trim()));
        }
        return wheelSet(p, d);
    }

    /**
     * Tyre, wheel and two shadows for a rim of diameter inches. Pixels per cm come from the car:
     * width_px of width_img pixels is width_cm long, and the picture is shown width pixels wide.
     */
    private String wheelSet(Map<String, String> p, int diameter) throws IOException {
        double width = dbl(str(p, "width"), 0), widthPx = dbl(str(p, "width_px"), 0);
        double widthImg = dbl(str(p, "width_img"), 0), widthCm = dbl(str(p, "width_cm"), 0);
        double pxPerCm = width > 0 && widthPx > 0 && widthImg > 0 && widthCm > 0
                ? widthPx * (width / widthImg) / widthCm : (width > 0 ? width : 800) / 450.0;
        int wheel = clamp((int) Math.round(diameter * 2.54 * pxPerCm));
        int tyre = clamp((int) Math.round((diameter * 2.54 + 2 * SIDEWALL_CM) * pxPerCm + dbl(str(p, "tyres_add_px"), 0)));
        int shadowW = clamp((int) Math.round(tyre * 0.8 + dbl(str(p, "support_add_px"), 0)));
        return "{" + q("t") + ":" + obj("i", circle(tyre, new Color(25, 25, 25)))
                + "," + q("w") + ":" + obj("i", circle(wheel, new Color(170, 170, 170)))
                + "," + q("left_sg") + ":" + obj("i", ellipse(shadowW, Math.max(2, tyre / 5), 110))
                + "," + q("right_sg") + ":" + obj("i", ellipse(shadowW, Math.max(2, tyre / 5), 80)) + "}";
    }

    // ---------------------------------------------------------------- pictures

    /** image.cgi: the car of overlay id at the requested width, body in r, g, b on transparent. */
    private String carImage(Map<String, String> p) throws IOException {
        String[] o = find("overlay", 1, str(p, "id"));
        if (o == null) return err("unknown overlay " + str(p, "id"));
        int w = pictureWidth(p), h = pictureHeight(w);
        Color body = new Color(channel(p, "r"), channel(p, "g"), channel(p, "b"));
        boolean tall = (p.containsKey("overlay_type") ? str(p, "overlay_type") : o[3]).equals("2");
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(body);
        g.fillRect((int) (w * 0.05), (int) (h * 0.40), (int) (w * 0.90), (int) (h * 0.38));
        g.fillRect((int) (w * (tall ? 0.22 : 0.28)), (int) (h * (tall ? 0.08 : 0.16)), (int) (w * (tall ? 0.56 : 0.44)), (int) (h * 0.34));
        g.setColor(new Color(205, 222, 235));
        g.fillRect((int) (w * (tall ? 0.25 : 0.31)), (int) (h * (tall ? 0.12 : 0.20)), (int) (w * (tall ? 0.50 : 0.38)), (int) (h * 0.18));
        int cy = (int) Math.round(dbl(o[6], 0) * h), rad = Math.max(1, (int) ((h - cy) * 0.95));
        g.setColor(new Color(40, 40, 40));
        for (int i = 4; i <= 5; i++) {
            int cx = (int) Math.round(dbl(o[i], 0) * w);
            g.fillOval(cx - rad, cy - rad, 2 * rad, 2 * rad);
        }
        g.dispose();
        return obj("i", Base64.getEncoder().encodeToString(png(img)));
    }

    private static String circle(int size, Color c) throws IOException {
        BufferedImage img = image(size, size);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.fillOval(0, 0, size, size);
        g.dispose();
        return Base64.getEncoder().encodeToString(png(img));
    }

    private static String ellipse(int w, int h, int alpha) throws IOException {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0, 0, 0, alpha));
        g.fillOval(0, 0, w, h);
        g.dispose();
        return Base64.getEncoder().encodeToString(png(img));
    }

    private static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The requested picture width; 800 when it is missing or not positive (an unlaid-out view). */
    private static int pictureWidth(Map<String, String> p) {
        int w = (int) dbl(str(p, "width"), 0);
        return w > 0 ? Math.max(w, 20) : 800;
    }

    private static int pictureHeight(int w) {
        return (int) Math.round(w * 0.4);
    }

    private static int clamp(int px) {
        return Math.max(4, Math.min(2000, px));
    }

    private static int channel(Map<String, String> p, String key) {
        return Math.max(0, Math.min(255, (int) dbl(str(p, key), 0)));
    }

    // ---------------------------------------------------------------- catalogue helpers

    private List<String[]> rows(String kind) {
        if (!data.containsKey(kind)) data.put(kind, new ArrayList<String[]>());
        return data.get(kind);
    }

    private String[] find(String kind, int field, String value) {
        for (String[] r : rows(kind)) if (r[field].equals(value)) return r;
        return null;
    }

    private static String submodelName(String[] s) {
        return s[3] + " (" + s[4] + "-" + s[5] + ")";
    }

    private String wheelName(String[] w) {
        String[] b = find("wheelbrand", 1, w[2]);
        return (b == null ? "" : b[2] + " ") + w[3];
    }

    // ---------------------------------------------------------------- form and JSON

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static double dbl(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;   // missing, "", or "null" (the app sends null map values as "null")
        }
    }

    /** One page of rows: start and limit as sent (limit 0 = all), with the total before paging. */
    private static String page(List<String> items, Map<String, String> p) {
        int start = Math.min(items.size(), Math.max(0, (int) dbl(str(p, "start"), 0))), limit = (int) dbl(str(p, "limit"), 0);
        int end = limit > 0 ? Math.min(items.size(), start + limit) : items.size();
        return "{" + q("data") + ":" + arr(items.subList(start, end)) + "," + q("totalCount") + ":" + items.size() + "}";
    }

    private static String err(String message) {
        return obj("errorMessage", message);
    }

    /** A JSON object of string values from key, value pairs. */
    private static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) sb.append(i > 0 ? "," : "").append(q(kv[i])).append(":").append(q(kv[i + 1]));
        return sb.append("}").toString();
    }

    /** A JSON array of already-encoded items. */
    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
