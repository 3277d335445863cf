// Backend stand-in: plays OrangeFile's web service (HTTP), relay and file servers on this machine, for the
// tests and the start command, since the real servers can't be had. Plain Java, no Android. Accounts,
// oranges and the served folder trees are given by the caller; the ban lists and latest version are settings.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.valreto.android.orangefile.crypto.CipherUtil;

public class ServiceStandIn {
    public static final int HTTP_PORT = 8080;
    public static final int RELAY_PORT = 9992;
    public static final String FILE_HOST = "files.host.example";
    private static final Charset EUC_KR = Charset.forName("euc-kr");

    // settings of the service
    public String latestVersion = "1,1.0,0";
    public String banFolders = "";
    public String replaceList = "";
    public String freeFileSize = "1024";
    public String downCode = "1";
    public String installEventHtml = "<b>앱 설치 이벤트</b> 참여가 완료되었습니다.";

    private final String key;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> oranges = new ConcurrentHashMap<>();
    private final Set<String> pushRegistered = ConcurrentHashMap.newKeySet();
    private final Map<String, FileServer> servers = new ConcurrentHashMap<>();
    // secure key -> "user|server|file|oranges", issued by the relay, checked by the file servers
    private final Map<String, String> grants = new ConcurrentHashMap<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    /** What was asked, in order (the action or command word of each request). */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;

    public ServiceStandIn(String secureKey) {
        this.key = secureKey;
    }

    public void addAccount(String id, String password) {
        passwords.put(id, password);
        oranges.put(id, 0);
    }

    public void giveOranges(String id, int count) {
        oranges.merge(id, count, Integer::sum);
    }

    public int oranges(String id) {
        return oranges.getOrDefault(id, 0);
    }

    /** Serves dir: each top folder is a root folder (index by name order, cost from costs, 0 if absent). */
    public void addServer(String name, File dir, Map<String, Integer> costs, String banWords) throws IOException {
        FileServer server = new FileServer(name, dir, costs, banWords);
        servers.put(name, server);
        serve(server.socket = listen(0), server::answer);
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
        http.createContext("/mobile/app/app.org", ex -> reply(ex, appOrg(form(ex))));
        http.createContext("/mobile/app/app2.org", ex -> reply(ex, app2Org(form(ex))));
        http.start();
        serve(listen(RELAY_PORT), this::relay);
    }

    public void stop() {
        if (http != null) http.stop(0);
        for (ServerSocket socket : sockets) {
            try { socket.close(); } catch (IOException e) { }
        }
    }

