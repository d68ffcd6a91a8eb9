package com.mibevo.LmiDeviceManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mibevo.MibevoClientLib.LmiEngine;

/**
 * Stand-in for the conferencing engine's video view: a plain View that draws a dark frame with a
 * border where the conference video would be (with the far-end camera control button the engine
 * places over a controllable camera), and hands its size, each redraw, its release and touches to
 * the Callback (touch phase 0 for down, 1 for up or cancel, 2 for move).
 */
public class LmiDeviceManagerView extends View {
	public interface Callback {
		void LmiDeviceManagerViewRender();
		void LmiDeviceManagerViewResize(int width, int height);
		void LmiDeviceManagerViewRenderRelease();
		void LmiDeviceManagerViewTouchEvent(int msg_code, int view_id, int x, int y);
	}

	private Callback callback;
	private Paint border = new Paint();
	private Paint button = new Paint();
	public boolean paused = false;

	public LmiDeviceManagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		border.setColor(Color.GRAY);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(4);
		button.setColor(Color.rgb(30, 136, 229));
		button.setTextSize(24);
	}

	public LmiDeviceManagerView(Context context, Callback callback) {
		this(context, (AttributeSet) null);
		this.callback = callback;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
		invalidate();
	}

	public void onDestroy() {
		if (callback != null)
			callback.LmiDeviceManagerViewRenderRelease();
		callback = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (callback != null)
			callback.LmiDeviceManagerViewResize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(32, 32, 48));
		canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, border);
		Rect fecc = LmiEngine.feccButton(getWidth(), getHeight());
		if (fecc != null) {
			canvas.drawRect(fecc, button);
			button.setColor(Color.WHITE);
			canvas.drawText("FECC", fecc.left + 8, fecc.centerY(), button);
			button.setColor(Color.rgb(30, 136, 229));
		}
		if (callback != null && !paused)
			callback.LmiDeviceManagerViewRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (callback == null)
			return false;
		int phase;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			phase = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			phase = 1;
			break;
		default:
			phase = 2;
			break;
		}
		int index = event.getActionIndex();
		callback.LmiDeviceManagerViewTouchEvent(event.getPointerId(index), phase, (int) event.getX(index), (int) event.getY(index));
		return true;
	}
}
