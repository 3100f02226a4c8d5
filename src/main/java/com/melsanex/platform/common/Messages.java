package com.melsanex.platform.common;

import com.melsanex.common.StringResolver;

/**
 * The platform's user messages, looked up in the messages bundle. A key the bundle lacks comes
 * back as the key itself (StringResolver).
 */
public class Messages
{
  static StringResolver bundle = StringResolver.forBundle("com.melsanex.platform.common.nls.messages");

  public static String getMessage(String key, Object... args) { return bundle.resolve(key, args); }

  public static String get(String key, Object... args) { return getMessage(key, args); }
  public static String format(String key, Object... args) { return getMessage(key, args); }
  public static String getString(String key) { return getMessage(key); }
}
