package com.melsanex.common;

/**
 * Resolves the keys below against the "com.melsanex.common.nls.strings" bundle. Each MessageKey
 * pairs a key with bundleName, so changing bundleName after class load does not move existing
 * keys.
 */
public class CommonMessages
{
    public static String bundleName = "com.melsanex.common.nls.strings";

    /**
     * Created from bundleName during static initialization; bundleName is declared first so it is
     * already set when this line runs.
     */
    static StringResolver bundle = StringResolver.create(bundleName);
    /**
     * Looks up the message in the bundle and fills its placeholders from args.
     */
    public static String format(String message, Object... args)  { return bundle.resolve(message, args); }

    public static MessageKey unknownCommandError = new MessageKey("E_CMN_CMD_UNKNOWN", bundleName);
    public static MessageKey createCommandError = new MessageKey("E_CMN_CMD_CREATE", bundleName);
    public static MessageKey nullDbConnectionError = new MessageKey("E_NULL_DB_CONNECTION", bundleName);
    public static MessageKey dbConnectionError = new MessageKey("E_CMN_DB_GET_CONN", bundleName);
    public static MessageKey dbDataSourceError = new MessageKey("E_CMN_DB_GETDS", bundleName);
    public static MessageKey xmlParseError = new MessageKey("E_CMN_XML_PARSE", bundleName);
    public static MessageKey xmlWriteError = new MessageKey("E_CMN_XML_WRITE", bundleName);
    public static MessageKey xmlFileNotFoundError = new MessageKey("E_CMN_XML_FILE_NOT_FOUND", bundleName);

    public static MessageKey writeFileError = new MessageKey("E_CMN_WRITE_FILE", bundleName);

}
