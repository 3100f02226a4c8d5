package net;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.ErrorCodes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The program's HTTP client: one shared connection pool (system proxy settings honoured), GET and
 * POST with extra headers, and a timeout per request. Exchanges that fail to connect throw an MWException whose cause is the
 * I/O error; an
 * answer with an error status comes back as a response. The text forms give the body of a 2xx
 * answer and null for any other status; the forms that declare no exception give null when the
 * exchange itself fails.
 */
public class HttpClient2
{
  private static final int DEFAULT_TIMEOUT = 30000;
  private static CloseableHttpClient client;

  private static synchronized CloseableHttpClient client()
  {
    if (client == null) client = HttpClients.createSystem();
    return client;
  }

  /** The pool's client, for a caller that builds and sends its own requests. */
  public static HttpClient getClient()
  {
    return client();
  }

  public static HttpResponse2 get(String url, Map headers) throws MWException
  {
    return getWithTimeout(url, headers, null, DEFAULT_TIMEOUT);
  }

  /** The body of a GET that succeeded, with the parameters added to the URL; null otherwise. */
  public static String get(String url, Map headers, Map params) throws MWException
  {
    HttpResponse2 resp = getWithTimeout(url, headers, params, DEFAULT_TIMEOUT);
    return resp.isSuccessful() ? resp.getBodyText() : null;
  }

  /** The body of a GET that succeeded; null otherwise, a failed exchange included. */
  public static String getText(String url, Map headers, Map params)
  {
    return getText(url, headers, params, DEFAULT_TIMEOUT);
  }

  public static String getText(String url, Map headers, Map params, int timeout)
  {
    HttpResponse2 resp = get2(url, headers, params, timeout);
    return resp != null && resp.isSuccessful() ? resp.getBodyText() : null;
  }

  public static String getTextWithTimeout(String url, Map headers, Map params, int timeout)
  {
    return getText(url, headers, params, timeout);
  }

  /** The answer to a GET; null when the exchange fails. */
  public static HttpResponse2 get(String url, Map headers, Map params, int timeout)
  {
    return get2(url, headers, params, timeout);
  }

  public static HttpResponse2 getResponse(String url, Map headers, Map params, int timeout)
  {
    return get2(url, headers, params, timeout);
  }

  /** The answer to a GET; null when the exchange fails. */
  public static HttpResponse2 get2(String url, Map headers, Map params, int timeout)
  {
    try
    {
      return getWithTimeout(url, headers, params, timeout);
    }
    catch (MWException e)
    {
      return failed(url, e);
    }
  }

  public static HttpResponse2 getWithTimeout(String url, Map headers, Map params, int timeout) throws MWException
  {
    return execute(new HttpGet(withParams(url, params)), headers, timeout);
  }

  public static HttpResponse2 delete(String url, Map headers, Map params, int timeout) throws MWException
  {
    return execute(new HttpDelete(withParams(url, params)), headers, timeout);
  }

  public static HttpResponse2 post(String url, Map headers, byte[] data, String contentType, int timeout) throws MWException
  {
    return execute(withBody(new HttpPost(url), data, contentType), headers, timeout);
  }

  /**
   * POSTs a text body (UTF-8); the content type may also come with the headers. The form of the
   * answer follows what the caller takes it as: a String gets the body of a 2xx answer (null for
   * another status), an HttpResponse2 the whole answer. The type is read from the empty array the
   * compiler passes for the last parameter, which callers leave out. A failed exchange gives null.
   */
  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static <T> T post(String url, Map headers, String body, String contentType, int timeout, T... as)
  {
    HttpResponse2 resp = post2(url, headers, body, contentType, timeout);
    if (as.getClass().getComponentType() != String.class) return (T) resp;
    return (T) (resp != null && resp.isSuccessful() ? resp.getBodyText() : null);
  }

  /** The answer to a POST of a text body; null when the exchange fails. */
  public static HttpResponse2 post2(String url, Map headers, String body, String contentType, int timeout)
  {
    try
    {
      return post(url, headers, bytes(body), contentType, timeout);
    }
    catch (MWException e)
    {
      return failed(url, e);
    }
  }

  public static HttpResponse2 put(String url, Map headers, String body, String contentType, int timeout) throws MWException
  {
    return execute(withBody(new HttpPut(url), bytes(body), contentType), headers, timeout);
  }

