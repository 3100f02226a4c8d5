/*
 * Exposes URLClassLoader's protected findClass as public findClassByName, which searches only this
 * loader's URLs and skips loadClass's parent-first lookup.
 */
package com.melsanex.platform.common;

import java.net.URL;
import java.net.URLClassLoader;

public class UrlClassLoader extends URLClassLoader
{
  public UrlClassLoader( URL[] urls ) { super( urls ); }
  public UrlClassLoader( URL[] urls, ClassLoader parent ) { super( urls, parent ); }

  public Class findClassByName( String name ) throws ClassNotFoundException
  {
    return super.findClass( name );
  }
}
