package net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Encodes the values put into a request's URL. */
public class Encoder
{
  /** The value URL-encoded in UTF-8; null gives "". */
  public static String encode(String value)
  {
    return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
