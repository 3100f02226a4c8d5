package com.melsanex.platform.common;

/**
 * The settings' JSON helpers: Commandable under the name the settings class implements.
 */
public interface Config extends Commandable
{
}
