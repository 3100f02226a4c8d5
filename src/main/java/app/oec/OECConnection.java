package app.oec;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.ErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The line connection to an OEC server: a plain socket carrying one command a line out and one
 * reply row a line in. A row's fields are split at spaces and commas; a field holding either, or
 * empty, is written in double quotes, a quote inside it doubled. connect logs in (LOGIN user
 * password, answered LOGIN_OK or LOGIN_FAILED reason), then a reader thread of its own hands every
 * row to the consumer as the list of its fields, the row's type first. A connection the server
 * drops is handed on as its DISCONNECTED row; one closed here is not.
 */
public class OECConnection {
  private static final int connectTimeout = 10 * 1000;
  private static final int loginTimeout = 30 * 1000;

  private final CommandConsumer consumer;
  private Socket socket;
  private Writer out;
  private volatile boolean closed = true;

  public OECConnection(CommandConsumer consumer) {
    this.consumer = consumer;
  }

  public void open() {
    closed = false;
  }

  /**
   * Opens the socket to the server and logs in. A server that can't be reached gives
   * E_CONNECT_DATA_SERVER, a refused login (or none within 30 s) E_CONNECTION_FAILED with the
   * server's reason.
   */
  public synchronized void connect(String user, String password, String host, int port) throws MWException {
    closeSocket();
    Socket s = new Socket();
    BufferedReader in;
    try {
      s.connect(new InetSocketAddress(host, port), connectTimeout);
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      try { s.close(); } catch (IOException e1) {}
      throw new MWException(ErrorCodes.E_CONNECT_DATA_SERVER, host + ":" + port);
    }
    socket = s;
    try {
      send("LOGIN " + CollectionUtil.quote(user) + " " + CollectionUtil.quote(password));
      s.setSoTimeout(loginTimeout);
      List<String> row = Collections.emptyList();
      while (row.isEmpty() || !CollectionUtil.equalsAny(row.get(0), new String[] { "LOGIN_OK", "LOGIN_FAILED" })) {
        String line = in.readLine();
        if (line == null) throw new IOException("connection closed by the server");
        row = split(line);
      }
      if (row.get(0).equals("LOGIN_FAILED")) throw new MWException(ErrorCodes.E_CONNECTION_FAILED, row.size() > 1 ? row.get(1) : "");
      s.setSoTimeout(0);
    } catch (IOException e) {
      closeSocket();
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, e.getMessage());
    } catch (MWException e) {
      closeSocket();
      throw e;
    }
    Thread reader = new Thread(() -> read(s, in), "OEC reader");
    reader.setDaemon(true);
    reader.start();
  }

  /**
   * Writes one command line. A line that can't be written is logged: the reader sees the
   * connection drop.
   */
  public synchronized void send(String command) {
    if (socket == null) {
      CollectionUtil.log.warning("OECConnection::send() not connected: " + command);
      return;
    }
    try {
      out.write(command + "\r\n");
      out.flush();
    } catch (IOException e) {
      CollectionUtil.log.warning("OECConnection::send() " + e.getMessage() + ": " + command);
    }
  }

  public synchronized void close() {
    closed = true;
    closeSocket();
  }

  private void closeSocket() {
    if (socket == null) return;
    try { socket.close(); } catch (IOException e) {}
    socket = null;
  }

  private void read(Socket s, BufferedReader in) {
    try {
      for (String line; (line = in.readLine()) != null; ) {
        List<String> row = split(line);
        if (!row.isEmpty()) consumer.dispatchMessage(row);
      }
    } catch (IOException e) {
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    synchronized (this) {
      if (closed || socket != s) return;
      closeSocket();
    }
    List<String> row = new ArrayList<String>();
    row.add("DISCONNECTED");
    consumer.dispatchMessage(row);
  }

  /**
   * The fields of a row: split at spaces, tabs and commas outside double quotes; in quotes, a
   * doubled quote is one quote.
   */
  static List<String> split(String line) {
    List<String> fields = new ArrayList<String>();
    int i = 0, n = line.length();
    while (i < n) {
      char c = line.charAt(i);
      if (c == ' ' || c == '\t' || c == ',') { i++; continue; }
      StringBuilder field = new StringBuilder();
      if (c == '"') {
        for (i++; i < n; i++) {
          c = line.charAt(i);
          if (c != '"') field.append(c);
          else if (i + 1 < n && line.charAt(i + 1) == '"') field.append(line.charAt(++i));
          else { i++; break; }
        }
      } else {
        for (; i < n && " \t,".indexOf(line.charAt(i)) < 0; i++) field.append(line.charAt(i));
      }
      fields.add(field.toString());
    }
    return fields;
  }
}
