/*
 * Server stand-in: a small working replacement, written for this project, for the server of the
 * desktop software that hands the app its messages to send. That server can't be had here.
 *
 * It serves the app's calls to /Api/PhoneConnect over HTTPS on 127.0.0.1:443:
 * - PUT with makhachhang, code (and the SIM and device details): registers the phone; 204 for a
 *   known account, 500 for a wrong one.
 * - GET with makhachhang, code: the account's next message, the first one not yet reported
 *   Success or Failed, as JSON (SoDienThoai, NoiDung, SIMGui, TrangThaiGui); 204 when none is left.
 * - PUT with makhachhang, code, status: records the status of the message last handed out.
 * It prints every request and every state change.
 *
 * Run: java stubs/ServerStub.java stubs/accounts.tsv stubs/stub.p12 stubpass
 * The data file has tab-separated lines: "account makh code" and "sms makh phone sim text [status]".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStub {
    static class Message {
        String phone, text, status;
        int sim;
    }

    static class Account {
        String code;
        List<Message> queue = new ArrayList<>();
        Message current;
    }

    static final Map<String, Account> accounts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) {
                Account account = new Account();
                account.code = f[2];
                accounts.put(f[1], account);
            } else if (f[0].equals("sms")) {
                Message m = new Message();
                m.phone = f[2];
                m.sim = Integer.parseInt(f[3]);
                m.text = f[4];
                m.status = f.length > 5 ? f[5] : "NA";
                accounts.get(f[1]).queue.add(m);
            }
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/Api/PhoneConnect", ServerStub::handle);
        server.start();
        System.out.println("server stub listening on 127.0.0.1:443 with " + accounts.size() + " accounts");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        System.out.println(method + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String makh = query.get("makhachhang");
        Account account = accounts.get(makh);
        if (account == null || !account.code.equals(query.get("code"))) {
            System.out.println("  wrong login " + makh);
            reply(exchange, 500, null);
        } else if (method.equals("GET")) {
            account.current = null;
            for (Message m : account.queue) {
                if (!m.status.equals("Success") && !m.status.equals("Failed")) {
                    account.current = m;
                    break;
                }
            }
            Message m = account.current;
            reply(exchange, m == null ? 204 : 200, m == null ? null : "{\"SoDienThoai\":" + json(m.phone)
                    + ",\"NoiDung\":" + json(m.text) + ",\"SIMGui\":" + m.sim + ",\"TrangThaiGui\":" + json(m.status) + "}");
        } else if (!method.equals("PUT")) {
            reply(exchange, 405, null);
        } else if (query.get("status") == null) {
            System.out.println("  registered " + makh + ": " + query.get("soluongsim") + " SIM (" + query.get("siminfo")
                    + ") on " + query.get("devicename"));
            reply(exchange, 204, null);
        } else if (account.current == null) {
            reply(exchange, 404, null);
        } else {
            account.current.status = query.get("status");
            System.out.println("  " + makh + " " + account.current.phone + " " + account.current.text + " -> " + account.current.status);
            reply(exchange, 204, null);
        }
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        System.out.println("  " + code + (body == null ? "" : " " + body));
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON string; non-ASCII characters are escaped, so the reader's charset does not matter. */
    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
