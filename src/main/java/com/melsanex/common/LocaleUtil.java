package com.melsanex.common;

import java.util.Locale;

/** The locale message bundles are read in ({@link StringResolver#getLocale()}). */
public class LocaleUtil
{
  public static Locale getLocale()
  {
    return StringResolver.getLocale();
  }
}
