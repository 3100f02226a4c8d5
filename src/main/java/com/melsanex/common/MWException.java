/*
 * Carries an error as a MessageKey plus parameters, an optional numeric code, a source object and
 * a short message. Constructors format the key once for the Throwable detail message, but
 * getMessage reformats the stored key and parameters in the current locale on each call, so the
 * key wins over any plain text. Wrapping constructors copy the key data from a nested MWException
 * so the outer one reports the same message.
 */
package com.melsanex.common;

import java.util.Locale;

/**
 * Checked exception that may carry a message key, message parameters and an error code.
 */
public class MWException extends Exception
{
  public MWException()
  {
  }

  public MWException(Exception e)
  {
    // Copies key, parameters and code from a wrapped MWException; a plain Exception leaves them
    // unset, and code stays -1.
    super(e);
    if (e instanceof MWException) {
      final MWException mwe = (MWException)e;
      errorID = mwe.getErrorID();
      msgID = mwe.getMsgID();
      code = mwe.getCode();
      msgParameters = mwe.msgParameters;
    }
  }

  public MWException(Exception e, MessageKey msgID)
  {
    // getDefaultLocale and getLocale both read the same CommonContext field, so this detail text
    // matches what getMessage produces without parameters.
    super(msgID.format(CommonContext.getDefaultLocale()), e);
    errorID = msgID.getKey();
    this.msgID = msgID;
  }

  public MWException(Exception e, MessageKey msgID, Object ... params)
  {
    super(msgID.format(CommonContext.getDefaultLocale(), params), e);
    errorID = msgID.getKey();
    this.msgID = msgID;
    this.msgParameters = params;
  }

  public MWException(final Exception e, Integer responseCode, MessageKey msgID, Object ... params)
  {
    super(msgID.format(CommonContext.getLocale(), params), e);
    errorID = msgID.getKey();
    this.msgID = msgID;
    this.msgParameters = params;

    // A null response code leaves code at -1.
    if (responseCode != null)
    {
      this.code = responseCode.intValue();
    }
  }

  /**
   * The key, error ID and parameters are copied from a wrapped MWException, not its code, so
   * getMessage formats the key with its parameters.
   */
  public MWException(Exception e, String msg)
  {
    super(msg, e);
    if (e instanceof MWException) {
      final MWException mwe = (MWException)e;
      errorID = mwe.getErrorID();
      msgID = mwe.getMsgID();
      msgParameters = mwe.msgParameters;
    }    
  }

  public MWException(MessageKey msgID)
  {
    super(msgID.format(CommonContext.getDefaultLocale()));
    errorID = msgID.getKey();
    this.msgID = msgID;
  }

  public MWException(int code, MessageKey msgID)
  {
    this(msgID);
    this.code = code;
  }

  public MWException(MessageKey msgID, Object ... params)
  {
    super(msgID.format(CommonContext.getDefaultLocale(), params));
    errorID = msgID.getKey();
    this.msgID = msgID;
    this.msgParameters = params;
  }

  public MWException(int code, MessageKey msgID, Object ... params)
  {
    this(msgID, params);
    this.code = code;
  }


  public MWException(String msg)
  {
    super(msg);
  }

  public MWException(String msg, MessageKey msgID)
  {
    // The given text only becomes the detail message; getMessage returns the formatted key
    // instead.
    super(msg);
    errorID = msgID.getKey();
    this.msgID = msgID;
  }

  public MWException(String msg, Exception e)
  {
    super(msg, e);
    if (e instanceof MWException) {
      final MWException mwe = (MWException)e;
      errorID = mwe.getErrorID();
      msgID = mwe.getMsgID();
      msgParameters = mwe.msgParameters;
    }
  }

  public String getErrorID()
  {
    return errorID;
  }

  public MessageKey getMsgID()
  {
    return msgID;
  }

  public int getCode()
  {
    return code;
  }

  public Object getSource()
  {
    return source;
  }

  public void setSource(Object source)
  {
    this.source = source;
  }

  public Object[] getMsgParameters()
  {
    return msgParameters;
  }

  @Override
  public String getMessage()
  {
    return getMessage(CommonContext.getLocale());
  }

  public String getMessage(Locale locale)
  {
    // a message key takes precedence over the plain message text
    if (!CollectionUtil.isNull(msgID))
    {
      // An empty or absent parameter array formats the key without substitution.
      if (!CollectionUtil.isEmpty(msgParameters))
        return msgID.format(locale, msgParameters);
      return msgID.format(locale);
    }

    return super.getMessage();
  }

  public boolean isMessage(MessageKey msgID)
  {
    if (msgID == null)
      return false;
    return CollectionUtil.areEqual(msgID, this.msgID);
  }

  /**
   * Same test as isMessage: equality by key string only, and false for a null argument.
   */
  public boolean isError(MessageKey msgID)
  {
    if (msgID == null)
      return false;
    return CollectionUtil.areEqual(msgID, this.msgID);
  }

  /**
   * -1 marks that no code was supplied; only the code-taking constructors and the single-Exception
   * wrapping one change it.
   */
  private int code = -1;
  private Object source;
  private String errorID;
  private MessageKey msgID;
  private Object[] msgParameters;

  public void setShortMessage(String aValue)
  {
    shortMessage = aValue;
  }

  public String getShortMessage()
  {
    return shortMessage;
  }
  
  /**
   * Kept apart from getMessage; starts empty and changes only through setShortMessage.
   */
  private String shortMessage = "";
}
