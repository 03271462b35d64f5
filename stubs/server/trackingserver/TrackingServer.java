// Stand-in for the tracking service's HTTP API (Api.asmx) and its remote-command port, written
// from the app's calls (AuthorizeTask, UserPropertiesTask, LogoutTask, ProxyDataIntentService,
// AppSettingsHelper, VehicleDataManager). It serves the settings, users, parameters and vehicles
// in tracking-data.txt. HTTP is answered on a plain ServerSocket so that the cookie header goes
// out spelled exactly "Set-Cookie", which the app looks up case-sensitively.
// Run alone from the project root:
//     java stubs/server/trackingserver/TrackingServer.java [data-file [http-port [command-port]]]
package trackingserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackingServer {
    public static final String DEFAULT_DATA = "stubs/server/tracking-data.txt";
    private static final String API = "/Api.asmx/";
    private static final String SESSION_COOKIE = "SESSIONID";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String LOGGED_OUT = "{\"d\": {\"loggedIn\": false, \"accountStatus\": 2, "
            + "\"message\": \"Your session has ended. Please log in again.\"}}";
    private static final String NOT_AUTHORIZED = "{\"d\": {\"success\": false, \"message\": \"Not authorized\"}}";
    private static final Pattern STRING_MEMBER =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private record User(String password, List<String[]> params, List<String[]> vehicles) {}

    private record Response(int status, String type, byte[] body, String cookie) {}

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> iconColours = new HashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket httpSocket;
    private ServerSocket commandSocket;
    private ExecutorService pool;

    public TrackingServer(Path dataFile) {
        List<String> lines;
        try {
            lines = Files.readAllLines(dataFile, UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + dataFile, e);
        }
        for (String record : lines) {
            String line = record.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "setting" -> settings.put(f[1], f[2]);
                case "user" -> users.put(f[1], new User(f[2], new ArrayList<>(), new ArrayList<>()));
                case "param" -> users.get(f[1]).params().add(new String[] {f[2], f[3]});
                default -> {
                    String[] vehicle = Arrays.copyOfRange(f, 2, 22);
                    users.get(f[1]).vehicles().add(vehicle);
                    iconColours.putIfAbsent(vehicle[14], vehicle[13]);
                }
            }
        }
    }

    public synchronized void start(int httpPort, int commandPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        httpSocket = new ServerSocket(httpPort, 50, local);
        try {
            commandSocket = new ServerSocket(commandPort, 50, local);
        } catch (IOException e) {
            httpSocket.close();
            throw e;
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tracking-server");
            t.setDaemon(true);
            return t;
        });
        ServerSocket http = httpSocket;
        ServerSocket command = commandSocket;
        pool.execute(() -> acceptLoop(http, this::serveHttp));
        pool.execute(() -> acceptLoop(command, this::serveCommand));
    }

    public int httpPort() {
        return httpSocket.getLocalPort();
    }

    public int commandPort() {
        return commandSocket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort() + API;
    }

    public List<String> commands() {
        return List.copyOf(commands);
    }

    public synchronized void stop() {
        try {
            if (httpSocket != null) {
                httpSocket.close();  // closing the sockets ends the accept loops
                commandSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void acceptLoop(ServerSocket server, Handler handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                pool.execute(() -> {
                    try (socket) {
                        socket.setSoTimeout(10_000);
                        handler.handle(socket);
                    } catch (IOException ignored) {
                        // the client went away
                    }
                });
            } catch (IOException | RuntimeException e) {
                // closed by stop()
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP: one request per connection, answered with "Connection: close".

    private void serveHttp(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            String[] nv = line.split(":", 2);
            if (nv.length == 2) {
                headers.merge(nv[0].strip().toLowerCase(Locale.ROOT), nv[1].strip(), (a, b) -> a + "; " + b);
            }
        }
        Response r;
        try {
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            String body = new String(in.readNBytes(length), UTF_8);
            r = route(requestLine[1].split("\\?")[0], body, headers);
        } catch (RuntimeException e) {
            r = new Response(400, "text/plain", "Bad request".getBytes(UTF_8), null);
        }
        String reason = r.status() == 200 ? "OK" : r.status() == 404 ? "Not Found" : "Bad Request";
        String head = "HTTP/1.1 " + r.status() + " " + reason + "\r\n"
                + (r.cookie() == null ? "" : "Set-Cookie: " + r.cookie() + "\r\n")
                + "Content-Type: " + r.type() + "\r\n"
                + "Content-Length: " + r.body().length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(UTF_8));
        out.write(r.body());
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n' && line.size() < 8192; b = in.read()) {
            line.write(b);
        }
        return line.toString(UTF_8).strip();
    }

    private Response route(String path, String body, Map<String, String> headers) throws IOException {
        if (path.startsWith("/icons/") && path.endsWith(".png")) {
            return new Response(200, "image/png", icon(path.substring("/icons/".length())), null);
        }
        String session = sessionId(headers.get("cookie"));
        User user = session == null ? null : sessions.get(session);
        String timeouts = "\"requestTimeout\": " + quote(settings.getOrDefault("requestTimeout", "30"))
                + ", \"requestPeriod\": " + quote(settings.getOrDefault("requestPeriod", "10"));
        switch (path.startsWith(API) ? path.substring(API.length()) : "") {
            case "Authenticate":
                return authenticate(body, timeouts);
            case "GetUserParams":
                return json(user == null ? LOGGED_OUT : "{\"d\": {\"parameters\": [" + user.params().stream()
                        .map(p -> "{\"Name\": " + quote(p[0]) + ", \"Value\": " + quote(p[1]) + "}")
                        .collect(Collectors.joining(", ")) + "]}}");
            case "GetAllDataWithVersion":
                return json(user == null ? LOGGED_OUT : "{\"d\": {\"loggedIn\": true, \"locations\": "
                        + quote(locations(user, host(headers.get("host")))) + "}}");
            case "GetAppSettings":
                return json(user == null ? LOGGED_OUT : "{\"d\": {\"settings\": {" + timeouts + "}}}");
            case "Logout":
                if (session != null) {
                    sessions.remove(session);
                }
                return json("{\"d\": {\"success\": true}}");
            default:
                return new Response(404, "text/plain", "Not found".getBytes(UTF_8), null);
        }
    }

    // The body is the app's flat object {version, username, password, key, userLogin}.
    private Response authenticate(String body, String timeouts) {
        Map<String, String> members = new HashMap<>();
        for (Matcher m = STRING_MEMBER.matcher(body); m.find(); ) {
            members.put(unquote(m.group(1)), unquote(m.group(2)));
        }
        User user = users.get(members.getOrDefault("username", ""));
        if (user == null || !user.password().equals(members.get("password"))) {
            return json(NOT_AUTHORIZED);
        }
        byte[] id = new byte[16];
        random.nextBytes(id);
        String session = HexFormat.of().formatHex(id);
        sessions.put(session, user);
        return new Response(200, JSON, ("{\"d\": {\"success\": true, " + timeouts + "}}").getBytes(UTF_8),
                SESSION_COOKIE + "=" + session + "; path=/");
    }

    // The app sends back the whole Set-Cookie value, e.g. "SESSIONID=abc; path=/".
    private static String sessionId(String cookie) {
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] nv = pair.strip().split("=", 2);
            if (nv.length == 2 && nv[0].equals(SESSION_COOKIE)) {
                return nv[1].strip();
            }
        }
        return null;
    }

    // Per vehicle a "|" and then 20 fields, each followed by "|", as parseVehicles reads them.
    private static String locations(User user, String host) {
        StringBuilder text = new StringBuilder();
        for (String[] v : user.vehicles()) {
            text.append('|');
            for (int i = 0; i < v.length; i++) {
                text.append(i == 14 ? "http://" + host + "/icons/" + v[i] : v[i]).append('|');
            }
        }
        return text.toString();
    }

    private String host(String header) {
        return header != null ? header : "127.0.0.1:" + httpPort();
    }

    // A 24x24 filled circle in the icon colour of the vehicles using that file, else in blue.
    private byte[] icon(String file) throws IOException {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(iconColours.getOrDefault(file, "#1E88E5")));
        g.fillOval(2, 2, 20, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Response json(String text) {
        return new Response(200, JSON, text.getBytes(UTF_8), null);
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c
                    : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static String unquote(String s) {
        return ESCAPE.matcher(s).replaceAll(m -> {
            String e = m.group(1);
            int i = "btnfr".indexOf(e.charAt(0));
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                    : i >= 0 ? "\b\t\n\f\r".charAt(i) : e.charAt(0);
            return Matcher.quoteReplacement(String.valueOf(c));
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Remote commands: "|serial|user|password|code|" ended by U+0080 (UTF-8 bytes C2 80). Recorded
    // and printed, nothing more.

    private void serveCommand(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int prev = -1, b = in.read(); b != -1 && bytes.size() < 4096; prev = b, b = in.read()) {
            bytes.write(b);
            if (prev == 0xC2 && b == 0x80) {
                break;
            }
        }
        String text = bytes.toString(UTF_8).split("\u0080", 2)[0];
        if (!text.isEmpty()) {
            commands.add(text);
            String[] f = Arrays.copyOf(text.split("\\|", -1), 5);
            System.out.println("command: serial=" + f[1] + " user=" + f[2] + " code=" + f[4]);
        }
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(Path.of(args.length > 0 ? args[0] : DEFAULT_DATA));
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        int commandPort = args.length > 2 ? Integer.parseInt(args[2]) : 10000;
        server.start(httpPort, commandPort);
        System.out.println("Tracking server stand-in: " + server.baseUrl());
        System.out.println("Remote-command port: " + server.commandPort());
        new CountDownLatch(1).await();
    }
}
