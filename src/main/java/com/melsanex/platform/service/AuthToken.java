package com.melsanex.platform.service;

/**
 * The token a service logged in with through OAuth: the access token its requests carry, how long
 * it lasts (seconds), the token that renews it, its type and the user it was given to.
 */
public class AuthToken
{
  public String getAccessToken() { return accessToken; }
  public void setAccessToken(String accessToken) { this.accessToken=accessToken; }
  public int getExpiresIn() { return expiresIn; }
  public void setExpiresIn(int expiresIn) { this.expiresIn=expiresIn; }
  public String getRefreshToken() { return refreshToken; }
  public void setRefreshToken(String refreshToken) { this.refreshToken=refreshToken; }
  public String getTokenType() { return tokenType; }
  public void setTokenType(String tokenType) { this.tokenType=tokenType; }
  public String getUserId() { return userId; }
  public void setUserId(String userId) { this.userId=userId; }

  private String accessToken, refreshToken, tokenType, userId;
  private int expiresIn;
}
