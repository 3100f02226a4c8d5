package com.melsanex.platform.common;

/**
 * Whether the licence allows an action, under the name the console asks by: FeatureFlags.
 */
public class ActionPermissions extends FeatureFlags
{
}
