// Stand-in for the app's HTTP API server (the JDK's com.sun.net.httpserver on free loopback ports).
// It works each answer out from the request and the data files in its folder (default stubs/server-data/):
//   lines/<lang>.json (the line list for a LANG), lang/config.json + lang/<key>.json (the language package),
//   update.json {versionCode, forced, memo, apk}, ip.json [{cidr, fields}], and the APK that update.json names.
// Run (tests, start launcher):  StubServer s = new StubServer(dir); int port = s.start();
//   System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "" + port);
//   HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.context(false).getSocketFactory());
// so the app's fixed first address (an https name, HTTPUtils) reaches it: the port is a proxy that joins each
// CONNECT to its HTTPS side, whose certificate (for that name, made once a run with the JDK's keytool) the client
// context trusts. The addresses it hands out are plain loopback URLs, which bypass the proxy. s.stop() makes
// every call fail. Bodies both ways are Utils.encryptParams(JSON); an
// answer is {"code":"0","message":"ok","data":{..}}, or code "1" with the cause when a data file is missing or broken.
package stubs.server;

import com.misatro.android.vpn.proxy.util.common.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    /** The path of the app's fixed first address. */
    private static final String CONFIG_PATH = "/a/config/api_url_.php";
    /** The host of that address, which the certificate names. */
    private static final String CONFIG_HOST = "api.config-host.example";
    private static final char[] PASS = "stub-server".toCharArray();
    private static KeyStore keys;
    private static final List<String> ROUTES = List.of("line", "lang_package", "update_app", "ip_info");

    private final File dir;
    private HttpServer server;
    private ExecutorService pool;
    private HttpsServer tls;
    private ServerSocket proxy;

    public StubServer(File dataDir) {
        dir = dataDir;
    }

    /** Starts on free loopback ports and returns the proxy's. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        tls.createContext("/", this::handle);
        tls.setExecutor(pool);
        tls.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::accept);
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** The HTTPS side's context (its key), or a client's that trusts its certificate alone. */
    public static SSLContext context(boolean server) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys(), PASS);
                context.init(kmf.getKeyManagers(), null, null);
            } else {
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("server", keys().getCertificate("server"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                context.init(null, tmf.getTrustManagers(), null);
            }
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** A key and a certificate for CONFIG_HOST, made once a run. */
    private static synchronized KeyStore keys() throws IOException, GeneralSecurityException, InterruptedException {
        if (keys == null) {
            File file = File.createTempFile("stub-server", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "EC", "-dname", "CN=" + CONFIG_HOST, "-ext", "SAN=dns:" + CONFIG_HOST,
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASS))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASS);
            }
            keys = store;
        }
        return keys;
    }

    /** Answers each caller of the proxy port, as an HTTPS proxy does, until stop. */
    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket caller = proxy.accept();
                pool.execute(() -> tunnel(caller));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the caller's CONNECT request to its empty line, answers 200 and joins it to the HTTPS side. */
    private void tunnel(Socket caller) {
        try (caller; Socket target = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
            InputStream in = caller.getInputStream();
            for (int last4 = 0; last4 != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) return;
                last4 = (last4 << 8) | b;
            }
            caller.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            pool.execute(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            target.getInputStream().transferTo(caller.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** This server's address for a path, e.g. url("/api/line"). */
    public String url(String path) {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] out;
        try {
            if (path.equals("/files/line.zip") && query != null && query.startsWith("lang=")) {
                out = zip(Map.of("xianlu.txt", lines(query.substring(5))));
            } else if (path.equals("/files/lang.zip")) {
                out = langZip();
            } else if (path.equals("/files/update.apk")) {
                out = Files.readAllBytes(new File(dir, name(update().getString("apk"))).toPath());
            } else {
                out = api(path, new String(body, StandardCharsets.UTF_8), ex.getRemoteAddress().getAddress());
            }
        } catch (Exception e) {
            out = null;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type",
                path.startsWith("/files/") ? "application/octet-stream" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** An encrypted API answer, or null for a path that is no route. */
    protected byte[] api(String path, String body, InetAddress caller) throws Exception {
        String key = path.startsWith("/api/") ? path.substring(5) : "";
        if (!path.equals(CONFIG_PATH) && !ROUTES.contains(key)) return null;
        JSONObject answer;
        try {
            JSONObject req = new JSONObject(Utils.decryptParams(body));
            JSONObject data = new JSONObject();
            if (path.equals(CONFIG_PATH)) {
                JSONObject urls = new JSONObject();
                for (String r : ROUTES) urls.put(r, new JSONObject().put("url", url("/api/" + r)).put("timeout", "8"));
                data.put("data", urls.toString());
            } else if (key.equals("line")) {
                String lang = req.getString("LANG");
                data.put("line_zip_info", new JSONObject()
                        .put("line_zip_md5", md5(zip(Map.of("xianlu.txt", lines(lang)))))
                        .put("line_zip_url", url("/files/line.zip?lang=" + lang)));
            } else if (key.equals("lang_package")) {
                data.put("lang_package_info", new JSONObject()
                        .put("lang_package_log_md5", md5(langZip()))
                        .put("lang_package_log_url", url("/files/lang.zip")));
            } else if (key.equals("ip_info")) {
                data.put("ip_info", ipInfo(caller));
            } else {
                JSONObject u = update();
                int sent = Integer.parseInt(req.getString("app_update_versions"));
                data.put("update_info", sent >= u.getInt("versionCode") ? "0" : u.getBoolean("forced") ? "1" : "2");
                data.put("app_update_info", new JSONObject()
                        .put("app_update_url", url("/files/update.apk")).put("app_update_memo", u.getString("memo")));
            }
            answer = new JSONObject().put("code", "0").put("message", "ok").put("data", data);
        } catch (Exception e) {
            answer = new JSONObject().put("code", "1").put("message", e.toString());
        }
        return Utils.encryptParams(answer.toString()).getBytes(StandardCharsets.UTF_8);
    }

    /** The line list for a LANG, checked to be a JSON array. */
    private byte[] lines(String lang) throws Exception {
        byte[] b = read("lines/" + name(lang) + ".json");
        new JSONArray(new String(b, StandardCharsets.UTF_8));
        return b;
    }

    /** config.json and the texts of each language it lists that has a file, each checked to be JSON. */
    private byte[] langZip() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        byte[] config = read("lang/config.json");
        entries.put("config.json", config);
        JSONArray list = new JSONArray(new String(config, StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            String file = name(list.getJSONObject(i).getString("langKey")) + ".json";
            if (!new File(dir, "lang/" + file).isFile()) continue;
            byte[] texts = read("lang/" + file);
            new JSONObject(new String(texts, StandardCharsets.UTF_8));
            entries.put(file, texts);
        }
        return zip(entries);
    }

    private JSONObject update() throws Exception {
        return new JSONObject(new String(read("update.json"), StandardCharsets.UTF_8));
    }

    /** The caller's address followed by the fields of the first ip.json entry whose CIDR holds it. */
    private JSONArray ipInfo(InetAddress caller) throws Exception {
        JSONArray table = new JSONArray(new String(read("ip.json"), StandardCharsets.UTF_8));
        byte[] ip = caller.getAddress();
        for (int i = 0; i < table.length(); i++) {
            String[] cidr = table.getJSONObject(i).getString("cidr").split("/");
            byte[] net = InetAddress.getByName(cidr[0]).getAddress();
            int bits = Integer.parseInt(cidr[1]);
            boolean in = net.length == ip.length;
            for (int b = 0; in && b < bits; b++) in = ((net[b / 8] ^ ip[b / 8]) & (0x80 >> (b % 8))) == 0;
            if (!in) continue;
            JSONArray fields = table.getJSONObject(i).getJSONArray("fields");
            JSONArray info = new JSONArray().put(caller.getHostAddress());
            for (int f = 0; f < fields.length(); f++) info.put(fields.getString(f));
            return info;
        }
        throw new IllegalStateException("no ip.json entry for " + caller.getHostAddress());
    }

    private byte[] read(String file) throws IOException {
        return Files.readAllBytes(new File(dir, file).toPath());
    }

    /** A plain file name (no folders), else IllegalArgumentException. */
    private static String name(String s) {
        if (!s.matches("[A-Za-z0-9_.-]+") || s.startsWith(".")) throw new IllegalArgumentException("bad name " + s);
        return s;
    }

    /** A zip of the entries with a fixed time, so the same files give the same bytes (and md5). */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTimeLocal(LocalDateTime.of(2000, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
    }
}
