// Stand-in for the taxi service's TCP link (SERVICE.md, "TCP link"): car search and notifications.
package stubservice;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connection. The app writes bare JSON objects back to back; every answer ends with 0x0D.
 */
public class TcpLink implements Runnable {

    static final List<TcpLink> LINKS = new CopyOnWriteArrayList<>();

    private final Socket socket;
    private String userKey;
    /** Car ids sent to this link by the last search. */
    private Set<Object> shown = new HashSet<>();

    TcpLink(Socket socket) {
        this.socket = socket;
    }

    static void serve(InetAddress address, int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, address);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    TcpLink link = new TcpLink(server.accept());
                    LINKS.add(link);
                    new Thread(link).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Sends to every link logged in with this key; the number of links. */
    static int sendTo(String userKey, Object message) {
        int n = 0;
        for (TcpLink link : LINKS) {
            if (userKey != null && userKey.equals(link.userKey) && link.send(message)) n++;
        }
        return n;
    }

    public void run() {
        try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder b = new StringBuilder();
            int depth = 0, c;
            boolean inString = false, escaped = false;
            while ((c = in.read()) != -1) {
                if (depth == 0 && c != '{') continue;
                b.append((char) c);
                if (inString) {
                    if (escaped) escaped = false;
                    else if (c == '\\') escaped = true;
                    else if (c == '"') inString = false;
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    handle(Json.object(b.toString()));
                    b.setLength(0);
                }
            }
        } catch (IOException e) {
            System.out.println("tcp: " + e);
        } finally {
            LINKS.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Map<String, Object> m) {
        System.out.println("tcp <- " + Json.write(m));
        String act = TaxiService.str(m, "act");
        List<Object> out = new ArrayList<>();
        synchronized (TaxiService.LOCK) {
            if (act.equals("login")) {
                if (TaxiService.userByKey(TaxiService.str(m, "userKey")) == null) {
                    out.add(TaxiService.map("act", "login", "error", 1));
                } else {
                    userKey = TaxiService.str(m, "userKey");
                    out.add(TaxiService.map("error", 0, "settings", TaxiService.map("tfus", 20, "tfh", 60)));
                }
            } else if (act.equals("update_search") && userKey != null) {
                search(m, out);
            } else if (act.equals("n_ack")) {
                for (Map<String, Object> n : TaxiService.notifications) {
                    if (n.get("notificationId").equals(m.get("notificationId"))) n.put("acked", true);
                }
            }
        }
        for (Object o : out) send(o);
    }

    @SuppressWarnings("unchecked")
    private void search(Map<String, Object> m, List<Object> out) {
        double lat = TaxiService.num(m, "lat").doubleValue(), lon = TaxiService.num(m, "lon").doubleValue();
        Object carClass = m.get("carClass");
        Map<String, Object> filters = m.get("filters") instanceof Map
                ? (Map<String, Object>) m.get("filters") : TaxiService.map();
        TaxiService.User me = TaxiService.userByKey(userKey);
        List<Object> items = new ArrayList<>();
        Set<Object> now = new HashSet<>();
        for (Map<String, Object> car : TaxiService.cars) {
            TaxiService.Order busy = TaxiService.busyWith(car);
            if ((carClass == null || carClass.equals(car.get("carClass")))
                    && TaxiService.matches(car, filters) && TaxiService.km(car, lat, lon) <= 10
                    && (busy == null || (me != null && busy.userId == me.id))) {
                items.add(TaxiService.map("id", car.get("id"), "lat", car.get("lat"), "lon", car.get("lon"),
                        "carClass", car.get("carClass"), "course", car.get("course"), "isMale", car.get("isMale")));
                now.add(car.get("id"));
            }
        }
        List<Object> hide = new ArrayList<>(shown);
        hide.removeAll(now);
        shown = now;
        out.add(TaxiService.map("act", "move_car", "items", items));
        if (!hide.isEmpty()) out.add(TaxiService.map("act", "hide_car", "items", hide));
    }

    private synchronized boolean send(Object message) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(Json.write(message).getBytes(StandardCharsets.UTF_8));
            out.write(0x0D);
            out.flush();
            System.out.println("tcp -> " + Json.write(message));
            return true;
        } catch (IOException e) {
            System.out.println("tcp: " + e);
            return false;
        }
    }
}
