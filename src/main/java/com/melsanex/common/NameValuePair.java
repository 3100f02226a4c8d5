/*
 * Holds a name and value with no setters, interning String names and values so equal strings share
 * one instance; equality compares both fields, and toString shows only the name.
 */
package com.melsanex.common;

import java.io.Serializable;

/**
 * Simple Name/Value pairing.
 */
public class NameValuePair implements Serializable
{
  public NameValuePair(String nameIn, int value)
  {
    this(nameIn, Integer.valueOf(value));
  }

  public NameValuePair(String nameIn, Object valueIn)
  {
    name = nameIn == null ? nameIn : nameIn.intern();

    if (valueIn instanceof String)
    {
      value = ((String)valueIn).intern();
    }
    else
      value = valueIn;
  }

  public boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    if (obj == this)
      return true;

    try {
      // An argument that is not a NameValuePair makes this cast throw; the exception is caught, so
      // equals returns false.
      final NameValuePair pair = (NameValuePair)obj;
      return (CollectionUtil.areEqual(name, pair.name) &&
              CollectionUtil.areEqual(value, pair.value));
    }
    catch (final Exception e) {};
    return false;
  }

  public String getName()
  {
    return name;
  }

  public Object  getValue()
  {
    return value;
  }

  private String name;

  private Object value;

  public String toString()
  {
    return name;
  }
}
