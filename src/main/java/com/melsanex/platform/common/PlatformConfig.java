package com.melsanex.platform.common;

/**
 * The settings under the name the restore dialog and the services reload and read them by: AppSettings.
 */
public class PlatformConfig extends AppSettings
{
}
