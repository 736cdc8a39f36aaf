/*
 * Stand-in for the servers that the app talks to and that are not here: the vendor's update
 * address, deviceReport and UploadPic, the APK address, and WeChat's unified order (an order is
 * placed, never paid). It is reached as the JVM's http proxy, so the addresses in the app stay as
 * written. Releases by eid and the merchants' keys are in vendor.json beside this file; files are
 * served from www/.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {

    public static final String DIR = "stubs/vendor";
    private static final Pattern XML_FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[)?([^<]*?)(?:]]>)?</\\1>");

    public final JSONObject data;
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<Map<String, String>> orders = new ArrayList<>();
    public final File uploads = Files.createTempDirectory("uploads").toFile();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

    public VendorServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "vendor.json").toPath()), StandardCharsets.UTF_8));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's HTTP at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        int code = 200;
        try {
            if (path.endsWith("/api/version/updateMsg")) {
                String eid = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("eid");
                JSONObject release = data.getJSONObject("releases").optJSONObject(eid);
                answer = release != null ? release.toString() : new JSONObject().put("retcode", 404).put("msg", "no release for eid " + eid).toString();
            } else if (path.endsWith("/api/version/deviceReport")) {
                JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
                reports.add(report);
                answer = new JSONObject().put("result", "report " + reports.size() + " kept: " + report.optString("interceptAddress")).toString();
            } else if (path.endsWith("/UploadPic")) {
                answer = storePhoto(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.endsWith("/pay/unifiedorder")) {
                answer = unifiedOrder(new String(body, StandardCharsets.UTF_8));
            } else {
                File file = new File(DIR + "/www", path);
                if (!file.isFile()) {
                    throw new IOException("no file " + path);
                }
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
                return;
            }
        } catch (JSONException | IOException e) {
            code = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    //stores the multipart part "photo" and answers its path
    private String storePhoto(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"photo\"; filename=\"([^\"/]+)\"").matcher(part);
            if (headerEnd > 0 && name.find() && name.start() < headerEnd) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                Files.write(new File(uploads, name.group(1)).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                return "/temp/" + name.group(1);
            }
        }
        throw new IOException("no part \"photo\"");
    }

    private String unifiedOrder(String xml) throws JSONException {
        Map<String, String> order = new TreeMap<>();
        Matcher m = XML_FIELD.matcher(xml);
        while (m.find()) {
            order.put(m.group(1), m.group(2));
        }
        String error = null;
        for (String field : new String[]{"appid", "mch_id", "nonce_str", "body", "out_trade_no", "total_fee", "notify_url", "trade_type", "sign"}) {
            if (order.get(field) == null || order.get(field).isEmpty()) {
                error = "missing " + field;
            }
        }
        String key = data.getJSONObject("merchants").optString(String.valueOf(order.get("mch_id")), null);
        if (error == null && key == null) {
            error = "unknown mch_id";
        } else if (error == null && !order.get("total_fee").matches("[1-9][0-9]*")) {
            error = "total_fee must be a whole number of fen";
        } else if (error == null && !order.get("sign").equals(sign(order, key))) {
            error = "sign error";
        }
        if (error != null) {
            return "<xml><return_code>FAIL</return_code><return_msg>" + error + "</return_msg></xml>";
        }
        // A repeated out_trade_no is kept as one more order here, where WeChat refuses an order
        // number already used.
        orders.add(order);
        // The reply holds only the codes and prepay_id, with no nonce_str or sign, which WeChat's
        // answer carries.
        return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><prepay_id>wx"
                + System.currentTimeMillis() + orders.size() + "</prepay_id></xml>";
    }

    //WeChat's MD5 sign: the fields but sign, sorted, as k=v&...&key=KEY, in upper case hex
    private static String sign(Map<String, String> sorted, String key) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> field : sorted.entrySet()) {
            if (!field.getKey().equals("sign") && !field.getValue().isEmpty()) {
                s.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((s + "key=" + key).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
