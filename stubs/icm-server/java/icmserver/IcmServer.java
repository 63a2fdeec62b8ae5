// Stand-in for the ICM cloud server (www.cloudmessaging.example), which can't be reached from
// here: a small HTTPS server on 127.0.0.1:443 that checks the posted fields and the app's API
// credentials (apps.properties), records registrations, answers blob details as JSON from
// blobs.properties and serves the blob files from blobs/. Tests and the start run use it; the
// test JVM maps the host name to 127.0.0.1 and trusts its key store (see pom.xml).
package icmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IcmServer {
    public static final String HOST = "www.cloudmessaging.example";

    /** Each accepted registration's posted fields, in arrival order. */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());

    private final File dir = new File(System.getProperty("icm.server.dir", "stubs/icm-server"));
    private final Properties apps = load("apps.properties");
    private final Properties blobs = load("blobs.properties");
    private final HttpsServer server;

    private IcmServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/registerappuser.php", handler(this::register));
        server.createContext("/api/getblobdetails.php", handler(this::blobDetails));
        server.createContext("/blobs/", this::blobFile);
    }

    public static IcmServer start() throws Exception {
        IcmServer icmServer = new IcmServer();
        icmServer.server.start();
        return icmServer;
    }

    public void stop() {
        server.stop(0);
    }

    private Properties load(String name) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("ICM server settings missing: " + name, e);
        }
        return properties;
    }

    private interface FormAction {
        /** @return the response body, or null for 404 */
        String answer(Map<String, String> form);
    }

    private HttpHandler handler(FormAction action) {
        return exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String answer = "POST".equals(exchange.getRequestMethod()) ? action.answer(form) : null;
            send(exchange, answer == null ? 404 : 200, answer == null ? "Not Found".getBytes(StandardCharsets.UTF_8)
                    : answer.getBytes(StandardCharsets.UTF_8));
        };
    }

    private static boolean missing(Map<String, String> form, String... fields) {
        for (String field : fields) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean authenticated(Map<String, String> form) {
        String app = apps.getProperty(form.get("ApiID"));
        return app != null && app.equals(form.get("ApiKey") + "," + form.get("ApiSecret"));
    }

    private String register(Map<String, String> form) {
        if (missing(form, "regId", "ApiID", "ApiKey", "ApiSecret", "deviceid", "os", "appid")) {
            return "Details Missing";
        }
        if (!authenticated(form)) {
            return "Api Authentication Failed";
        }
        registrations.add(form);
        return "Success";
    }

    private String blobDetails(Map<String, String> form) {
        if (missing(form, "blobid", "ApiID", "ApiKey", "ApiSecret")) {
            return "Details Missing";
        }
        if (!authenticated(form)) {
            return "Api Authentication Failed";
        }
        String blob = blobs.getProperty(form.get("blobid"));
        if (blob == null) {
            return null;
        }
        String[] parts = blob.split(",");
        File file = new File(new File(dir, "blobs"), parts[0]);
        return "{\"filename\":\"" + parts[0] + "\",\"fileurl\":\"https://" + HOST + "/blobs/" + parts[0]
                + "\",\"blobtype\":\"" + parts[1] + "\",\"filesize\":" + file.length() + "}";
    }

    private void blobFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/blobs/".length());
        File file = new File(new File(dir, "blobs"), name);
        boolean known = false;
        for (Object blob : blobs.values()) {
            known |= blob.toString().startsWith(name + ",");
        }
        if (known && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
