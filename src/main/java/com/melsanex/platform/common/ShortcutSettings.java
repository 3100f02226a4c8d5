package com.melsanex.platform.common;

/**
 * The click shortcut settings under the name the chart tools read them by: AppSettings.
 */
public class ShortcutSettings extends AppSettings
{
}
