/*
 * Wraps an Apache HttpClient response together with its body, already read into bytes. The status
 * and headers come from the stored response, and the short aliases each forward to getStatusCode,
 * isSuccessful, getBodyText or that response.
 */
package net;

import org.apache.http.HttpResponse;

/** A finished HTTP exchange: the status, the body read in full, and the response's headers. */
public class HttpResponse2
{
  private final HttpResponse response;
  private final byte[] body;

  HttpResponse2(HttpResponse response, byte[] body)
  {
    this.response = response;
    // A missing body is kept as an empty array, so getBodyBytes never returns null and getBodyText
    // gives an empty string.
    this.body = body == null ? new byte[0] : body;
  }

  public int getStatusCode() { return response.getStatusLine().getStatusCode(); }

  public int getCode() { return getStatusCode(); }

  /** A 2xx status. */
  public boolean isSuccessful() { int s = getStatusCode(); return s >= 200 && s < 300; }
  public boolean isSuccess() { return isSuccessful(); }
  public boolean isOk() { return isSuccessful(); }

  public byte[] getBodyBytes() { return body; }
  public String getBodyText() { return new String(body, java.nio.charset.StandardCharsets.UTF_8); }
  public String getBody() { return getBodyText(); }
  public String getContent() { return getBodyText(); }

  public HttpResponse getHttpResponse() { return response; }
  public HttpResponse getResponse() { return response; }
}
