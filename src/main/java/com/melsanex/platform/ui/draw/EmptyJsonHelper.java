package com.melsanex.platform.ui.draw;

import com.melsanex.platform.common.JsonSupport;

/**
 * A JsonSupport with no members of its own.
 */
class EmptyJsonHelper implements JsonSupport { }
