package com.melsanex.platform.common;

/**
 * The licensed features under the name the studies ask by: FeatureFlags.
 */
public class CommonFeatureFlags extends FeatureFlags
{
}
