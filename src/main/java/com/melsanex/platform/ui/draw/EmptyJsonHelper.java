package com.melsanex.platform.ui.draw;

import com.melsanex.platform.common.JsonHelper;

/**
 * A JsonHelper with no members of its own.
 */
class EmptyJsonHelper implements JsonHelper { }
