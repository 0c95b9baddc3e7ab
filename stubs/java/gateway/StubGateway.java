/*
 * Stand-in for the gateway server, which can't be had here: the device protocol of
 * ../shared/PROJECT.md, plus the two routes that queue SMS and list them with their last reported
 * status. The queue lives in memory. It listens on loopback; run alone with the port, the device
 * token and the device id that it accepts as arguments.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubGateway {
  private final HttpServer server;
  private final String token;
  private final String deviceId;
  /** Each message by id: id, to, content and its last reported status. */
  private final Map<String, JSONObject> messages = new LinkedHashMap<>();
  private int nextId = 1;

  public StubGateway(int port, String token, String deviceId) throws IOException {
    this.token = token;
    this.deviceId = deviceId;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    StubGateway gateway = new StubGateway(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("Gateway stub on http://localhost:" + gateway.port());
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Queues an SMS for the device; returns its id. */
  public synchronized String queue(String to, String content) throws JSONException {
    String id = "m" + nextId++;
    messages.put(id, new JSONObject().put("id", id).put("to", to).put("content", content)
        .put("status", "queued"));
    return id;
  }

  /** Every message with its last reported status. */
  public synchronized JSONArray messages() throws JSONException {
    JSONArray all = new JSONArray();
    for (JSONObject message : messages.values()) all.put(new JSONObject(message.toString()));
    return all;
  }

  private synchronized JSONArray pending() throws JSONException {
    JSONArray pending = new JSONArray();
    for (JSONObject message : messages.values()) {
      String status = message.getString("status");
      if (!status.equals("delivered") && !status.equals("failed")) {
        pending.put(new JSONObject().put("id", message.getString("id"))
            .put("to", message.getString("to")).put("content", message.getString("content")));
      }
    }
    return pending;
  }

  private synchronized void report(JSONArray reports) throws JSONException {
    for (int i = 0; i < reports.length(); i++) {
      JSONObject report = reports.getJSONObject(i);
      JSONObject message = messages.get(report.getString("id"));
      if (message != null) message.put("status", report.getString("status"));
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject answer;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      boolean device = route.contains("/api/device/");
      if (device && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        answer = refusal("INVALID_DEVICE_TOKEN");
      } else if (device && !deviceId.equals(exchange.getRequestHeaders().getFirst("X-Device-Id"))) {
        status = 404;
        answer = refusal("DEVICE_NOT_FOUND");
      } else if (route.equals("GET /api/device/messages")) {
        answer = new JSONObject().put("success", true).put("messages", pending());
      } else if (route.equals("POST /api/device/reports")) {
        report(new JSONObject(body).getJSONArray("reports"));
        answer = new JSONObject().put("success", true);
      } else if (route.equals("POST /api/messages")) {
        JSONObject message = new JSONObject(body);
        answer = new JSONObject().put("success", true)
            .put("id", queue(message.getString("to"), message.getString("content")));
      } else if (route.equals("GET /api/messages")) {
        answer = new JSONObject().put("success", true).put("messages", messages());
      } else {
        status = 404;
        answer = refusal("NOT_FOUND");
      }
    } catch (JSONException e) {
      status = 400;
      answer = new JSONObject();
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static JSONObject refusal(String code) throws JSONException {
    return new JSONObject().put("success", false).put("code", code);
  }
}
