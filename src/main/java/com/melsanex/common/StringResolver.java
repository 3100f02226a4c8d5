/*
 * Looks up message text for keys in one resource bundle per resolver, caching loaded bundles per
 * locale and falling back first to the US locale and then to the key itself. forBundle keeps one
 * resolver per bundle name. resolve and write substitute parameters into either {0}-style or
 * %1-style placeholders, using placeholder arrays prebuilt for up to 20 parameters.
 */
package com.melsanex.common;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Given a key and a message bundle, resolve it to a string.
 */
public class StringResolver
{
  /**
   * Resolve the string for the default locale and substitute the parameters into the text
   */
  public String resolve(String key, Object... params)
  {
    return resolve(key, getLocale(), params);
  }

  /** Does this key exist in the current bundle? */
  public boolean hasKey(String key)
  {
    return hasKey(key, getLocale());
  }

  /** Does this key exist in the current bundle? */
  public boolean hasKey(String key, Locale locale)
  {
    final ResourceBundle bundle = getBundle(locale);
    if (bundle == null)
      return false;
    try
    {
      Object str = bundle.getString(key);
      return str != null;
    }
    catch (MissingResourceException e)
    {
    }
    return false;
  }

  /**
   * Resolve a string with the potential for parameter substitution
   */
  public final String resolve(final String key, final Locale locale, final Object ... params)
  {
    // An empty key gives an empty string without touching the bundle; write has no such check.
    if (CollectionUtil.isEmpty(key))
      return "";
    String str = lookup(key, locale);
    if (params == null || params.length == 0)
      return str;
    // Could be {0} or %1 placeholders
    if (str.indexOf("{0}") >= 0)
    {
      return CollectionUtil.substitute(str, getBracePlaceholders(params), params);
    }
    else if (str.indexOf("%1") >= 0)
    {
      // Percent numbering starts at 1: with two parameters the placeholders are %1 and %2.
      return CollectionUtil.substitute(str, getPercentPlaceholders(params), params);
    }
    return str;
  }

  /** Resolve a string with the potential for parameter substitution and write the results to the writer */
  public final void write(Writer w, final String key, final Locale locale, final Object ... params) throws IOException
  {
    String str = lookup(key, locale);
    if (params == null || params.length == 0)
    {
      w.write(str);
    }
    else if (str.indexOf("{0}") >= 0)
    {
      CollectionUtil.substitute(w, str, getBracePlaceholders(params), params);
    }
    else if (str.indexOf("%1") >= 0)
    {
      CollectionUtil.substitute(w, str, getPercentPlaceholders(params), params);
    }
    else
    {
      w.write(str);
    }
  }

  /** Look up without trying to substitute any parameters */
  public String lookup(final String key, final Locale locale)
  {
    final ResourceBundle bundle = getBundle(locale);
    if (bundle == null)
      return key;

    try
    {
      return bundle.getString(key);
    }
    catch (MissingResourceException e)
    {
    }

    // The recursion ends because the US lookup skips this branch and returns the key when the
    // entry is missing there too.
    if (!CollectionUtil.areEqual(locale, Locale.US))
    {
      return lookup(key, Locale.US);
    }
    return key;
  }

  private ResourceBundle getBundle(Locale locale)
  {
    // A null locale means the static default, which is the JVM default until setLocale sets
    // another.
    if (locale == null)
      locale = getLocale();
    ResourceBundle bundle = (ResourceBundle)bundleCache.get(locale);
    if(bundle != null)
      return bundle;
    // A load that throws is logged and leaves bundle null without caching it, so later calls for
    // this locale try again.
    try
    {
      bundle = CollectionUtil.loadBundle(bundleName, locale, StringResolver.class.getClassLoader());
      bundleCache.put(locale, bundle);
    }
    catch(Exception e)
    {
      CollectionUtil.logger.severe("StringResolver::getResourceBundle() " + e.getMessage());
      CollectionUtil.reportFailure();
    }
    return bundle;
  }

  private StringResolver(String bundleName)
  {
    this.bundleName = bundleName;
  }

  private String bundleName;
  private Map bundleCache = new HashMap();

  /**
   * Lookup and creation are synchronized, so all callers for a bundle share one resolver.
   */
  public static synchronized StringResolver forBundle(String bundule)
  {
    // Resolvers are keyed by bundle name, so one bundle's cached locale bundles are shared by all
    // of its MessageKeys.
    StringResolver resolver = (StringResolver)resolvers.get(bundule);
    if (resolver != null)
      return resolver;
    synchronized(StringResolver.class)
    {
      resolvers.put(bundule, new StringResolver(bundule));
    }
    return (StringResolver)resolvers.get(bundule);
  }
  
  /** Another name for {@link #forBundle}. */
  public static StringResolver create(String bundle)
  {
    return forBundle(bundle);
  }

  public static void setLocale(Locale locale)
  {
    // Passing null restores the JVM default locale for later lookups.
    defaultLocale = locale; 
  }
  
  public static Locale getLocale()
  {
    return defaultLocale == null ? Locale.getDefault() : defaultLocale;
  }
  
  private static Locale defaultLocale = null;
  private static Map resolvers = new HashMap();

  /**
   * Index n holds the placeholders for n+1 parameters, so a call with k parameters uses entry k-1.
   */
  private static String[][] placeholders = new String[20][];
  private static String[][] percentPlaceholders = new String[20][];
  static {
    for (int i = 0; i < 20; i++) {
      String[] ph = new String[i+1];
      String[] pp = new String[i+1];
      placeholders[i] = ph;
      percentPlaceholders[i] = pp;
      for (int j = 0; j <= i; j++) {
        ph[j] = "{" + j + "}";
      }
      for (int j = i; j >= 0; j--) {
        pp[j] = "%" + (j+1);
      }
    }
  }

  private static String[] getBracePlaceholders(Object[] params)
  {
    // Needs at least one parameter, as index length-1 would be -1 for none; callers reach here
    // only with a non-empty array. With three parameters this returns {0}, {1}, {2}; above 20 a
    // new array is built the same way.
    if (params.length <= 20)
      return placeholders[params.length-1];
    String[] rc = new String[params.length];
    for (int i = 0; i < rc.length; i++) {
      rc[i] = "{" + i + "}";
    }
    return rc;
  }

  private static String[] getPercentPlaceholders(Object[] params)
  {
    // Three parameters give %1, %2, %3 from the table; more than 20 are built fresh on each call.
    if (params.length <= 20)
      return percentPlaceholders[params.length-1];
    String[] rc = new String[params.length];
    for (int i = 0; i < rc.length; i++) {
      rc[i] = "%" + (i+1);
    }
    return rc;
  }
}
