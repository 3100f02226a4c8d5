package com.melsanex.platform.common;

import json.JsonText;

/**
 * Implements JsonText with no members of its own.
 */
class ListenerStubA implements JsonText
{
}
