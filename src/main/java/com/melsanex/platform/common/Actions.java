package com.melsanex.platform.common;

/**
 * The program's actions (add or show a study...) under the name the charts run them by: GlobalActions.
 */
public class Actions extends GlobalActions
{
}
