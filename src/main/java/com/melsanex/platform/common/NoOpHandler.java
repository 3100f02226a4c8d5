package com.melsanex.platform.common;

/**
 * Implements Commandable with no members of its own.
 */
class NoOpHandler implements Commandable
{

}
