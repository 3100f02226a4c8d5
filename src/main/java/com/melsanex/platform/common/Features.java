package com.melsanex.platform.common;

/**
 * The licensed features under the name the charts ask by: FeatureFlags.
 */
public class Features extends FeatureFlags
{
}
