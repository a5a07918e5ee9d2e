/*
 * Stand-in for the sites' token servers (Net2 cloud and Valbeto10), which can't be had here.
 * It listens over HTTPS on 127.0.0.1:443 and answers the two requests that the app's login
 * interactors make, checking them against the accounts file (type, site, username, password):
 *  - Net2: POST https://{siteId}.cloudsite.example/api/v1/Authorization/tokens, the form of
 *    Net2LoginRequest.urlEncode(false), the password in the app's AES form; answers access_token.
 *  - Valbeto10: POST https://{authority}/{siteId}/api/v1/authenticate, form username and password
 *    (SHA-1 hex); answers accessToken and userId.
 * Unknown site 404, wrong username or password 401, malformed request 400; every token is new.
 * Usage: java TokenServer ACCOUNTS KEYSTORE PASSWORD [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads accounts from lines of exactly four whitespace-separated fields, skipping lines whose
 * first field starts with "#", then serves every path through handle over TLS on the loopback
 * address, using the key held in the PKCS12 keystore. handle picks Net2 by the Host suffix (port
 * removed, lowercased) plus exact path, and Valbeto10 by path alone, taking the first segment of a
 * five-part split (e.g. "/siteA/api/v1/authenticate") as the site. Site names match
 * case-insensitively and usernames exactly, and the Valbeto10 userId is 1000 plus the account's
 * index in the file.
 */
public class TokenServer {
    private static final String NET2_DOMAIN = ".cloudsite.example";
    private static final String NET2_PATH = "/api/v1/Authorization/tokens";
    private static final String P10_PATH = "/api/v1/authenticate";

    private final List<String[]> accounts = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        TokenServer tokens = new TokenServer();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !fields[0].startsWith("#")) tokens.accounts.add(fields);
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { keyStore.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", tokens::handle);
        server.start();
        System.out.println("TokenServer listening on https://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status;
        String body = null;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 400;
        } else if (host.endsWith(NET2_DOMAIN) && path.equals(NET2_PATH)) {
            String site = host.substring(0, host.length() - NET2_DOMAIN.length());
            status = net2Status(site, form);
            if (status == 200) body = "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\"}";
        } else if (path.endsWith(P10_PATH) && path.split("/").length == 5) {
            String site = path.split("/")[1];
            int account = findAccount("valbeto10", site, form.get("username"));
            status = p10Status(site, account, form);
            if (status == 200) body = "{\"accessToken\":\"" + UUID.randomUUID() + "\",\"userId\":\"" + (1000 + account) + "\"}";
        } else {
            status = 404;
        }
        if (status != 200) body = "{\"error\":" + status + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private int net2Status(String site, Map<String, String> form) {
        if (!hasSite("net2", site)) return 404;
        if (!"password".equals(form.get("grant_type")) || !"offline_access".equals(form.get("scope"))
                || isEmpty(form.get("client_id")) || isEmpty(form.get("username")) || isEmpty(form.get("password"))) return 400;
        int account = findAccount("net2", site, form.get("username"));
        return account >= 0 && net2Password(accounts.get(account)[3]).equals(form.get("password")) ? 200 : 401;
    }

    private int p10Status(String site, int account, Map<String, String> form) {
        if (!hasSite("valbeto10", site)) return 404;
        if (isEmpty(form.get("username")) || isEmpty(form.get("password"))) return 400;
        return account >= 0 && sha1Hex(accounts.get(account)[3]).equals(form.get("password")) ? 200 : 401;
    }

    private boolean hasSite(String type, String site) {
        return accounts.stream().anyMatch(a -> a[0].equals(type) && a[1].equalsIgnoreCase(site));
    }

    private int findAccount(String type, String site, String username) {
        for (int i = 0; i < accounts.size(); i++) {
            String[] a = accounts.get(i);
            if (a[0].equals(type) && a[1].equalsIgnoreCase(site) && a[2].equals(username)) return i;
        }
        return -1;
    }

    /** The form in which the app sends a Net2 password: AES-CBC with its blank key and fixed IV, base64. */
    private static String net2Password(String password) {
        try {
            byte[] iv = new byte[16];
            java.util.Arrays.fill(iv, (byte) 0xba);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(iv));
            return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1Hex(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