  /** A POST of the body, or a GET when there is none; null when the exchange fails. */
  public static HttpResponse2 request(String url, Map headers, String body, String contentType, int timeout)
  {
    return body == null ? get2(url, headers, null, timeout) : post2(url, headers, body, contentType, timeout);
  }

  /** GETs a file: the body of a 2xx answer is written to the file, whose folder is made when missing. */
  public static HttpResponse2 download(File file, String url, Map headers, Map params, int timeout) throws MWException
  {
    HttpResponse2 resp = getWithTimeout(url, headers, params, timeout);
    if (!resp.isSuccessful()) return resp;
    try
    {
      if (file.getParentFile() != null) file.getParentFile().mkdirs();
      Files.write(file.toPath(), resp.getBodyBytes());
    }
    catch (IOException e)
    {
      throw new MWException(e);
    }
    return resp;
  }

  /**
   * The body of a 2xx answer to a GET sent through the given client (the pool's when null), which
   * keeps its own cookies; null otherwise, a failed exchange included.
   */
  public static String execute(HttpClient httpClient, String url, Map headers, Map params)
  {
    return executeWithTimeout(httpClient, url, headers, params, DEFAULT_TIMEOUT);
  }

  public static String executeWithTimeout(HttpClient httpClient, String url, Map headers, Map params, int timeout)
  {
    try
    {
      HttpResponse2 resp = execute(httpClient, null, new HttpGet(withParams(url, params)), headers, timeout);
      return resp.isSuccessful() ? resp.getBodyText() : null;
    }
    catch (MWException e)
    {
      failed(url, e);
      return null;
    }
  }

  /**
   * The body of a 2xx answer to a POST sent in the given context, which keeps the cookies of a
   * session from one request to the next; null for another status.
   */
  public static String post(HttpContext context, String url, Map headers, byte[] data, int timeout) throws MWException
  {
    HttpResponse2 resp = execute(null, context, withBody(new HttpPost(url), data, null), headers, timeout);
    return resp.isSuccessful() ? resp.getBodyText() : null;
  }

  /** The answer, when its status is 2xx; else an MWException with the status as its code. */
  static HttpResponse2 checked(String url, HttpResponse2 resp) throws MWException
  {
    if (!resp.isSuccessful()) throw new MWException(resp.getStatusCode(), ErrorCodes.E_HTTP_CONNECT_MW, url, resp.getStatusCode());
    return resp;
  }

  private static HttpResponse2 failed(String url, MWException e)
  {
    CollectionUtil.logger.warning("HttpClient2 " + url + ": " + e.getMessage());
    return null;
  }

  private static byte[] bytes(String body)
  {
    return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
  }

  private static java.net.URI withParams(String url, Map params) throws MWException
  {
    try
    {
      URIBuilder b = new URIBuilder(url);
      if (params != null) for (Object k : params.keySet()) b.addParameter(String.valueOf(k), String.valueOf(params.get(k)));
      return b.build();
    }
    catch (java.net.URISyntaxException e)
    {
      throw new MWException(e);
    }
  }

  private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase req, byte[] data, String contentType)
  {
    if (data != null) req.setEntity(contentType == null ? new ByteArrayEntity(data) : new ByteArrayEntity(data, ContentType.parse(contentType)));
    return req;
  }

  private static HttpResponse2 execute(HttpRequestBase req, Map headers, int timeout) throws MWException
  {
    return execute(null, null, req, headers, timeout);
  }

  private static HttpResponse2 execute(HttpClient httpClient, HttpContext context, HttpRequestBase req, Map headers, int timeout) throws MWException
  {
    req.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build());
    if (headers != null)
    {
      for (Object k : headers.keySet())
      {
        Object v = headers.get(k);
        if (v != null) req.addHeader(String.valueOf(k), String.valueOf(v));
      }
    }
    try
    {
      HttpResponse resp = (httpClient == null ? client() : httpClient).execute(req, context);
      byte[] body = resp.getEntity() == null ? null : EntityUtils.toByteArray(resp.getEntity());
      return new HttpResponse2(resp, body);
    }
    catch (IOException e)
    {
      throw new MWException(e);
    }
  }

  /** Closes the pool; a later request opens a new one. */
  public static synchronized void shutdown()
  {
    if (client == null) return;
    try { client.close(); } catch (IOException e) { }
    client = null;
  }
}
