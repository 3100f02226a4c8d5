/*
 * A WaveBase subclass whose only added behavior is fixing the wave kind to LEADING_DIAGONAL.
 */
package app.wave2;

import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;
import com.melsanex.platform.common.Enums.Wave;

public class LeadingDiagonalWave extends WaveBase {

    public LeadingDiagonalWave(PatternSettings ps, SwingPoint2 w0, SwingPoint2 w1, SwingPoint2 w2, SwingPoint2 w3, SwingPoint2 w4, SwingPoint2 w5) {
        // The settings and the six swing points are passed on in their given order.
        super(ps, Wave.LEADING_DIAGONAL, w0, w1, w2, w3, w4, w5);
    }

}
