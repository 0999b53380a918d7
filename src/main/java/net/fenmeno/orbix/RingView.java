package net.fenmeno.orbix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** The slot map: three bands of twenty-four 15-degree sectors, coloured by
 *  how many shots each holds, with the current shot's sector highlighted. */
final class RingView extends View {
    Coverage cov;
    int curBand = -1, curSector = -1;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    RingView(Context c) {
        super(c);
        line.setStyle(Paint.Style.STROKE);
        line.setColor(0x99FFFFFF);
        line.setStrokeWidth(2f);
    }

    /**
     * Nothing is drawn until a Coverage is set.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (cov == null) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float outer = Math.min(cx, cy) - 4;
        // Example: outer 420 gives ringW 100, so bands are centred at radii 420, 317 and 214, with
        // 3 px gaps.
        float ringW = outer / 4.2f;
        for (int b = 0; b < 3; b++) {
            float radius = outer - b * (ringW + 3);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(ringW);
            // Inset by half the stroke so each band's outer edge sits at its radius.
            r.set(cx - radius + ringW / 2, cy - radius + ringW / 2,
                  cx + radius - ringW / 2, cy + radius - ringW / 2);
            // Sector 0 starts at 12 o'clock. Each 15-degree sector draws 13 degrees starting 1
            // degree in.
            for (int s = 0; s < 24; s++) {
                int n = cov.count(b, s);
                boolean cur = b == curBand && s == curSector;
                // The current sector's colour overrides its count.
                fill.setColor(cur ? 0xFFFFC94D
                    : n >= 2 ? 0xFF2FB36B : n == 1 ? 0xCC6FD39A : 0x33FFFFFF);
                // Small gaps between segments so neighbouring sectors stay distinct.
                canvas.drawArc(r, -90f + s * 15 + 1, 13, false, fill);
            }
        }
        // Inner outline circle.
        canvas.drawCircle(cx, cy, outer - 3 * (ringW + 3) + 2, line);
    }
}
