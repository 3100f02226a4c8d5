package com.melsanex.platform.common;

import action.KeyShortcuts;

/**
 * The key shortcuts under the name the repository export saves them by: KeyShortcuts.
 */
public class KeymapStore extends KeyShortcuts
{
}
