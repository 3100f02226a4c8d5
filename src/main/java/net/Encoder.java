package net;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes the values put into a request's URL, and sends the requests of the services that speak
 * in plain text: a GET with a session cookie, and forms of name/value pairs.
 */
public class Encoder
{
  /** The value URL-encoded in UTF-8; null gives "". */
  public static String encode(String value)
  {
    return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /** A URL-encoded value decoded as UTF-8; null gives "". */
  public static String decode(String value)
  {
    return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  /** The body of a GET, sent with the cookie when there is one. An answer that is not 2xx throws, with its status as the code. */
  public static String get(String url, Map headers, String cookie, int timeout) throws MWException
  {
    return text(url, HttpClient2.getWithTimeout(url, withCookie(headers, cookie), null, timeout));
  }

  /**
   * The body of a POST of the parameters as a form: URL-encoded, or as multipart/form-data when
   * multipart is set. An answer that is not 2xx throws, with its status as the code.
   */
  public static String post(String url, Map headers, Map params, String cookie, int timeout, boolean multipart) throws MWException
  {
    StringBuilder body = new StringBuilder();
    String boundary = "----MWForm" + Long.toHexString(System.nanoTime());
    if (params != null) for (Object k : params.keySet())
    {
      String v = params.get(k) == null ? "" : String.valueOf(params.get(k));
      if (multipart) body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n").append(v).append("\r\n");
      else body.append(body.length() == 0 ? "" : "&").append(encode(String.valueOf(k))).append('=').append(encode(v));
    }
    if (multipart) body.append("--").append(boundary).append("--\r\n");
    Map h = withCookie(headers, cookie);
    h.remove("Content-Type");
    String type = multipart ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded";
    return text(url, HttpClient2.post(url, h, body.toString().getBytes(StandardCharsets.UTF_8), type, timeout));
  }

  /** The body of a form POST of the parameters, as post sends it; null when it fails. */
  public static String fetch(String url, Map<String, String> params, int timeout, boolean multipart)
  {
    try
    {
      return post(url, null, params, null, timeout, multipart);
    }
    catch (MWException e)
    {
      CollectionUtil.logger.warning("Encoder::fetch() " + url + ": " + e.getMessage());
      return null;
    }
  }

  public static String fetch(String url, Map<String, String> params, int timeout)
  {
    return fetch(url, params, timeout, false);
  }

  private static Map withCookie(Map headers, String cookie)
  {
    Map h = headers == null ? new HashMap() : new HashMap(headers);
    if (cookie != null && !cookie.isEmpty()) h.put("Cookie", cookie);
    return h;
  }

  private static String text(String url, HttpResponse2 resp) throws MWException
  {
    return HttpClient2.checked(url, resp).getBodyText();
  }
}
