/*
 * Extends PointF only to add the signed angle between two vectors, taken from atan2 of their cross
 * and dot products.
 */
package enoky.apps.DSLRCamera.utilities;

import android.graphics.PointF;

public class Vector2D extends PointF {

    /** The signed angle in degrees, within -180..180, that turns {@code from} into {@code to}. */
    public static float angleBetween(Vector2D from, Vector2D to) {
        double cross = from.x * to.y - from.y * to.x;
        double dot = from.x * to.x + from.y * to.y;
        // From (1, 0) to (0, 1): cross is 1 and dot is 0, giving 90, which is a clockwise quarter
        // turn on a y-down screen.
        return (float) Math.toDegrees(Math.atan2(cross, dot));
    }
}
