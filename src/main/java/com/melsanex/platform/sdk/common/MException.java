package com.melsanex.platform.sdk.common;

/** An error the SDK reports to a study, with its code. */
public class MException extends RuntimeException
{
  private ErrorCode errorCode;

  public MException(ErrorCode errorCode, String message)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() { return errorCode; }
}
