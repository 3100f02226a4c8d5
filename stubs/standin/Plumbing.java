package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

/**
 * A helper of the stand-ins, no stand-in itself: the plumbing they share. Daemon threads (a stand-in never
 * keeps the process up), the accept loop of a socket stand-in, and for the HTTP ones (com.sun.net.httpserver)
 * the server on this machine's loopback address, a request's body and its query or form, a reply, and a
 * refusal with its status.
 */
public final class Plumbing
{
  private Plumbing() { }

  /** A refusal of a request: the HTTP status and the message it is answered with. */
  static class Refused extends RuntimeException
  {
    final int status;

    Refused(int status, String message)
    {
      super(message);
      this.status = status;
    }
  }

  /** What serves a connection a socket stand-in accepted: the work of the connection's own thread. */
  interface Connection
  {
    Runnable open(Socket socket) throws IOException;
  }

  /** A daemon thread of the name, not started yet. */
  static Thread daemon(String name, Runnable r)
  {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  /** Daemon threads of the name, for an executor. */
  static ThreadFactory daemons(String name)
  {
    return r -> daemon(name, r);
  }

  /** Accepts connections until the socket is closed, each served on a daemon thread of the name. */
  static void accept(ServerSocket server, String name, Connection connection)
  {
    while (!server.isClosed()) {
      try {
        daemon(name, connection.open(server.accept())).start();
      }
      catch (IOException e) {
        if (!server.isClosed()) e.printStackTrace();
      }
    }
  }

  /** An HTTP server on the loopback address at the port (0 picks a free one), not started yet. */
  static HttpServer http(int port) throws IOException
  {
    return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
  }

  /** The request's body as text. */
  static String body(HttpExchange ex) throws IOException
  {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The decoded name=value pairs of a query or a form (none for null). */
  static Map<String, String> query(String raw)
  {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  /** Answers with the status and the text, of the content type. */
  static void send(HttpExchange ex, int status, String text, String type) throws IOException
  {
    send(ex, status, text.getBytes(StandardCharsets.UTF_8), type);
  }

  /** Answers with the status and the body, of the content type (an empty body goes as none). */
  static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  /** A number as plain text without trailing zeros (1.5, 190, 0.0001). */
  static String num(double d)
  {
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }
}
