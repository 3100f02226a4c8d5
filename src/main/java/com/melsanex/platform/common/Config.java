package com.melsanex.platform.common;

/**
 * The settings' JSON helpers: JsonSupport under the name the settings class implements.
 */
public interface Config extends JsonSupport
{
}
