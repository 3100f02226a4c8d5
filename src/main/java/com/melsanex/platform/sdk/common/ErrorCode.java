package com.melsanex.platform.sdk.common;

/** An error identified by a message key in a resource bundle. */
public class ErrorCode
{
  private String code;
  private String bundle;

  public ErrorCode(String code, String bundle)
  {
    this.code = code;
    this.bundle = bundle;
  }

  public String getCode() { return code; }
  /** The base name of the bundle the code's message is in. */
  public String getBundle() { return bundle; }

  @Override
  public String toString() { return code; }
}
