/*
 * Stand-in for the SDK's ad server, for local testing only (not the real server).
 * JDK 17 only, single file:  java stubs/ad-server/AdServer.java [port] [appsDir]
 * Listens on 127.0.0.1 (default port 8765), any path. Requests are the SDK's
 * {"actionId":N,"biz":{...},"noncestr":"...","sign":"..."} with
 * sign = md5hex(raw biz text + "YOUR_SIGN_SALT").
 *   20000 -> {"actionId":20001,"code":200,"msg":"ok","biz":<apps/<appid>.json>}
 *   20002 -> prints unitLogs/posLogs, answers {"actionId":20003,"code":200,"msg":"ok"}
 * Errors are answered with HTTP 200 and a non-200 "code" in the body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdServer {
  static final String SALT = "YOUR_SIGN_SALT";
  static Path appsDir;

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    appsDir = args.length > 1 ? Path.of(args[1]) : defaultAppsDir();
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", AdServer::handle);
    server.start();
    System.out.println("listening on http://127.0.0.1:" + port + "/ (apps: " + appsDir + ")");
  }

  /** apps/ next to this source file (path taken from the launcher command line), else ./apps. */
  static Path defaultAppsDir() {
    for (String arg : System.getProperty("sun.java.command", "").split(" ")) {
      if (arg.endsWith("AdServer.java")) {
        Path dir = Path.of(arg).toAbsolutePath().getParent().resolve("apps");
        if (Files.isDirectory(dir)) return dir;
      }
    }
    Path dir = Path.of("stubs", "ad-server", "apps");
    return Files.isDirectory(dir) ? dir : Path.of("apps");
  }

  static void handle(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String answer;
    try {
      answer = answer(body);
    } catch (RuntimeException e) {
      System.out.println("request ? appid=- -> 400 (bad request: " + e.getMessage() + ")");
      answer = "{\"actionId\":0,\"code\":400,\"msg\":\"bad request\"}";
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(200, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  /** Builds the answer body and logs one line; throws on a body that is not a request. */
  static String answer(String body) {
    Map<String, int[]> req = new Json(body).object();
    int actionId = Integer.parseInt(raw(body, req.get("actionId")).trim());
    if (actionId != 20000 && actionId != 20002) {
      return log(actionId, "-", actionId + 1, 400, "unknown actionId");
    }
    int replyId = actionId + 1;
    String bizText = raw(body, req.get("biz"));
    String signRaw = raw(body, req.get("sign"));
    String sign = signRaw != null && signRaw.startsWith("\"") ? new Json(signRaw).string() : null;
    if (bizText == null || !bizText.startsWith("{") || !md5(bizText + SALT).equals(sign)) {
      return log(actionId, "-", replyId, 401, "bad sign");
    }
    Map<String, int[]> biz = new Json(bizText).object();
    String appidRaw = raw(bizText, biz.get("appid"));
    String appid = appidRaw != null && appidRaw.startsWith("\"") ? new Json(appidRaw).string() : "";

    if (actionId == 20002) {
      System.out.println("  unitLogs: " + oneLine(raw(bizText, biz.get("unitLogs"))));
      System.out.println("  posLogs:  " + oneLine(raw(bizText, biz.get("posLogs"))));
      return log(actionId, appid, replyId, 200, "ok");
    }
    Path file = appsDir.resolve(appid + ".json");
    if (!appid.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(file)) {
      return log(actionId, appid, replyId, 404, "unknown appid");
    }
    String config;
    try {
      config = Files.readString(file).trim();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    log(actionId, appid, replyId, 200, "ok");
    return "{\"actionId\":20001,\"code\":200,\"msg\":\"ok\",\"biz\":" + config + "}";
  }

  static String log(int actionId, String appid, int replyId, int code, String msg) {
    System.out.println("request " + actionId + " appid=" + appid + " -> " + code + " (" + msg + ")");
    return "{\"actionId\":" + replyId + ",\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
  }

  static String raw(String text, int[] span) {
    return span == null ? null : text.substring(span[0], span[1]);
  }

  static String oneLine(String s) {
    return s == null ? "(none)" : s.replaceAll("\\s*\\R\\s*", " ").replace("\\/", "/");
  }

  static String md5(String s) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Minimal JSON reader: checks syntax and gives the raw text span of each member of an object. */
  static final class Json {
    final String s;
    int i;

    Json(String s) { this.s = s; }

    /** The whole text must be one object; returns member name -> {start, end} of its value. */
    Map<String, int[]> object() {
      Map<String, int[]> members = new LinkedHashMap<>();
      ws();
      expect('{');
      ws();
      if (peek() == '}') { i++; } else {
        while (true) {
          ws();
          String name = string();
          ws();
          expect(':');
          ws();
          int start = i;
          value();
          members.put(name, new int[] {start, i});
          ws();
          if (peek() == ',') { i++; continue; }
          expect('}');
          break;
        }
      }
      ws();
      if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
      return members;
    }

    void value() {
      char c = peek();
      if (c == '"') { string(); return; }
      if (c == '{' || c == '[') {
        char close = c == '{' ? '}' : ']';
        i++;
        ws();
        if (peek() == close) { i++; return; }
        while (true) {
          ws();
          if (c == '{') { string(); ws(); expect(':'); ws(); }
          value();
          ws();
          if (peek() == ',') { i++; continue; }
          expect(close);
          return;
        }
      }
      int start = i;
      while (i < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(i)) >= 0) i++;
      String lit = s.substring(start, i);
      if (!lit.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
        throw new IllegalArgumentException("bad value at " + start);
      }
    }

    /** Reads a string at i and returns its decoded content. */
    String string() {
      expect('"');
      StringBuilder sb = new StringBuilder();
      while (true) {
        char c = s.charAt(i++);
        if (c == '"') return sb.toString();
        if (c != '\\') { sb.append(c); continue; }
        char e = s.charAt(i++);
        switch (e) {
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
          default: sb.append(e); // \" \\ \/
        }
      }
    }

    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    char peek() {
      if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
      return s.charAt(i);
    }

    void expect(char c) {
      if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
      i++;
    }
  }
}
