/*
 * Declares an empty package-private class in the chart tools package, with no fields or methods.
 */
package app.chart.tools;

class ToolSwitchMap
{
};
