package com.melsanex.platform.common;

/**
 * The JSON helpers of JsonSupport under the name the drawing code reads instruments with.
 */
public interface JsonHelper extends JsonSupport
{
}
