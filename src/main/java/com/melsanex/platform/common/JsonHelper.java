package com.melsanex.platform.common;

/**
 * The JSON helpers of Commandable under the name the drawing code reads instruments with.
 */
public interface JsonHelper extends Commandable
{
}
