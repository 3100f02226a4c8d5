package com.melsanex.platform.common;

/**
 * The settings' load and save under the name the start-up calls them by: AppSettings.
 */
public class ConfigStore extends AppSettings
{
}
