/*
 * Waits on a free local port for a single HTTP request and takes the value after "code=" or
 * "CODE=" in its GET line. It answers with a success or failure HTML page depending on whether
 * that value is blank, then closes both sockets and wakes every thread waiting on the shared lock.
 * A caller builds it, sends the browser to getPort, runs it on a thread, waits on the lock and
 * then reads getCode. stop closes the server socket, so a pending accept ends quietly.
 */
package app.ralnobex;

import com.melsanex.common.CollectionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class HttpListener implements Runnable {
   
   public HttpListener(Object lock) throws IOException {
      // Port 0 lets the operating system pick any free port, which is why getPort must be read
      // before the browser is pointed here.
      this.serverSocket = new ServerSocket(0);
      this.lock = lock;
   }
   
   public int getPort() {
      return serverSocket.getLocalPort();
   }
   
   public String getCode() {
      return code;
   }
   
   public void stop() {
      // The flag is set before closing so that the exception this causes in accept is not printed
      // by run's catch.
      stopped = true;
      try {
         serverSocket.close();
      }
      catch (IOException e) {}
   }
   
   @Override
   public void run() {
      Socket clientSocket = null;
      try {
         // Only one connection is ever accepted; after it the server socket is closed.
         clientSocket = serverSocket.accept();
         PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
         BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
         String inputLine;
         code = null;
         while (true) {
            inputLine = in.readLine();
            if (inputLine != null && inputLine.startsWith("GET")) {
               int pos = inputLine.indexOf("code=");
               if (pos < 0) pos = inputLine.indexOf("CODE=");
               if (pos < 0) {
                  CollectionUtil.logger.warning("HttpListener::run() unexpected GET line <" + inputLine + ">");
                  continue;
               }
               // Skips the five characters of "code=". For "GET /?code=abc HTTP/1.1", pos is 6 and
               // becomes 11, " HTTP/" is at 14, so code is "abc". A line without " HTTP/" makes
               // substring throw, and run ends through catch and finally.
               if (pos >= 0) pos += 5;
               code = inputLine.substring(pos, inputLine.indexOf(" HTTP/"));
            }
            // answer once the request headers end or the stream closes
            if (inputLine == null || inputLine.trim().equals("") || inputLine.startsWith("Connection")) {
               out.print("HTTP/1.0 200 OK\r\n");
               out.print("Content-type: text/html\r\n");
               out.print("\r\n");
               String html;
               if (CollectionUtil.isBlank(code)) {
                  html = "<html><body><h2>RalnoBex Login Failed</h2><p>Unable to obtain session code.  Please try to login again.</p><p>Please close this browser window.</body></html>"; //##NLS##
               }
               else {
                  html = "<html><body><h2>RalnoBex Login Successful</h2><p>You have successfully logged into RalnoBex&#0153; from MelsaNex&#0153;.</p><p>Please close this browser window.</body></html>"; //##NLS##
               }
               out.println(html);
               out.flush();
               clientSocket.close();
               serverSocket.close();
               break;
            }
         }
      }
      catch (Exception ex) {
         if (!stopped) ex.printStackTrace();
      }
      finally {
         if (clientSocket != null) {
            try {
               clientSocket.close();
            }
            catch (Exception ex) {}
         }
         if (!stopped) {
            try {
               serverSocket.close();
            }
            catch (Exception ex) {}
         }
         // Runs on every exit path, so a waiter is woken whether or not a code was read.
         synchronized(lock) {
            lock.notifyAll();
         }
      }
   }

   private boolean stopped = false;
   private ServerSocket serverSocket;
   private Object lock;
   private String code;
}
