package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server and cloud store (licence validation, cloud login,
 * workspace sync, update check), which can't be had here. It listens on this machine only and
 * refuses every request with 403, so no licence validates, no cloud login succeeds and no update
 * is offered. The program reaches it through its licenseServer setting (app.license.AppSettings,
 * default http://localhost:8731/). Run it with: java -cp <classes> standin.LicenseServer [port]
 */
public class LicenseServer
{
  public static final int DEFAULT_PORT = 8731;

  private final HttpServer server;

  private LicenseServer(HttpServer server) { this.server = server; }

  /** Starts refusing on the port (0 picks a free one). */
  public static LicenseServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange ->
    {
      exchange.getRequestBody().readAllBytes();
      byte[] body = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(403, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    return new LicenseServer(server);
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The URL to put in the licenseServer setting. */
  public String getUrl() { return "http://localhost:" + getPort() + "/"; }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws IOException
  {
    LicenseServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    System.out.println("Licence server stand-in refusing on " + s.getUrl());
  }
}
