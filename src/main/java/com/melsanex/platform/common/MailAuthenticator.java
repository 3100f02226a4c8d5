/*
 * Supplies a fixed username and password to JavaMail: each getPasswordAuthentication call wraps
 * the stored pair in a new PasswordAuthentication.
 */
package com.melsanex.platform.common;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator
{
  final String username;
  final String password;

  MailAuthenticator( String username, String password ) { this.username = username; this.password = password; }

  protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication( username, password ); }
}
