package com.melsanex.platform.service;

/**
 * The login data a service connects with: the connection's user and password and the name the user
 * logged in under.
 */
public class Credentials extends ConnectionInfo
{
  public String getUserName() { return getUsername(); }

  /** A service that logs in with an API key and secret takes them from the user and password fields. */
  public String getKey() { return getUsername(); }
  public String getSecret() { return getPassword(); }

  public String getLoginName() { return loginName; }
  public void setLoginName(String loginName) { this.loginName=loginName; }

  private String loginName;
}
