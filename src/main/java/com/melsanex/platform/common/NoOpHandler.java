package com.melsanex.platform.common;

/**
 * Implements JsonSupport with no members of its own.
 */
class NoOpHandler implements JsonSupport
{

}
