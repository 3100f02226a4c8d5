package fxcm;

import java.util.Base64;

/**
 * Base64 of the compressed PDAS messages, which travel in the PDAS_HEADER_DEFLATE request header.
 */
class Base64Codec
{
  private Base64Codec()
  {
  }

  static byte[] encode(byte[] data)
  {
    return Base64.getEncoder().encode(data);
  }
}
