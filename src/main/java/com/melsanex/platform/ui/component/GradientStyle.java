package com.melsanex.platform.ui.component;

import javafx.scene.paint.Paint;

/** The paints of a price box of the bid/ask canvas for a rising, falling or unchanged price. */
class GradientStyle {
  Paint fillPaint, strokePaint, topLine, bottomLine, arrowPaint, spreadFill, spreadStroke, lastFill, lastStroke;
}
