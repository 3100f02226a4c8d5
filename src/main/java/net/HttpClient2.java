package net;

import com.melsanex.common.MWException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The program's HTTP client: one shared connection pool (system proxy settings honoured), GET and
 * POST with extra headers, and a timeout per request. Exchanges that fail to connect throw an MWException whose cause is the
 * I/O error; an
 * answer with an error status comes back as a response.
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

  public static HttpResponse2 getWithTimeout(String url, Map headers, Map params, int timeout) throws MWException
  {
    try
    {
      URIBuilder b = new URIBuilder(url);
      if (params != null) for (Object k : params.keySet()) b.addParameter(String.valueOf(k), String.valueOf(params.get(k)));
      return execute(new HttpGet(b.build()), headers, timeout);
    }
    catch (java.net.URISyntaxException e)
    {
      throw new MWException(e);
    }
  }

  public static HttpResponse2 post(String url, Map headers, byte[] data, String contentType, int timeout) throws MWException
  {
    HttpPost post = new HttpPost(url);
    if (data != null) post.setEntity(new ByteArrayEntity(data, ContentType.create(contentType)));
    return execute(post, headers, timeout);
  }

  private static HttpResponse2 execute(HttpRequestBase req, Map headers, int timeout) throws MWException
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
      HttpResponse resp = client().execute(req);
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
