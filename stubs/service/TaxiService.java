// Stand-in for the taxi service (SERVICE.md): its HTTPS API, its SMS gateway and its drivers,
// kept in memory; TcpLink is its TCP link. A control server on port 8099 plays the drivers.
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Error codes: 0 done, 1 session unknown, 2 user key unknown, 3 wrong SMS code, 4 phone used,
 * 5 not found (no image, file, order or car), 24 an order is in progress, 99 unknown svc or
 * failure, 500 app version too old.
 */
public class TaxiService {

    static final Object LOCK = new Object();
    static final String DATA = "stubs/service/";
    static final String KEYSTORE = "target/service/server.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final List<String> ACTIVE = Arrays.asList("sent_order", "planned", "order_accepted", "waiting_car",
            "landing_in_car", "in_trip");
    static final List<String> ACCEPTED = Arrays.asList("order_accepted", "waiting_car", "landing_in_car", "in_trip");
    static final SecureRandom RANDOM = new SecureRandom();

    static double defaultMinVersion = 2.1;
    static double minVersion;
    static String currency;
    static List<Map<String, Object>> cars, places, sms, calls, notifications;
    static Map<Integer, List<Map<String, Object>>> comments;
    static List<User> users;
    static List<Order> orders;
    static Map<String, User> sessions, social;
    static Map<Integer, String[]> activations;
    static Map<String, String> regKeys;
    /** Services whose next call gets a gateway error page instead of JSON (control /fail?svc=..). */
    static List<String> failing;
    static int lastId, lastOrder;

    static class User {
        int id = ++lastId;
        String phone, name = "", surname = "", userKey, registrationId, registrationType, newPhone, newPhoneCode;
        byte[] image;
        boolean background;
    }

    static class Order {
        int id = ++lastOrder, userId, carClass, carId;
        String status, addressFrom, addressTo, comment;
        double latFrom, lonFrom, latTo, lonTo, distance;
        long time, timeStart, timeEnd, price;

        Map<String, Object> json() {
            Map<String, Object> car = car(carId);
            Map<String, Object> j = map("id", id, "userId", userId, "status", status, "timePlan", time / 1000,
                    "timeStart", timeStart, "timeEnd", timeEnd, "latFrom", latFrom, "lonFrom", lonFrom,
                    "addressFrom", addressFrom, "latTo", latTo, "lonTo", lonTo, "addressTo", addressTo);
            j.putAll(map("carClass", carClass, "carId", carId, "regPlt", car == null ? "" : car.get("regPlt"),
                    "comment", comment, "price", price, "distance", distance,
                    "cur", car == null ? currency : car.get("cur")));
            return j;
        }
    }

    public static void main(String[] args) {
        try {
            start(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void start(String[] args) throws Exception {
        for (String a : args) {
            if (a.startsWith("--min-version=")) defaultMinVersion = Double.parseDouble(a.substring(14));
        }
        System.setProperty("java.awt.headless", "true");
        reset();
        InetAddress loopback = InetAddress.getLoopbackAddress();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", TaxiService::serveApi);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        TcpLink.serve(loopback, 11220);

        HttpServer control = HttpServer.create(new InetSocketAddress(loopback, 8099), 50);
        control.createContext("/", TaxiService::serveControl);
        control.setExecutor(Executors.newCachedThreadPool());
        control.start();
        System.out.println("taxi service stand-in: https 443, tcp 11220, control http 8099");
    }

    @SuppressWarnings("unchecked")
    static void reset() throws IOException {
        synchronized (LOCK) {
            Map<String, Object> fleet = Json.object(read(DATA + "fleet.json"));
            currency = (String) fleet.get("currency");
            cars = (List<Map<String, Object>>) fleet.get("cars");
            places = (List<Map<String, Object>>) Json.parse(read(DATA + "places.json"));
            comments = new HashMap<>();
            for (Map<String, Object> car : cars) {
                Object seed = car.remove("comments");
                comments.put(num(car, "id").intValue(),
                        seed == null ? new ArrayList<>() : (List<Map<String, Object>>) seed);
            }
            minVersion = defaultMinVersion;
            sms = new ArrayList<>();
            calls = new ArrayList<>();
            notifications = new ArrayList<>();
            users = new ArrayList<>();
            orders = new ArrayList<>();
            sessions = new HashMap<>();
            social = new HashMap<>();
            activations = new HashMap<>();
            regKeys = new HashMap<>();
            lastId = 0;
            lastOrder = 1000;
            failing = new ArrayList<>();
        }
    }

    // ---- the app's API ----

    static void serveApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/photos/") || path.endsWith("/picture")) {
                Map<String, Object> car = car(path.startsWith("/photos/") ? path.substring(8).split("\\D")[0] : "");
                Color c = car == null ? new Color(0x3B5998) : Color.decode((String) car.get("clr"));
                send(ex, 200, "image/png", png(c));
                return;
            }
            if (!path.endsWith("/sdkuser")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> f = fields(ex);
            String svc = String.valueOf(f.get("svc"));
            Object answer;
            synchronized (LOCK) {
                if (failing.remove(svc)) {
                    System.out.println(svc + " -> 502");
                    send(ex, 502, "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                answer = call(svc, f, Json.object((String) f.get("params")));
            }
            if (answer instanceof byte[]) {
                System.out.println(svc + " -> image");
                send(ex, 200, "application/octet-stream; charset=UTF-8", (byte[]) answer);
            } else {
                System.out.println(svc + " " + f.get("params") + " -> " + Json.write(answer));
                sendJson(ex, answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, map("error", 99, "message", String.valueOf(e)));
        }
    }

    static Object call(String svc, Map<String, Object> f, Map<String, Object> p) {
        switch (svc) {
            case "registrate_user": {
                String phone = digits(str(p, "phoneNumber"));
                if (userByPhone(phone) == null) {
                    User u = new User();
                    u.phone = phone;
                    users.add(u);
                }
                int key = 100000 + RANDOM.nextInt(900000);
                String code = sendCode(phone);
                activations.put(key, new String[]{phone, code});
                return ok("activationKey", key);
            }
            case "activate_user": {
                String[] a = activations.get(num(p, "activationKey").intValue());
                if (a == null || !a[1].equals(str(p, "code"))) return error(3);
                activations.remove(num(p, "activationKey").intValue());
                User u = userByPhone(a[0]);
                u.userKey = token();
                String fb = regKeys.remove(str(p, "regKey"));
                if (fb != null) social.put(fb, u);
                return ok("userKey", u.userKey);
            }
            case "registrate_user_via_social_network": {
                String accessToken = str(p, "accessToken");
                User u = social.get(accessToken);
                if (u != null) return ok("sid", session(u), "userKey", u.userKey);
                String regKey = token();
                regKeys.put(regKey, accessToken);
                return ok("regKey", regKey);
            }
            case "login": {
                User u = userByKey(str(p, "userKey"));
                if (u == null) return error(2);
                if (num(p, "version").doubleValue() < minVersion) return error(500);
                List<Object> settings = new ArrayList<>();
                settings.add(map("tfc", "1800"));
                settings.add(map("tfr", "30"));
                settings.add(map("tcpPort", "11220"));
                settings.add(map("tcpHost", InetAddress.getLoopbackAddress().getHostAddress()));
                return ok("sid", session(u), "settings", settings);
            }
        }
        User u = sessions.get(String.valueOf(f.get("sid")));
        if (u == null) return error(1);
        switch (svc) {
            case "get_profile":
                return ok("name", u.name, "surname", u.surname, "phone", u.phone);
            case "update_user":
                if (p.containsKey("name")) u.name = str(p, "name");
                if (p.containsKey("surname")) u.surname = str(p, "surname");
                return ok();
            case "update_user_image":
                if (!(f.get("file") instanceof byte[])) return error(5);
                u.image = (byte[]) f.get("file");
                return ok();
            case "get_user_image":
                return u.image != null ? u.image : error(5);
            case "update_phone1": {
                String phone = digits(str(p, "phone"));
                User other = userByPhone(phone);
                if (other != null && other != u) return error(4);
                u.newPhone = phone;
                u.newPhoneCode = sendCode(phone);
                return ok();
            }
            case "update_phone2":
                if (u.newPhone == null || !u.newPhoneCode.equals(str(p, "code"))) return error(3);
                u.phone = u.newPhone;
                u.newPhone = null;
                return ok();
            case "update_registration_id":
                u.registrationId = str(p, "registration_id");
                u.registrationType = str(p, "type");
                return ok();
            case "update_application_status":
                u.background = "true".equals(f.get("background"));
                return ok();
            case "logout":
                sessions.remove(p.containsKey("sid") ? str(p, "sid") : f.get("sid"));
                return ok();
            case "get_user_status": {
                Order o = current(u);
                return ok("status", o == null ? "idle" : o.status, "orderId", o == null ? -1 : o.id);
            }
            case "get_trip_info": {
                int flags = num(p, "flags").intValue();
                Order o = current(u);
                Map<String, Object> car = o == null ? null : car(o.carId);
                Map<String, Object> a = ok();
                if (flags == 0 || (flags & 1) != 0) {
                    a.put("car", car == null ? map() : car);
                    a.put("driver", car == null ? map() : map("name", car.get("drNm"), "phone", car.get("drPh")));
                }
                if (flags == 0 || (flags & 2) != 0) a.put("trip", o == null ? map() : o.json());
                return a;
            }
            case "new_order":
                return newOrder(u, p);
            case "reject_order": {
                Order o = order(num(p, p.containsKey("orderId") ? "orderId" : "id").intValue());
                if (o == null || o.userId != u.id || !ACTIVE.contains(o.status)) return error(5);
                o.status = "canceled";
                o.timeEnd = System.currentTimeMillis() / 1000;
                if (o.timeStart == 0) o.timeStart = o.timeEnd;
                return ok();
            }
            case "get_orders_active":
            case "get_orders_finished":
                return orders(u, svc.equals("get_orders_active"), p);
            case "get_car_properties": {
                int id = num(p, "id").intValue();
                Map<String, Object> car = car(id);
                if (car == null) return error(5);
                Map<String, Object> a = ok();
                a.putAll(car);
                List<Object> imgs = new ArrayList<>();
                imgs.add(photoUrl(id, "_1"));
                imgs.add(photoUrl(id, "_2"));
                a.putAll(map("img", photoUrl(id, ""), "imgs", imgs, "drComNum", comments.get(id).size(),
                        "drRt", rating(id)));
                return a;
            }
            case "store_call":
                calls.add(map("phone", u.phone, "id", p.get("id"), "lat", p.get("lat"), "lon", p.get("lon"),
                        "date", p.get("date")));
                return ok();
            case "get_comments": {
                List<Map<String, Object>> list = comments.get(num(p, "id").intValue());
                return list == null ? error(5) : ok("comments", list);
            }
            case "set_comments": {
                Order o = order(num(p, "order_id").intValue());
                if (o == null || o.userId != u.id || car(o.carId) == null) return error(5);
                String name = (u.name + " " + u.surname).trim();
                comments.get(o.carId).add(map("name", name.isEmpty() ? u.phone : name, "comment", str(p, "comment"),
                        "rating", num(p, "rating").intValue(), "date", num(p, "date").longValue()));
                return ok();
            }
            case "locate":
                return ok("location", place(num(p, "lat").doubleValue(), num(p, "lon").doubleValue()));
        }
        return map("error", 99, "message", "unknown svc " + svc);
    }

    @SuppressWarnings("unchecked")
    static Object newOrder(User u, Map<String, Object> p) {
        if (current(u) != null) return error(24);
        Order o = new Order();
        o.userId = u.id;
        o.latFrom = num(p, "latFrom").doubleValue();
        o.lonFrom = num(p, "lonFrom").doubleValue();
        o.latTo = num(p, "latTo").doubleValue();
        o.lonTo = num(p, "lonTo").doubleValue();
        o.addressFrom = str(p, "addressFrom").isEmpty() ? place(o.latFrom, o.lonFrom) : str(p, "addressFrom");
        o.addressTo = str(p, "addressTo").isEmpty() && o.latTo != 0 ? place(o.latTo, o.lonTo) : str(p, "addressTo");
        o.comment = str(p, "comment");
        o.time = p.get("time") == null ? System.currentTimeMillis() : num(p, "time").longValue();
        o.status = o.time > System.currentTimeMillis() + 30 * 60 * 1000 ? "planned" : "sent_order";
        List<Object> classes = new ArrayList<>();
        if (p.get("carClass") instanceof List) classes.addAll((List<Object>) p.get("carClass"));
        classes.removeAll(Arrays.asList((Object) null));
        int notified = 0;
        if (p.get("car_id") != null) {
            Map<String, Object> car = car(num(p, "car_id").intValue());
            if (car == null) return error(5);
            o.carId = num(car, "id").intValue();
            o.carClass = num(car, "carClass").intValue();
            notified = 1;
        } else {
            o.carClass = classes.isEmpty() ? 0 : ((Number) classes.get(0)).intValue();
            Object props = p.get("props");
            for (Map<String, Object> car : cars) {
                if ((classes.isEmpty() || classes.contains(car.get("carClass")))
                        && matches(car, props instanceof Map ? (Map<String, Object>) props : map())
                        && km(car, o.latFrom, o.lonFrom) <= 5 && busyWith(car) == null) notified++;
            }
        }
        // with no car to ask, an order for now is not kept ("no free cars")
        if (notified > 0 || o.status.equals("planned")) orders.add(o);
        return ok("notifiedDrivers", notified);
    }

    static Object orders(User u, boolean active, Map<String, Object> p) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.userId == u.id && ACTIVE.contains(o.status) == active) list.add(o);
        }
        final String sort = str(p, "sort");
        final int sign = "asc".equals(str(p, "order")) ? 1 : -1;
        list.sort((a, b) -> sign * Long.compare(sortValue(a, sort), sortValue(b, sort)));
        int limit = num(p, "limit").intValue(), page = Math.max(1, num(p, "page").intValue());
        if (limit <= 0) limit = Math.max(1, list.size());
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(list.size(), page * limit); i++) {
            Map<String, Object> j = list.get(i).json();
            // the active list calls an order taken by a driver "ordered"
            if (ACCEPTED.contains(j.get("status"))) j.put("status", "ordered");
            out.add(j);
        }
        return ok("resultsTotal", list.size(), "orders", out);
    }

    static long sortValue(Order o, String sort) {
        switch (sort) {
            case "id": return o.id;
            case "timePlan": return o.time;
            case "timeEnd": return o.timeEnd;
            default: return o.timeStart != 0 ? o.timeStart : o.time / 1000;
        }
    }

    // ---- the control server: SMS gateway, drivers, pushes ----

    static void serveControl(HttpExchange ex) throws IOException {
        try {
            Map<String, Object> q = fields(ex);
            Object answer;
            synchronized (LOCK) {
                switch (ex.getRequestURI().getPath()) {
                    case "/sms": answer = sms; break;
                    case "/driver": answer = driver(q); break;
                    case "/notify": {
                        Map<String, Object> n = map("event", "custom_notification", "title", str(q, "title"),
                                "text", str(q, "text"));
                        if (q.get("lat") != null) n.put("lat", Double.valueOf((String) q.get("lat")));
                        if (q.get("lon") != null) n.put("lon", Double.valueOf((String) q.get("lon")));
                        answer = ok("delivered", push((String) q.get("userKey"), n));
                        break;
                    }
                    case "/settings":
                        if (q.get("minVersion") != null) minVersion = Double.parseDouble((String) q.get("minVersion"));
                        answer = ok("minVersion", minVersion);
                        break;
                    case "/reset": reset(); answer = ok(); break;
                    case "/fail": failing.add(str(q, "svc")); answer = ok(); break;
                    case "/state": answer = state(); break;
                    default: answer = map("error", 99, "message", "unknown path");
                }
                answer = Json.write(answer);
            }
            send(ex, 200, "application/json; charset=UTF-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, map("error", 99, "message", String.valueOf(e)));
        }
    }

    static Object driver(Map<String, Object> q) {
        Order o = order(num(q, "order").intValue());
        String status = str(q, "status");
        if (o == null || !ACTIVE.contains(o.status)) return map("error", 5, "message", "no such active order");
        if (!ACCEPTED.contains(status) && !status.equals("finished")) return map("error", 99, "message", "status?");
        if (car(o.carId) == null) o.carId = nearestFreeCar(o);
        Map<String, Object> car = car(o.carId);
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> n = map("event", status);
        if (status.equals("waiting_car")) {
            car.put("lat", o.latFrom);
            car.put("lon", o.lonFrom);
            n.putAll(map("lat", o.latFrom, "lon", o.lonFrom));
        }
        if (status.equals("in_trip") || (status.equals("finished") && o.timeStart == 0)) o.timeStart = now;
        if (status.equals("finished")) {
            o.timeEnd = now;
            if (o.latTo != 0 || o.lonTo != 0) {
                o.distance = Math.round(km(map("lat", o.latFrom, "lon", o.lonFrom), o.latTo, o.lonTo) * 10) / 10.0;
                car.put("lat", o.latTo);
                car.put("lon", o.lonTo);
            }
            double deposit = num(car, "deposit").doubleValue(), kmFor = Math.max(1, num(car, "kmForDeposit").doubleValue());
            o.price = Math.round(deposit + Math.max(0, o.distance - kmFor) * deposit / kmFor);
            n.put("event", "order_finished");
            n.put("check", map("order_id", o.id, "time_start", o.timeStart, "time_end", o.timeEnd,
                    "address_from", o.addressFrom, "address_to", o.addressTo, "price", o.price,
                    "currency", car.get("cur"), "distance", o.distance, "driver_name", car.get("drNm")));
        }
        o.status = status;
        for (User u : users) {
            if (u.id == o.userId) push(u.userKey, n);
        }
        return o.json();
    }

    static int nearestFreeCar(Order o) {
        Map<String, Object> best = null;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Map<String, Object> car : cars) {
                if ((pass == 1 || o.carClass == 0 || num(car, "carClass").intValue() == o.carClass)
                        && busyWith(car) == null
                        && (best == null || km(car, o.latFrom, o.lonFrom) < km(best, o.latFrom, o.lonFrom))) {
                    best = car;
                }
            }
        }
        return best == null ? num(cars.get(0), "id").intValue() : num(best, "id").intValue();
    }

    /** Sends a notification over the user's TCP links; the number of links reached. */
    static int push(String userKey, Map<String, Object> notification) {
        String id = "n" + (notifications.size() + 1);
        Map<String, Object> message = map("act", "notification", "notificationId", id, "notification", notification);
        int sent = TcpLink.sendTo(userKey, message);
        notifications.add(map("notificationId", id, "userKey", userKey, "notification", notification,
                "delivered", sent, "acked", false));
        return sent;
    }

    static Object state() {
        List<Object> us = new ArrayList<>();
        for (User u : users) {
            List<Object> fb = new ArrayList<>();
            for (Map.Entry<String, User> e : social.entrySet()) {
                if (e.getValue() == u) fb.add(e.getKey());
            }
            List<Object> sids = new ArrayList<>();
            for (Map.Entry<String, User> e : sessions.entrySet()) {
                if (e.getValue() == u) sids.add(e.getKey());
            }
            us.add(map("id", u.id, "name", u.name, "surname", u.surname, "phone", u.phone, "userKey", u.userKey,
                    "hasImage", u.image != null, "registrationId", u.registrationId,
                    "registrationType", u.registrationType, "background", u.background, "facebook", fb,
                    "sessions", sids));
        }
        List<Object> os = new ArrayList<>();
        for (Order o : orders) os.add(o.json());
        return map("minVersion", minVersion, "users", us, "orders", os, "calls", calls, "comments", comments,
                "sms", sms, "notifications", notifications, "cars", cars);
    }

    // ---- helpers ----

    static String sendCode(String phone) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        sms.add(map("phone", phone, "text", "Код активации: " + code, "code", code));
        return code;
    }

    static String session(User u) {
        String sid = token();
        sessions.put(sid, u);
        return sid;
    }

    static String token() {
        return new java.math.BigInteger(128, RANDOM).toString(16);
    }

    static User userByPhone(String phone) {
        for (User u : users) {
            if (phone.equals(u.phone)) return u;
        }
        return null;
    }

    static User userByKey(String key) {
        for (User u : users) {
            if (key.equals(u.userKey)) return u;
        }
        return null;
    }

    /** The user's order that is under way (a planned one is not). */
    static Order current(User u) {
        Order found = null;
        for (Order o : orders) {
            if (o.userId == u.id && ACTIVE.contains(o.status) && !o.status.equals("planned")) found = o;
        }
        return found;
    }

    static Order order(int id) {
        for (Order o : orders) {
            if (o.id == id) return o;
        }
        return null;
    }

    static Map<String, Object> car(Object id) {
        for (Map<String, Object> car : cars) {
            if (String.valueOf(car.get("id")).equals(String.valueOf(id))) return car;
        }
        return null;
    }

    /** The order a driver has taken this car for, or null. */
    static Order busyWith(Map<String, Object> car) {
        for (Order o : orders) {
            if (ACCEPTED.contains(o.status) && o.carId == num(car, "id").intValue()) return o;
        }
        return null;
    }

    /** A true filter needs the property; a tonnage needs at least that much. */
    static boolean matches(Map<String, Object> car, Map<String, Object> filters) {
        for (String k : new String[]{"smoke", "childSit", "animals", "baggage", "airConditioner"}) {
            if (Boolean.TRUE.equals(filters.get(k)) && !Boolean.TRUE.equals(car.get(k))) return false;
        }
        Object t = filters.get("tonnage");
        if (t instanceof String && !((String) t).trim().isEmpty()) {
            try {
                t = Double.valueOf(((String) t).trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                t = null;
            }
        }
        return !(t instanceof Number) || num(car, "tonnage").doubleValue() >= ((Number) t).doubleValue();
    }

    static double rating(int carId) {
        double sum = 0;
        List<Map<String, Object>> list = comments.get(carId);
        for (Map<String, Object> c : list) sum += num(c, "rating").doubleValue();
        return list.isEmpty() ? 0 : Math.round(sum / list.size() * 10) / 10.0;
    }

    static String photoUrl(int carId, String suffix) {
        return "https://sdk.taxi.example/photos/" + carId + suffix + ".png";
    }

    static String place(double lat, double lon) {
        Map<String, Object> best = null;
        for (Map<String, Object> pl : places) {
            if (best == null || km(pl, lat, lon) < km(best, lat, lon)) best = pl;
        }
        return (String) best.get("name");
    }

    static double km(Map<String, Object> a, double lat, double lon) {
        double la1 = Math.toRadians(num(a, "lat").doubleValue()), la2 = Math.toRadians(lat);
        double dLa = la2 - la1, dLo = Math.toRadians(lon - num(a, "lon").doubleValue());
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static Number num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return (Number) v;
        try {
            return Double.valueOf(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("error", 0);
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> error(int code) {
        return map("error", code);
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    static byte[] png(Color color) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xDDDDDD));
        g.fillRect(0, 0, 200, 200);
        g.setColor(color);
        g.fillOval(30, 30, 140, 140);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Query and body fields; a multipart file part comes as byte[]. */
    static Map<String, Object> fields(HttpExchange ex) throws IOException {
        Map<String, Object> f = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), f);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            multipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), f);
        } else if (body.length > 0) {
            decode(new String(body, StandardCharsets.UTF_8), f);
        }
        return f;
    }

    static void decode(String form, Map<String, Object> f) throws IOException {
        if (form == null) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static void multipart(byte[] body, byte[] delimiter, Map<String, Object> f) {
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, Math.max(0, headEnd - start), StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (headEnd > 0 && headEnd < next && name.find()) {
                byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                f.put(name.group(1), head.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void sendJson(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
