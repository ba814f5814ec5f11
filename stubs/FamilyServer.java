// Stand-in for the family server (not part of this project, and not to be had here): it keeps what the app's
// family tracker sends for each token and shows it again. Start: java stubs/FamilyServer.java 8080
// POST /spor?k=<token>, lines "time,latitude,longitude,accuracy" and "pos,..." for the latest position: kept.
// GET /spor?k=<token>: all lines kept for that token. A token that does not match the app's pattern: 403.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FamilyServer {
  public static void main(String[] args) throws IOException {
    Map<String, StringBuffer> kept = new ConcurrentHashMap<>();
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/spor", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String token = query == null ? "" : query.replaceFirst("^k=", "");
      if (!token.matches("jpd_[A-Za-z0-9_-]{8,100}")) answer(exchange, 403, "");
      else if ("POST".equals(exchange.getRequestMethod())) {
        kept.computeIfAbsent(token, t -> new StringBuffer()).append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        answer(exchange, 200, "");
      } else answer(exchange, 200, kept.getOrDefault(token, new StringBuffer()).toString());
    });
    server.start();
    System.out.println("family server on port " + server.getAddress().getPort());
  }

  static void answer(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