    private String enc(String text) {
        try { return CipherUtil.encrypt(key, text); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private String dec(String text) {
        try { return CipherUtil.decrypt(key, text); } catch (Exception e) { return ""; }
    }

    // ---- HTTP ----

    private Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private void reply(HttpExchange ex, JSONObject json) throws IOException {
        byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private JSONObject appOrg(Map<String, String> form) {
        String[] a = dec(form.getOrDefault("action", "")).split("\\|", -1);
        asked.add(a[0]);
        String result;
        if (a[0].equals("userdata") && a.length >= 5) {
            boolean ok = passwords.containsKey(a[2]) && passwords.get(a[2]).equals(dec(a[3]));
            result = a[1] + "|" + (ok ? "S|" + UUID.randomUUID() + "|" + oranges(a[2]) : "F|-|0") + "|" + latestVersion;
        } else if (a[0].equals("myorange") && a.length >= 3) {
            result = a[1] + "|" + oranges(a[2]);
        } else if (a[0].equals("fcm") && a.length >= 2) {
            result = pushRegistered.add(a[1]) ? "1|" + installEventHtml : "0|-";
        } else {
            result = "";
        }
        JSONObject json = new JSONObject();
        json.put("result", enc(result));
        return json;
    }

    @SuppressWarnings("unchecked")
    private JSONObject app2Org(Map<String, String> form) {
        JSONObject json = new JSONObject();
        String action = form.getOrDefault("action", "");
        asked.add(action);
        if (action.equals("ban")) {
            json.put("OrangeFileBox_BanFolder", banFolders);
            json.put("OrangeFileBox_Replace", replaceList);
            json.put("FREE_FILESIZE", freeFileSize);
            json.put("DOWNCODE_NEW", downCode);
        } else if (action.equals("channel")) {
            JSONArray list = new JSONArray();
            for (FileServer server : servers.values()) {
                JSONObject row = new JSONObject();
                row.put("SERVER", server.name);
                row.put("SERVER_IP", FILE_HOST);
                row.put("SERVER_PORT", Integer.toString(server.socket.getLocalPort()));
                list.add(row);
            }
            json.put("SERVER_LIST", list);
        } else if (action.equals("server") && servers.containsKey(form.get("server"))) {
            FileServer server = servers.get(form.get("server"));
            json.put("IP", FILE_HOST);
            json.put("PORT", Integer.toString(server.socket.getLocalPort()));
            json.put("BAN_WORD", server.banWords);
        }
        return json;
    }

    // ---- TCP ----

    private interface LineHandler {
        void handle(Socket socket, BufferedReader in, OutputStream out) throws IOException;
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(socket);
        return socket;
    }

    private void serve(ServerSocket listener, LineHandler handler) {
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon(() -> {
                        try (Socket s = socket) {
                            handler.handle(s, new BufferedReader(new InputStreamReader(s.getInputStream(), EUC_KR)), s.getOutputStream());
                        } catch (IOException e) { }
                    });
                } catch (IOException e) { }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(EUC_KR));
        out.flush();
    }

    // relay: chki, mkus, then p (ping), c (cancel), o (done), a:hash (partner content done) on one connection
    private void relay(Socket socket, BufferedReader in, OutputStream out) throws IOException {
        String pending = null;
        for (String line; (line = in.readLine()) != null; ) {
            asked.add(line.split(" ")[0]);
            if (line.startsWith("MOBI/chki ")) {
                String[] a = line.substring(10).split("\\|", -1);
                send(out, passwords.containsKey(a[1]) ? "true|" + a[0] + "|1" : "false|" + a[0] + "|등록되지 않은 사용자입니다.");
            } else if (line.startsWith("MOBI/mkus ")) {
                String[] a = line.substring(10).split("\\|", -1);
                int cost = Integer.parseInt(a[2]);
                if (!passwords.containsKey(a[1]) || !servers.containsKey(a[3])) {
                    send(out, "false|서버 정보가 올바르지 않습니다.");
                } else if (cost > oranges(a[1])) {
                    send(out, "false|오렌지가 부족합니다.");
                } else {
                    pending = UUID.randomUUID().toString().replace("-", "");
                    grants.put(pending, a[1] + "|" + a[3] + "|" + a[4] + "|" + cost);
                    giveOranges(a[1], -cost);
                    send(out, "true|" + pending + "|-|" + FILE_HOST + "|" + servers.get(a[3]).socket.getLocalPort());
                }
            } else if (pending != null && (line.equals("o") || line.startsWith("a:"))) {
                grants.remove(pending);
                pending = null;
            } else if (pending != null && line.equals("c")) {
                String[] grant = grants.remove(pending).split("\\|");
                giveOranges(grant[0], Integer.parseInt(grant[3]));
                pending = null;
            }
        }
    }

    private class FileServer {
        final String name;
        final File dir;
        final Map<String, Integer> costs;
        final String banWords;
        ServerSocket socket;

        FileServer(String name, File dir, Map<String, Integer> costs, String banWords) {
            this.name = name;
            this.dir = dir;
            this.costs = costs;
            this.banWords = banWords;
        }

        // one request, one reply, then the connection closes
        void answer(Socket socket, BufferedReader in, OutputStream out) throws IOException {
            String line = in.readLine();
            if (line == null) return;
            asked.add(line.split(" ")[0]);
            String[] a = line.substring(Math.min(10, line.length())).split("\\|", -1);
            if (line.startsWith("MOBI/list ")) {
                send(out, list());
            } else if (line.startsWith("MOBI/liss ")) {
                send(out, liss(a[2]));
            } else if (line.startsWith("MOBI/find ")) {
                StringBuilder rows = new StringBuilder("/find ok|" + a[0]);
                find(dir, "", a[1], rows);
                send(out, rows.toString());
            } else if (line.startsWith("MOBI/dnfl ")) {
                download(a, out);
            }
        }

        File[] roots() {
            File[] roots = dir.listFiles(File::isDirectory);
            Arrays.sort(roots);
            return roots;
        }

        int cost(File file) {
            String root = dir.toPath().relativize(file.toPath()).getName(0).toString();
            return file.isFile() && file.length() <= Long.parseLong(freeFileSize) ? 0 : costs.getOrDefault(root, 0);
        }

        String list() {
            File[] roots = roots();
            StringBuilder reply = new StringBuilder("/list ok|" + roots.length + "|-|");
            for (int i = 0; i < roots.length; i++) {
                reply.append(">").append(roots[i].getName()).append("|").append(i + 1).append("|").append(cost(roots[i]));
            }
            return reply.toString();
        }

        File resolve(String path) throws IOException {
            File file = new File(dir, path.replace('\\', '/')).getCanonicalFile();
            return file.toPath().startsWith(dir.getCanonicalFile().toPath()) && file.exists() ? file : null;
        }

        String liss(String path) throws IOException {
            File folder = resolve(path);
            if (folder == null || !folder.isDirectory() || path.isEmpty()) return "/liss no|-|0";
            String rootName = path.split("\\\\")[0];
            int index = Arrays.asList(roots()).indexOf(new File(dir, rootName)) + 1;
            StringBuilder reply = new StringBuilder("/liss ok|" + index + "|" + cost(folder));
            File[] children = folder.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                reply.append(">").append(index).append("|").append(child.getName());
                if (child.isFile()) reply.append("|").append(date(child)).append("|").append(child.length());
            }
            return reply.toString();
        }

        void find(File folder, String path, String query, StringBuilder rows) {
            File[] children = folder.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                String childPath = path.isEmpty() ? child.getName() : path + "\\" + child.getName();
                if (child.isDirectory()) {
                    find(child, childPath, query, rows);
                } else if (!path.isEmpty() && childPath.contains(query)) {
                    rows.append(">").append(childPath).append("|").append(child.length()).append("|")
                            .append(date(child)).append("|").append(Math.abs(childPath.hashCode())).append("|0");
                }
            }
        }

        // dnfl key|user|folder\file|oranges|secureKey|offset
        void download(String[] a, OutputStream out) throws IOException {
            File file = resolve(a[2]);
            String grant = grants.get(a[4]);
            if (file == null || !file.isFile()) {
                send(out, a[0] + "|no|파일이 존재하지 않습니다.");
            } else if (grant == null || !grant.equals(a[1] + "|" + name + "|" + file.getName() + "|" + a[3])) {
                send(out, a[0] + "|mk|보안키가 올바르지 않습니다.");
            } else if (Integer.parseInt(a[3]) != cost(file)) {
                send(out, a[0] + "|re");
            } else {
                send(out, a[0] + "|ok");
                try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
                    data.seek(Long.parseLong(a[5]));
                    byte[] buf = new byte[64 * 1024];
                    for (int len; (len = data.read(buf)) > 0; ) out.write(buf, 0, len);
                }
                out.flush();
            }
        }

        String date(File file) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified()));
        }
    }
}
