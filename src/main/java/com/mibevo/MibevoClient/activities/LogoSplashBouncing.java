/*
 * Custom ImageView that draws the ball drawable at a position based on the clock, so the ball
 * sweeps back and forth. It asks for a fresh draw at the end of each pass, which keeps it
 * repainting.
 */
package com.mibevo.MibevoClient.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mibevo.MibevoClient.R;

public class LogoSplashBouncing extends ImageView
{
	Context mContext;
	public LogoSplashBouncing(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}
	@Override protected void onDraw(Canvas canvas)
	{
		//Get the bitmap to draw at a time-based bouncing position
	    BitmapDrawable bitmap = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.mibevo_ball);

		// The clock modulo twice the width is folded back when it passes the width, so x rises and
		// then falls; e.g. width 100 and time ending 1150 give 150, folded to 50.
		int x = Math.round(System.currentTimeMillis() % (getWidth() * 2));
		int y = Math.round(System.currentTimeMillis() % (getHeight() * 2));
		if (x > getWidth())
			x = (getWidth() * 2) - x;
		if(y > getHeight())
			y = (getHeight() * 2) - y;

		canvas.drawBitmap(
		    bitmap.getBitmap(),
		    x,
		    y,
		    null
		);
		
		//Deliberately pause by busy-waiting on the UI thread
		long t = System.currentTimeMillis();
		while(t + 5000 > System.currentTimeMillis());		
		postInvalidate();
	}

}
