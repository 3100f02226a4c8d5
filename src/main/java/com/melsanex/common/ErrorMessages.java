/*
 * Declares the message keys for error texts as constants, each a MessageKey built from its key
 * string and the one bundle name in rb. The MessageKey constructor asks StringResolver.forBundle
 * for a resolver, so every constant shares the single resolver cached for that bundle name. The
 * bundle itself is loaded only when a key is first formatted in a given locale. Callers pass these
 * constants to MWException, whose getMessage formats the key with its parameters in the current
 * locale.
 */
package com.melsanex.common;

public interface ErrorMessages
{
  /**
   * Bundle base name shared by every key below; as an interface field it is implicitly public,
   * static and final, so implementing classes and other callers can read it too.
   */
  final static String rb = "com.melsanex.common.nls.errors";

  /**
   * Each key string is the name looked up in the bundle; if there is no entry for the locale or
   * for the US fallback, StringResolver returns the key string itself as the text.
   */
  public static final MessageKey E_UNZIP_FILE = new MessageKey("E_UNZIP_FILE", rb);
  public static final MessageKey E_DOWNLOAD_FILE = new MessageKey("E_DOWNLOAD_FILE", rb);
  public static final MessageKey E_HTTP_POST = new MessageKey("E_HTTP_POST", rb);
  public static final MessageKey E_HTTP_GET = new MessageKey("E_HTTP_GET", rb);
  public static final MessageKey E_HTTP_POST_CODE = new MessageKey("E_HTTP_POST_CODE", rb);
  public static final MessageKey E_HTTP_GET_CODE = new MessageKey("E_HTTP_GET_CODE", rb);

  /**
   * MessageKey equality and hashCode use only the key string, so two constants with the same
   * string would count as one message for isMessage and isError in MWException.
   */
  public static final MessageKey E_XML_XPATH_EVAL = new MessageKey("E_XML_XPATH_EVAL", rb);
  public static final MessageKey E_PLAY_SOUND = new MessageKey("E_PLAY_SOUND", rb);
  public static final MessageKey UNKNOWN_TABLE_TYPE = new MessageKey("UNKNOWN_TABLE_TYPE", rb);
  public static final MessageKey UNKNOWN_ROW_TYPE = new MessageKey("UNKNOWN_ROW_TYPE", rb);
  public static final MessageKey E_CREATE_TABLE = new MessageKey("E_CREATE_TABLE", rb);
  public static final MessageKey E_CREATE_ROW = new MessageKey("E_CREATE_ROW", rb);
  public static final MessageKey E_WIZARD_PANEL_NOT_FOUND = new MessageKey("E_WIZARD_PANEL_NOT_FOUND", rb);
  public static final MessageKey INVALID_DATE = new MessageKey("INVALID_DATE", rb);
  public static final MessageKey E_GET_MP_BUFFER  = new MessageKey("E_GET_MP_BUFFER", rb);

  /**
   * Keys are grouped by the area that raises them; the grouping has no effect on lookup, since all
   * of them resolve through the same bundle.
   */
  public static final MessageKey INVALID_SYS_USER = new MessageKey("INVALID_SYS_USER", rb);
  public static final MessageKey UNKNOWN_SYS_USER = new MessageKey("UNKNOWN_SYS_USER", rb);
  public static final MessageKey SYS_USER_PWD_INCORRECT = new MessageKey("SYS_USER_PWD_INCORRECT", rb);

  public static final MessageKey UNDEFINED_FEATURE = new MessageKey("UNDEFINED_FEATURE", rb);
  public static final MessageKey UNDEFINED_SYSTEM = new MessageKey("UNDEFINED_SYSTEM", rb);
  public static final MessageKey ILLEGAL_ACCESS = new MessageKey("ILLEGAL_ACCESS", rb);
  public static final MessageKey LOGIN_TO_CONTINUE = new MessageKey("LOGIN_TO_CONTINUE", rb);

  public static final MessageKey PIC_BAD_FILE_ERROR = new MessageKey("PIC_BAD_FILE_ERROR", rb);

  public static final MessageKey PHOTO_INVALID_TYPE = new MessageKey("PHOTO_INVALID_TYPE", rb);

  /**
   * Texts that take parameters hold either {0}-style or %1-style placeholders; StringResolver
   * picks the style by searching the text for {0} first, then for %1.
   */
  public static final MessageKey E_CMN_DBCMD_EXEC = new MessageKey("E_CMN_DBCMD_EXEC", rb);
  public static final MessageKey E_INVALID_ORDER = new MessageKey("E_INVALID_ORDER", rb);
  public static final MessageKey E_CLASSCAST_MULTICODE_SPECIFIC = new MessageKey("E_CLASSCAST_MULTICODE_SPECIFIC", rb);

  public static final MessageKey E_DATABEAN_PARSEDATE_VALUE = new MessageKey("E_DATABEAN_PARSEDATE_VALUE", rb);
  public static final MessageKey E_DATABEAN_UNSUPPORTED_SETVALUE = new MessageKey("E_DATABEAN_UNSUPPORTED_SETVALUE", rb);
  public static final MessageKey E_DATABEAN_FROMXML = new MessageKey("E_DATABEAN_FROMXML", rb);
  public static final MessageKey E_DATABEAN_PARSEDOUBLE_VALUE = new MessageKey("E_DATABEAN_PARSEDOUBLE_VALUE", rb);
  public static final MessageKey E_DATABEAN_PARSEINT_VALUE = new MessageKey("E_DATABEAN_PARSEINT_VALUE", rb);

