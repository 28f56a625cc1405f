/*
 * Stand-in for the launcher's server (HTTP API, file CDN and the game server's UDP query), plain
 * Java on the JDK alone. Run: java stubs/ru/alvonex/launcher/stub/LauncherServer.java PORT DATA_DIR
 * or start it in-process with LauncherServer.start(port, dataDir) (port 0 picks a free one).
 *   GET  /api/v1/bootstrap  DATA_DIR/bootstrap.json, ${BASE_URL} and ${PORT} replaced by its own
 *   GET  /hash.json         manifest of DATA_DIR/files: name, path, size, CRC32 (decimal), date
 *   GET  /<path>            a file under DATA_DIR, whole or from a "Range: bytes=N-" (206; 416 past its end)
 *   POST /api/v1/telemetry  each event printed and kept (telemetry())
 *   UDP  same port          SA-MP "i" info query answered from DATA_DIR/query.json
 */
package ru.alvonex.launcher.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Serves an HTTP API, its files and a UDP answer to the SA-MP "i" query, all on one loopback port
 * number: the UDP socket binds to whatever port the HttpServer actually took, so a port of 0 works
 * for both. Each request reads the data folder again, and the request and telemetry logs are
 * concurrent lists that callers read while the server runs.
 */
public final class LauncherServer {
  private final HttpServer http;
  private final DatagramSocket udp;
  private final Path dataDir;
  private final List<String> telemetry = new CopyOnWriteArrayList<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();

  private LauncherServer(int port, Path dataDir) throws IOException {
    this.dataDir = dataDir.toAbsolutePath().normalize();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
    udp = new DatagramSocket(http.getAddress().getPort(), loopback);
    http.createContext("/", this::handle);
    http.start();
    Thread udpThread = new Thread(this::serveUdp, "LauncherServer-udp");
    udpThread.setDaemon(true);
    udpThread.start();
  }

  public static LauncherServer start(int port, Path dataDir) throws IOException {
    return new LauncherServer(port, dataDir);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://localhost:" + port();
  }

  /** The data folder it serves; a run may change its files while it runs. */
  public Path dataDir() {
    return dataDir;
  }

  /** Telemetry bodies received so far, oldest first. */
  public List<String> telemetry() {
    return telemetry;
  }

  /** "METHOD path [Range]" of each HTTP request, oldest first. */
  public List<String> requests() {
    return requests;
  }

  public void stop() {
    http.stop(0);
    udp.close();
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String range = ex.getRequestHeaders().getFirst("Range");
    requests.add(ex.getRequestMethod() + " " + path + (range != null ? " " + range : ""));
    try {
      if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/v1/telemetry")) {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        telemetry.add(body);
        System.out.println("telemetry: " + body);
        send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
      } else if (!"GET".equals(ex.getRequestMethod())) {
        send(ex, 405, "text/plain", new byte[0]);
      } else if (path.equals("/api/v1/bootstrap")) {
        String json = Files.readString(dataDir.resolve("bootstrap.json"))
            .replace("${BASE_URL}", baseUrl())
            .replace("${PORT}", String.valueOf(port()));
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/hash.json")) {
        send(ex, 200, "application/json", manifest().getBytes(StandardCharsets.UTF_8));
      } else {
        sendFile(ex, path, range);
      }
    } catch (IOException | RuntimeException e) {
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private String manifest() throws IOException {
    Path files = dataDir.resolve("files");
    List<String> entries = new ArrayList<>();
    try (Stream<Path> walk = Files.walk(files)) {
      for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
        String dir = dataDir.relativize(f.getParent()).toString().replace('\\', '/');
        entries.add(String.format("{\"name\":\"%s\",\"path\":\"%s\",\"size\":%d,\"hash\":\"%d\",\"date\":%d}",
            f.getFileName(), dir, Files.size(f), crc32(f), Files.getLastModifiedTime(f).toMillis() / 1000));
      }
    }
    return "{\"files\":[" + String.join(",", entries) + "]}";
  }

  private static long crc32(Path f) throws IOException {
    CRC32 crc = new CRC32();
    crc.update(Files.readAllBytes(f));
    return crc.getValue();
  }

  private void sendFile(HttpExchange ex, String path, String range) throws IOException {
    Path f = dataDir.resolve(path.substring(1)).normalize();
    if (!f.startsWith(dataDir) || !Files.isRegularFile(f)) {
      send(ex, 404, "text/plain", new byte[0]);
      return;
    }
    byte[] data = Files.readAllBytes(f);
    Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
    if (m != null && m.matches()) {
      long from = Long.parseLong(m.group(1));
      if (from >= data.length) { // nothing left to send: 416, as an HTTP server answers
        ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
        send(ex, 416, "text/plain", new byte[0]);
        return;
      }
      ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
      send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(data, (int) from, data.length));
    } else {
      send(ex, 200, "application/octet-stream", data);
    }
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().add("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** Answers the "i" query: the 11-byte request echoed, password flag, players, max players, hostname. */
  private void serveUdp() {
    byte[] buf = new byte[512];
    while (!udp.isClosed()) {
      try {
        DatagramPacket req = new DatagramPacket(buf, buf.length);
        udp.receive(req);
        if (req.getLength() < 11 || !new String(buf, 0, 4, StandardCharsets.US_ASCII).equals("SAMP") || buf[10] != 'i') continue;
        String q = Files.readString(dataDir.resolve("query.json"));
        byte[] host = jsonString(q, "hostname").getBytes(StandardCharsets.UTF_8);
        int players = jsonInt(q, "players");
        int max = jsonInt(q, "maxPlayers");
        // Unlike a real SA-MP server, this reply ends at the hostname. A real server's "i" reply
        // goes on after it with the gamemode and the language, each behind a four-byte length.
        // Here the password byte is always 0.
        byte[] out = new byte[11 + 5 + 4 + host.length];
        System.arraycopy(buf, 0, out, 0, 11);
        out[11] = 0;
        out[12] = (byte) players;
        out[13] = (byte) (players >> 8);
        out[14] = (byte) max;
        out[15] = (byte) (max >> 8);
        out[16] = (byte) host.length;
        System.arraycopy(host, 0, out, 20, host.length);
        udp.send(new DatagramPacket(out, out.length, req.getSocketAddress()));
      } catch (SocketException closed) {
        return;
      } catch (IOException | RuntimeException e) {
        System.err.println("udp: " + e);
      }
    }
  }

  private static int jsonInt(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  private static String jsonString(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : "";
  }

  public static void main(String[] args) throws Exception {
    LauncherServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("LauncherServer on " + server.baseUrl() + " (UDP " + server.port() + "), data " + server.dataDir);
    Thread.currentThread().join();
  }
}
