package com.melsanex.platform.common;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text e-mail through the SMTP server of the settings: its host and port, STARTTLS
 * or SSL as the protocol says, and a login when a user is set. The sender is the settings' from
 * address, else the user.
 */
public class EmailSender
{
  /** Sends the text to the addresses (separated by commas); the settings' recipient when none are given. */
  public static void send(String to, String subject, String text) throws MWException
  {
    if (CollectionUtil.isBlank(to)) to = AppSettings.getEmailRecipient();
    try {
      Properties p = new Properties();
      p.put("mail.smtp.host", AppSettings.getSmtpHost());
      p.put("mail.smtp.port", String.valueOf(AppSettings.getSmtpPort()));
      if (AppSettings.getEmailProtocol() == Enums.EmailProtocol.TLS) p.put("mail.smtp.starttls.enable", "true");
      if (AppSettings.getEmailProtocol() == Enums.EmailProtocol.SSL) p.put("mail.smtp.ssl.enable", "true");
      String user = AppSettings.getEmailUser();
      MailAuthenticator login = null;
      if (!CollectionUtil.isBlank(user)) {
        p.put("mail.smtp.auth", "true");
        login = new MailAuthenticator(user, AppSettings.getEmailPassword());
      }
      MimeMessage m = new MimeMessage(Session.getInstance(p, login));
      String from = AppSettings.getEmailFrom();
      m.setFrom(new InternetAddress(CollectionUtil.isBlank(from) ? user : from));
      m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      m.setSubject(subject);
      m.setText(text);
      m.setSentDate(new Date());
      Transport.send(m);
    }
    catch (Exception e) {
      throw new MWException(e, ErrorCodes.E_SEND_EMAIL, to, e.getMessage());
    }
  }
}
