/*
 * Forwards every trust check and issuer query to the JVM's default X509 trust manager. The manager
 * is obtained lazily from TrustManagerFactory and kept in a static field.
 */
package com.melsanex.platform.common;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class PlatformTrustManager implements X509TrustManager
{
  @Override public X509Certificate[] getAcceptedIssuers() { return platformTrustManager().getAcceptedIssuers(); }

  @Override public void checkClientTrusted( X509Certificate[] certs, String authType )
  {
    try {
      platformTrustManager().checkClientTrusted( certs, authType );
    }
    catch( CertificateException e ) {
      // Rethrown as the unchecked IllegalStateException, so callers receive a runtime exception
      // rather than the checked CertificateException the interface declares.
      throw new IllegalStateException( e );
    }
  }

  @Override public void checkServerTrusted( X509Certificate[] certs, String authType )
  {
    try {
      platformTrustManager().checkServerTrusted( certs, authType );
    }
    catch( CertificateException e ) {
      throw new IllegalStateException( e );
    }
  }

  /**
   * Synchronized so that concurrent first calls build the delegate only once; later calls return
   * the stored manager.
   */
  private static synchronized X509TrustManager platformTrustManager()
  {
    if ( defaultManager != null ) return defaultManager;
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
      // A null KeyStore makes the factory use the platform's default trust store.
      tmf.init( (KeyStore) null );
      for( TrustManager tm : tmf.getTrustManagers() ) {
        if ( tm instanceof X509TrustManager ) {
          defaultManager = (X509TrustManager) tm;
          return defaultManager;
        }
      }
    }
    catch( GeneralSecurityException e ) {
      throw new IllegalStateException( e );
    }
    // Reached when the factory offers no X509TrustManager; nothing is stored, so the next call
    // tries again.
    throw new IllegalStateException( "No X509TrustManager available" );
  }

  private static X509TrustManager defaultManager;
}
