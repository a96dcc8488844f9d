/*
 * Stand-in for the shop's API server (BuildConfig.HTTP_API_DOMAIN), which cannot be had here. It
 * answers the packets that the app posts to ApiService's path from its own in-memory store and
 * the customers data file (customers.json), on 127.0.0.1. Run by itself:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=apistub.ApiServerStub [-Dexec.args=PORT]
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServerStub {
    private final HttpServer server;
    private final JsonArray customers;
    /** Every packet received, in order: what the app reported (SMS results and the rest). */
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final List<JsonObject> photos = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger(1000);
    private volatile int failStatus;

    private ApiServerStub(int port) throws IOException {
        try (Reader reader = new InputStreamReader(
                ApiServerStub.class.getResourceAsStream("/customers.json"), StandardCharsets.UTF_8)) {
            customers = JsonParser.parseReader(reader).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::handlePacket);
        server.createContext("/img/", this::handleImage);
        server.start();
    }

    /** Starts on 127.0.0.1 at the given port, or a free one for 0. */
    public static ApiServerStub start(int port) throws IOException {
        return new ApiServerStub(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The packets received with this CMD, in order. */
    public List<JsonObject> received(String cmd) {
        List<JsonObject> packets = new ArrayList<>();
        for (JsonObject packet : received) {
            if (cmd.equals(string(packet.getAsJsonObject("HDR"), "CMD"))) {
                packets.add(packet);
            }
        }
        return packets;
    }

    public List<JsonObject> photos() {
        return photos;
    }

    /**
     * From now on each packet is kept and answered with this HTTP status and no body, as a server
     * that fails does; 0 answers normally again.
     */
    public void failWith(int status) {
        failStatus = status;
    }

    private void handlePacket(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject packet = JsonParser.parseReader(reader).getAsJsonObject();
            received.add(packet);
            reply = failStatus != 0 ? null : answer(packet);
        } catch (RuntimeException e) {
            reply = error("잘못된 요청입니다: " + e.getMessage());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(failStatus, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/json; charset=utf-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(JsonObject packet) {
        JsonObject header = packet.getAsJsonObject("HDR");
        JsonElement body = packet.get("BDY");
        if (header == null || string(header, "CENTER_SEQ").isEmpty()) {
            return error("센터 정보가 없습니다.");
        }
        String cmd = string(header, "CMD");
        switch (cmd) {
            case "CALL_SVC":
                return findCustomer(string(body.getAsJsonObject(), "CUST_TEL"));
            case "SMS_SND_RSLT":
            case "HP_SMS_SND_RSLT":
                return ok(null);
            case "IMG_NEW":
                return newPhoto(body.getAsJsonObject());
            case "IMG_INQ":
                return findPhotos(body == null || body.isJsonNull() ? "" : string(body.getAsJsonObject(), "CAR_NUM"));
            case "MB_IMG_NEW":
                return newImage(body.getAsJsonObject());
            default:
                return error("알 수 없는 명령입니다: " + cmd);
        }
    }

    private JsonObject findCustomer(String tel) {
        String digits = tel.replaceAll("\\D", "");
        for (JsonElement element : customers) {
            JsonObject customer = element.getAsJsonObject();
            if (!digits.isEmpty() && (digits.equals(string(customer, "CUST_TEL1").replaceAll("\\D", ""))
                    || digits.equals(string(customer, "CUST_TEL2").replaceAll("\\D", "")))) {
                JsonObject encoded = new JsonObject();
                for (Map.Entry<String, JsonElement> field : customer.entrySet()) {
                    encoded.addProperty(field.getKey(), encode(field.getValue().getAsString()));
                }
                return ok(encoded);
            }
        }
        return error("등록되지 않은 번호입니다: " + tel);
    }

    private JsonObject newPhoto(JsonObject body) {
        if (string(body, "CAR_NUM").isEmpty()) {
            return error("차량번호가 없습니다.");
        }
        if (decode(string(body, "FIMG_DATA")) == null || decode(string(body, "SIMG_DATA")) == null) {
            return error("이미지 데이터가 올바르지 않습니다.");
        }
        JsonObject photo = new JsonObject();
        for (String key : new String[]{"FIMG_DATA", "SIMG_DATA", "EXT", "CAR_NUM", "MEMO", "MILEG", "LIFT_NO"}) {
            photo.addProperty(key, string(body, key));
        }
        String imgCode = String.valueOf(sequence.incrementAndGet());
        photo.addProperty("IMG_CODE", imgCode);
        photo.addProperty("REG_DTTM", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        photos.add(photo);
        JsonObject reply = new JsonObject();
        reply.addProperty("IMG_CODE", imgCode);
        return ok(reply);
    }

    private JsonObject findPhotos(String carNum) {
        JsonArray list = new JsonArray();
        for (JsonObject photo : photos) {
            if (carNum.isEmpty() || carNum.equals(string(photo, "CAR_NUM"))) {
                list.add(photo);
            }
        }
        return ok(list);
    }

    private JsonObject newImage(JsonObject body) {
        byte[] image = decode(string(body, "FIMG_DATA"));
        byte[] thumbnail = decode(string(body, "SIMG_DATA"));
        if (image == null || thumbnail == null) {
            return error("이미지 데이터가 올바르지 않습니다.");
        }
        String id = String.valueOf(sequence.incrementAndGet());
        images.put(id + ".jpg", image);
        images.put(id + "_s.jpg", thumbnail);
        JsonObject reply = new JsonObject();
        reply.addProperty("IMG_URL", url() + "img/" + id + ".jpg");
        reply.addProperty("SIMG_URL", url() + "img/" + id + "_s.jpg");
        return ok(reply);
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        byte[] image = images.get(name);
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/jpeg", image);
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] decode(String base64) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64);
            return data.length == 0 ? null : data;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(JsonElement body) {
        JsonObject reply = reply("OK", "");
        if (body != null) {
            reply.add("BDY", body);
        }
        return reply;
    }

    private static JsonObject error(String message) {
        return reply("FAIL", message);
    }

    private static JsonObject reply(String ret, String message) {
        JsonObject header = new JsonObject();
        header.addProperty("RET", ret);
        header.addProperty("MSG", encode(message));
        JsonObject reply = new JsonObject();
        reply.add("HDR", header);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        ApiServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in listening at " + stub.url() + "api (Ctrl-C stops it)");
    }
}
