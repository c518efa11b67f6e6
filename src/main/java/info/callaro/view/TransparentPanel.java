/*
 * Draws a translucent grey rounded rectangle with a lighter two-pixel outline behind a
 * LinearLayout's children. The two paints are built once in the constructor and reused on every
 * draw.
 */
package info.callaro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.LinearLayout;

/** 
 * Panel component: a LinearLayout that draws a translucent rounded background behind its
 * children, so that the header, the navigation and the result panels stand out.
 */
public class TransparentPanel extends LinearLayout {

	private Paint background;
	private Paint border;
	private final RectF rect = new RectF();

	public TransparentPanel(Context context) {
		super(context);
		background = new Paint(Paint.ANTI_ALIAS_FLAG);
		background.setARGB(100, 90, 90, 90);
		border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setARGB(160, 200, 200, 200);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rect, 5, 5, background);
		canvas.drawRoundRect(rect, 5, 5, border);
		// Children are drawn last so they sit on top; calling super first would let the background
		// and border cover them.
		super.dispatchDraw(canvas);
	}
}
