package com.mibevo.MibevoClient.conference.annotate.tools;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Subclasses override onSwipeRight and onSwipeLeft. onTouch reports the event as consumed only
 * while isSwipe is true.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * current state of the swipe
	 */
	public static boolean isSwipe = false;

	/**
	 * gesture detector
	 */
	private final GestureDetector gestureDetector = new GestureDetector(null,
			new GestureListener());

	/**
	 * User touched the Screen
	 * @param v
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// isSwipe is static, so every instance shares it. After a swipe it stays true until a
		// single tap resets it.
		return isSwipe;
	}

	/***
	 * Detection of the swipe gesture
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * minimum horizontal distance of a swipe
		 */
		private static final int SWIPE_THRESHOLD = 100;

		/**
		 * minimum horizontal velocity of a swipe
		 */
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		/**
		 * the tap is consumed
		 * @param e
		 * @return
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			isSwipe = false;
			return super.onSingleTapUp(e);
		}

		/***
		 * The user swiped
		 * @param e1
		 * @param e2
		 * @param velocityX
		 * @param velocityY
		 * @return
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Only mostly horizontal flings count. For example, dx=150, dy=40 at 300 px/s is a
				// swipe, but dx=90 is too short.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD
							&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {

							onSwipeRight();
							// The flag is set after the callback runs, so the callback still sees
							// the previous value.
							isSwipe = true;

						} else {

							onSwipeLeft();
							isSwipe = true;

						}

					}

				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return isSwipe;
		}

		/***
		 * the forced tap
		 * @param e
		 * @return
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here is required, or GestureDetector never reports onFling for the
			// gesture.
			return true;
		}

	}

	/**
	 * virtual method for getting the swipe to the right
	 */
	public void onSwipeRight() {
	}

	/**
	 * virtual method for getting the swipe to the left
	 */
	public void onSwipeLeft() {
	}

}
