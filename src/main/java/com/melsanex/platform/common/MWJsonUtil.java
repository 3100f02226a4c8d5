package com.melsanex.platform.common;

/**
 * The JSON helpers of Commandable under the name most panels implement.
 */
public interface MWJsonUtil extends Commandable
{
}
