package ddf.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the old Barchart ddf client's connection (ddf.net.Connection), which no registry serves: a
 * TCP connection to the feed server at host:port, one line a message each way (the line format is this
 * stand-in's own; standin.BarChartServer speaks it). login() sends "LOGIN user password" and reads "OK"
 * (event 1, told to the listeners) or "LOCKOUT reason" (4); no server is 3. startDataStream() sends
 * "GO " and the listeners' watch lists, which the server streams from then on (each start replaces the
 * last); stopDataStream() sends "STOP". Every later line from the server goes to the listeners'
 * newDDFMessage on the connection's reader thread; a connection the server drops is event 2.
 */
public class Connection
{
  private final String host, user, password;
  private final int port;
  private final CopyOnWriteArrayList<IConnectionListener> listeners = new CopyOnWriteArrayList<>();
  private Socket socket;
  private PrintWriter out;
  private volatile boolean closed;

  public Connection(String host, int port, String user, String password)
  {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
  }

  public void addListener(IConnectionListener l) { listeners.addIfAbsent(l); }

  public void removeListener(IConnectionListener l) { listeners.remove(l); }

  /** Connects and logs in: 1 when the login passed, 4 when the server refused it, 3 when it could not be reached. */
  public synchronized int login()
  {
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), 10000);
      socket.setSoTimeout(10000);
      out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      out.println("LOGIN " + user + " " + password);
      String reply = in.readLine();
      if (reply == null || !reply.equals("OK")) {
        close();
        return reply == null ? 3 : 4;
      }
      socket.setSoTimeout(0);
      Thread reader = new Thread(() -> read(in), "ddf connection " + host + ":" + port);
      reader.setDaemon(true);
      reader.start();
      fire(1);
      return 1;
    }
    catch (IOException e) {
      close();
      return 3;
    }
  }

  public synchronized void startDataStream()
  {
    StringBuilder symbols = new StringBuilder();
    for (IConnectionListener l : listeners) {
      String list = l.getWatchList();
      if (list == null || list.isEmpty()) continue;
      if (symbols.length() > 0) symbols.append(',');
      symbols.append(list);
    }
    send("GO " + symbols);
  }

  public synchronized void stopDataStream() { send("STOP"); }

  /** Closes the connection; the listeners are not told. */
  public synchronized void close()
  {
    closed = true;
    try {
      if (socket != null) socket.close();
    }
    catch (IOException e) { }
  }

  private void send(String line)
  {
    if (out != null && !closed) out.println(line);
  }

  private void read(BufferedReader in)
  {
    try {
      for (String line; (line = in.readLine()) != null; )
        for (IConnectionListener l : listeners) {
          try { l.newDDFMessage(line); }
          catch (RuntimeException e) { e.printStackTrace(); }
        }
    }
    catch (IOException e) { }
    if (!closed) fire(2);
  }

  private void fire(int event)
  {
    for (IConnectionListener l : listeners) l.newConnectionEvent(event);
  }
}
