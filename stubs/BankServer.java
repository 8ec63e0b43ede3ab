/*
 * Stand-in for the game's online bank server, which can't be had here. It keeps the accounts of
 * a seed file in memory and answers the game's requests on localhost in the plain text format that
 * ServerResponse reads: a status line, 0 for success, then one value a line, or the message.
 *
 *   java stubs/BankServer.java PORT [ACCOUNTS]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class BankServer {
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, long[]> balances = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> stats = new HashMap<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/accounts.txt");
    }

    /** Starts the server on localhost; port 0 takes a free one, which port() then tells. */
    public static BankServer start(int port, String accountsFile) throws IOException {
        BankServer server = new BankServer();
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !line.startsWith("#")) {
                server.accounts.put(fields[0], fields);
                server.balances.put(fields[0], new long[] {Long.parseLong(fields[2])});
            }
        }
        server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** What the last st request of that account sent, as key=value pairs. */
    public synchronized String stats(String name) {
        return stats.get(name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (path.startsWith("/ad/")) {
            BufferedImage image = new BufferedImage(120, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 120; x++) {
                for (int y = 0; y < 30; y++) {
                    image.setRGB(x, y, path.endsWith("b.png") ? 0x3060c0 : 0xc06030);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, 200, png.toByteArray());
            return;
        }
        String answer;
        if (path.equals("/l")) {
            answer = login(query.get("sn"), query.get("pw"));
        } else if (!sessions.containsKey(query.get("ut"))) {
            answer = path.equals("/b") || path.equals("/st") ? "2\nPLEASE LOG IN FIRST." : null;
        } else if (path.equals("/b")) {
            answer = bank(sessions.get(query.get("ut")), query.get("ac"), query.get("am"));
        } else if (path.equals("/st")) {
            String name = sessions.get(query.get("ut"));
            stats.put(name, "st=" + query.get("st") + "&ad=" + query.get("ad") + "&x=" + query.get("x") + "&y=" + query.get("y"));
            String base = "http://localhost:" + port() + "/ad/";
            answer = "0\nb\n1\n" + base + "b.png\ng\n2\n" + base + "g.png";
        } else {
            answer = null;
        }
        if (answer == null) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String login(String name, String password) {
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return "1\nPLEASE ENTER YOUR SCREEN NAME AND PASSWORD.";
        }
        String[] account = accounts.get(name);
        if (account == null || !account[1].equals(password)) {
            return "1\nWRONG SCREEN NAME OR PASSWORD.";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, name);
        return "0\n" + name + "\n" + token;
    }

    private String bank(String name, String action, String amountText) {
        long[] balance = balances.get(name);
        if ("b".equals(action)) {
            return "0\n" + balance[0];
        }
        if (!"w".equals(action) && !"d".equals(action)) {
            return "1\nUNKNOWN BANK ACTION.";
        }
        long amount;
        try {
            amount = Long.parseLong(amountText);
        } catch (NumberFormatException e) {
            return "1\nPLEASE ENTER AN AMOUNT.";
        }
        if (amount <= 0) {
            return "1\nPLEASE ENTER AN AMOUNT.";
        }
        if (action.equals("w") && amount > balance[0]) {
            return "1\nNOT ENOUGH MONEY IN YOUR ONLINE BANK.";
        }
        balance[0] += action.equals("w") ? -amount : amount;
        return "0\n" + amount + "\n" + balance[0] + "\n" + action;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
