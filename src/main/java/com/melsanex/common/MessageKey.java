package com.melsanex.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.Locale;

/**
 * Represents the key to a message in a message bundle
 */
public class MessageKey implements Serializable, Comparable
{
  public MessageKey(String keyVal, String bundleName)
  {
    key = keyVal;
    this.bundleName = bundleName;
    resolver = StringResolver.forBundle(bundleName);
  }

  /** Sort by the formatted text in the current locale, ignoring case */
  @Override
  public int compareTo(Object o)
  {
    // Any non-MessageKey sorts before this key.
    if (!(o instanceof MessageKey))
      return -1;
    MessageKey message = (MessageKey)o;
    // Ordering depends on the current locale, so sorted collections can reorder when the locale
    // changes.
    return format(CommonContext.getLocale()).compareToIgnoreCase(message.format(CommonContext.getLocale()));
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null)
      return false;
    if (!(o instanceof MessageKey))
      return false;
    MessageKey msgID = (MessageKey)o;
    // Equality uses the key only; the same key in two bundles compares equal.
    return CollectionUtil.areEqual(key, msgID.key);
  }

  @Override
  public int hashCode()
  {
    return key == null ? 0 : key.hashCode();
  }

  public String format(Locale locale, Object ... params)
  {
    return resolver.resolve(key, locale, params);
  }

  /** Get the text in the US locale. */
  public String getDefaultText()
  {
    return resolver.resolve(key, Locale.US);
  }

  /**
   * Always formats in the US locale, ignoring the current locale.
   */
  public String format(Object... params)
  {
    return resolver.resolve(key, Locale.US, params);
  }

  /** Write the message as text to the writer. */
  public final void write(Writer w, Locale locale, Object ... params) throws IOException
  {
    resolver.write(w, key, locale, params);
  }

  public final String getDescription(Locale locale)
  {
    // The description lives under the key plus the suffix _DESC in the same bundle.
    return resolver.resolve(key+"_DESC", locale);
  }

  public String getKey()
  {
    return key;
  }

  public StringResolver getResolver()
  {
    return resolver;
  }

  public String getBundleName()
  {
    return bundleName;
  }

  /** Return a combination of the text and description of the error */
  public final String getTextWithDescription(Locale locale)
  {
    return format(locale) + " (" + getDescription(locale) + ")";
  }

  @Override
  public String toString()
  {
    return getKey();
  }

  private String bundleName;
  private String key;
  /**
   * Transient; it is rebuilt from the bundle name after deserialization.
   */
  private transient StringResolver resolver;

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    resolver = StringResolver.forBundle(bundleName);
  }
}
