package com.melsanex.platform.sdk.common;

/** A name (shown) and value (stored) pair, for the choices of a discrete setting. */
public class NVP
{
  private String name;
  private String value;

  public NVP(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName() { return name; }
  public String getValue() { return value; }

  @Override
  public String toString() { return name; }
}
