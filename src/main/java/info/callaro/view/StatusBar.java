/*
 * Draws a fixed-size vertical bar whose fill rises from the bottom in proportion to a percentage.
 * setPercent picks the fill colour, stores the value and requests a redraw, and onDraw then scales
 * the fill from that value.
 */
package info.callaro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

/** 
 * Percentage bar component 
 */
public class StatusBar extends View {

	private ShapeDrawable container;	
	private ShapeDrawable percentage;	
	private int percent;

	
	public StatusBar(Context context) {
		super(context);
		container = new ShapeDrawable(new RectShape());
		percentage = new ShapeDrawable(new RectShape());
		setFocusable(true);
		container.getPaint().setColor(Color.LTGRAY);
		setMinimumWidth(50);
		setMinimumHeight(130);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// position and size of the bar; the constructor reserves this space
		int x = 5, y = 5, width = 40, height = 120; 
		// Fill height in pixels, for example 75 percent gives 120 * 0.75 = 90.
		int levelBar = (int)(height * (percent / 100.0)); 
		
		// left top right bottom
		container.setBounds(x, y, x + width, y + height);
		container.draw(canvas);
		// With levelBar 90, the top is 120 - 90 + 5 = 35 and the bottom is 125, so the fill grows
		// upward from the container's bottom edge.
		percentage.setBounds((x), (height - levelBar + y), (x + width),  (y + height));
		percentage.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's specs are ignored, and the view always reports the minimum size set in the
		// constructor.
		setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
	}
	
	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		// Values below 60 are drawn red, and 60 and above green.
		if(percent < 60) {
			percentage.getPaint().setColor(Color.RED);
		} else {
			percentage.getPaint().setColor(Color.GREEN);
		}
		this.percent = percent;
		invalidate();
	}

}
