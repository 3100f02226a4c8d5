package com.melsanex.platform.ui.draw;

import com.melsanex.platform.common.Callback;

/**
 * A Callback with no members of its own.
 */
class EmptyCallback implements Callback { }
