/*
 * Declares an empty package-private class with no members.
 */
package com.melsanex.platform.ui.console;

class DesktopMarker
{

}
