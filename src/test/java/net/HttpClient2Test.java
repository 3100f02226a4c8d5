/*
 * Runs HttpClient2 and Encoder against a loopback HttpServer that echoes back what each request
 * carried, so the tests can check the method, query, cookie, content type and body that went out.
 * The server and its base URL are static and shared by both tests: started once before them and
 * stopped once after. The first test checks which form each call returns for a success, an error
 * status and a refused connection. The second checks form encoding, multipart bodies, the session
 * cookie and a download into a file.
 */
package net;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClient2Test
{
  static HttpServer server;
  static String base;

  /** /echo answers with the method, query, cookie, content type and body it got; /missing with a 404. */
  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back into base below, so runs never
    // clash over a fixed port.
    server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", ex -> {
      String body=new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // The raw query, Cookie and Content-Type are joined with spaces, so an absent one shows as
      // the text null, as in "POST null null application/json"; the body follows the newline.
      byte[] out=(ex.getRequestMethod()+" "+ex.getRequestURI().getRawQuery()+" "+ex.getRequestHeaders().getFirst("Cookie")+" "
          +ex.getRequestHeaders().getFirst("Content-Type")+"\n"+body).getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.createContext("/missing", ex -> {
      byte[] out="nope".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(404, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    base="http://127.0.0.1:"+server.getAddress().getPort();
  }

  @AfterAll
  static void stop()
  {
    server.stop(0);
  }

  @Test
  void anAnswerComesInTheFormTheCallerTakesIt() throws Exception
  {
    // The same post call is read as text here, as an HttpResponse2 on the 404 below, and as text
    // again on the 404, where it gives null.
    String text=HttpClient2.post(base+"/echo", null, "{\"a\":1}", "application/json", 5000);
    assertTrue(text.startsWith("POST null null application/json"), text);
    assertTrue(text.endsWith("{\"a\":1}"));
    HttpResponse2 resp=HttpClient2.post(base+"/missing", null, "x", "text/plain", 5000);
    assertEquals(404, resp.getCode());
    assertEquals("nope", resp.getBody());
    String none=HttpClient2.post(base+"/missing", null, "x", "text/plain", 5000);
    assertNull(none, "the text of an error answer is null");

    assertTrue(HttpClient2.request(base+"/echo?p=1", null, null, null, 5000).getContent().startsWith("GET p=1"), "no body: a GET");

    int closed;
    // Binding port 0 and closing the socket at once leaves a port with nothing listening, so each
    // exchange below fails at connect.
    try (java.net.ServerSocket s=new java.net.ServerSocket(0)) { closed=s.getLocalPort(); }
    // On a refused connection, post2 and getText give null while getWithTimeout throws
    // MWException.
    assertNull(HttpClient2.post2("http://127.0.0.1:"+closed+"/", null, "x", null, 2000), "a failed exchange gives null");
    assertNull(HttpClient2.getText("http://127.0.0.1:"+closed+"/", null, null, 2000));
    assertThrows(MWException.class, () -> HttpClient2.getWithTimeout("http://127.0.0.1:"+closed+"/", null, null, 2000));
  }

  @Test
  void formsGoUrlEncodedOrMultipartWithTheSessionCookie(@TempDir File dir) throws Exception
  {
    Map<String, String> params=new LinkedHashMap<>();
    params.put("userid", "a b");
    params.put("password", "é&=");
    // With false as the last argument the params go urlencoded: a space becomes +, and é, & and =
    // are percent-encoded, with é as its two UTF-8 bytes.
    String form=Encoder.post(base+"/echo", null, params, "jsessionid=42", 5000, false);
    assertEquals("POST null jsessionid=42 application/x-www-form-urlencoded\nuserid=a+b&password=%C3%A9%26%3D", form);
    assertEquals("é&=", Encoder.decode("%C3%A9%26%3D"));

    // With true the same params go as multipart parts, each value written raw in UTF-8 between
    // CRLFs.
    String multipart=Encoder.post(base+"/echo", null, params, null, 5000, true);
    assertTrue(multipart.contains("multipart/form-data; boundary="));
    assertTrue(multipart.contains("Content-Disposition: form-data; name=\"password\"\r\n\r\né&=\r\n"));

    assertTrue(Encoder.get(base+"/echo", null, "jsessionid=42", 5000).startsWith("GET null jsessionid=42"));
    // On a 404, Encoder.get throws with the status in getCode, while fetch below gives null.
    MWException ex=assertThrows(MWException.class, () -> Encoder.get(base+"/missing", null, null, 5000));
    assertEquals(404, ex.getCode());
    assertNull(Encoder.fetch(base+"/missing", params, 5000), "fetch gives null for an error answer");

    // The master directory does not exist in the fresh temp dir, so download has to create the
    // parent before it writes the file.
    File file=new File(dir, "master/1.zip");
    HttpClient2.download(file, base+"/echo", null, null, 5000);
    assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("GET"));
  }
}