  /**
   * Renaming a key string here without renaming the bundle entry makes format return the bare key
   * instead of a message.
   */
  public static final MessageKey E_FACTORY_DATABEAN_UNKNOWN = new MessageKey("E_FACTORY_DATABEAN_UNKNOWN", rb);
  public static final MessageKey E_FACTORY_DATABEAN_CREATE = new MessageKey("E_FACTORY_DATABEAN_CREATE", rb);
  public static final MessageKey E_FACTORY_DATABEAN_NULL_FIELD = new MessageKey("E_FACTORY_DATABEAN_NULL_FIELD", rb);
  public static final MessageKey E_DATABEAN_TO_XML = new MessageKey("E_DATABEAN_TO_XML", rb);

  /**
   * getDescription on any of these keys looks up the key with _DESC appended, and gets that
   * suffixed key back as the text when the bundle has no such entry.
   */
  public static final MessageKey NULL_NOT_NULL_PARAMETER = new MessageKey("NULL_NOT_NULL_PARAMETER", rb);
  public static final MessageKey PARAMETER_MISSING = new MessageKey("PARAMETER_MISSING", rb);

  /**
   * These constants are created in declaration order when the interface is first initialized;
   * creating them only registers the bundle name and does not read the bundle.
   */
  public static final MessageKey E_CMN_PRSR_UNEXPECTED_TOKEN = new MessageKey("E_CMN_PRSR_UNEXPECTED_TOKEN", rb);
  public static final MessageKey E_CMN_PRSR_INVALID_ID = new MessageKey("E_CMN_PRSR_INVALID_ID", rb);
  public static final MessageKey E_CMN_PRSR_INVALID_CHARACTER = new MessageKey("E_CMN_PRSR_INVALID_CHARACTER", rb);
  public static final MessageKey E_CMN_PRSR_UNFINISHED_STRING = new MessageKey("E_CMN_PRSR_UNFINISHED_STRING", rb);
  public static final MessageKey E_CMN_PRSR_EXPECTED_EXPR = new MessageKey("E_CMN_PRSR_EXPECTED_EXPR", rb);

  public static final MessageKey E_CMN_PRSR_RESOLVE_METHOD = new MessageKey("E_CMN_PRSR_RESOLVE_METHOD", rb);
  public static final MessageKey E_CMN_PRSR_INVALID_ASGN_LARG = new MessageKey("E_CMN_PRSR_INVALID_ASGN_LARG", rb);

  public static final MessageKey E_CMN_EXPR_VALIDATE = new MessageKey("E_CMN_EXPR_VALIDATE", rb);
  public static final MessageKey E_CMN_EXPR_SET_PROPERTY = new MessageKey("E_CMN_EXPR_SET_PROPERTY", rb);
  public static final MessageKey E_CMN_EXPR_GET_PROPERTY = new MessageKey("E_CMN_EXPR_GET_PROPERTY", rb);
  public static final MessageKey E_CMN_EXPR_INVALID_REF = new MessageKey("E_CMN_EXPR_INVALID_REF", rb);
  public static final MessageKey E_CMN_EXPR_NULL_REFNAME = new MessageKey("E_CMN_EXPR_NULL_REFNAME", rb);
  public static final MessageKey E_CMN_EXPR_VAR_NOT_DEFINED = new MessageKey("E_CMN_EXPR_VAR_NOT_DEFINED", rb);
  public static final MessageKey E_CMN_EXPR_TARGET_NULL = new MessageKey("E_CMN_EXPR_TARGET_NULL", rb);
  public static final MessageKey E_CMN_EXPR_PROPERTY_NULL = new MessageKey("E_CMN_EXPR_PROPERTY_NULL", rb);
  public static final MessageKey E_CMN_EXPR_METHOD_NULL = new MessageKey("E_CMN_EXPR_METHOD_NULL", rb);
  public static final MessageKey E_CMN_EXPR_INDEX_NULL = new MessageKey("E_CMN_EXPR_INDEX_NULL", rb);
  public static final MessageKey E_CMN_EXPR_EXEC_METHOD = new MessageKey("E_CMN_EXPR_EXEC_METHOD", rb);
  public static final MessageKey E_CMN_EXPR_INVALID_ASSIGN_EXPR = new MessageKey("E_CMN_EXPR_INVALID_ASSIGN_EXPR", rb);

  public static final MessageKey E_CMN_EXPR_INSPECT_CLASS = new MessageKey("E_CMN_EXPR_INSPECT_CLASS", rb);
  public static final MessageKey E_CMN_EXPR_PROPERTY_NOT_FOUND = new MessageKey("E_CMN_EXPR_PROPERTY_NOT_FOUND", rb);
  public static final MessageKey E_CMN_EXPR_METHOD_NOT_FOUND = new MessageKey("E_CMN_EXPR_METHOD_NOT_FOUND", rb);

  public static final MessageKey E_CMN_EXPR_NSFUNC_NULL = new MessageKey("E_CMN_EXPR_NSFUNC_NULL", rb);
  public static final MessageKey E_CMN_EXPR_NSNAME_NULL = new MessageKey("E_CMN_EXPR_NSNAME_NULL", rb);
  public static final MessageKey E_CMN_EXPR_NSPROP_NULL = new MessageKey("E_CMN_EXPR_NSPROP_NULL", rb);
  public static final MessageKey E_CMN_EXPR_UNKNOWN_NS = new MessageKey("E_CMN_EXPR_UNKNOWN_NS", rb);
  public static final MessageKey E_CMN_EXPR_DIV_ZERO = new MessageKey("E_CMN_EXPR_DIV_ZERO", rb);
}
