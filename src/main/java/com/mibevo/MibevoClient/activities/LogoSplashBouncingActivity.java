/*
 * Full-screen splash activity with no title bar. It inflates the splash layout and, if the layout
 * has a logo image, fades that image in over five seconds. It then starts a ViewFlipper that
 * cycles its children with fade-in and fade-out animations from resources. When the logo fade
 * ends, its listener hides the bouncing view if that field is set.
 */
package com.mibevo.MibevoClient.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.mibevo.MibevoClient.R;

public class LogoSplashBouncingActivity extends Activity {
	
	LogoSplashBouncing anim_view;
	ImageView iconView;
	Animation fadeInAnim, fadeOutAnim;
	private ViewFlipper mFlipper;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Window features have to be requested before setContentView, or the request throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
	    setContentView(R.layout.logo_splash_bouncing);

        iconView = (ImageView) findViewById(R.id.logo_image);
		if (iconView != null)
		{
			//fade in the logo
			iconView.setVisibility(View.INVISIBLE);
			Animation logoAnimation = AnimationUtils.loadAnimation(this,
					R.anim.logosplash_icon_fadein);
			// The duration set here replaces whatever the fade-in resource declares.
			logoAnimation.setDuration(5000);

			logoAnimation
					.setAnimationListener(animationIconListener);
			iconView.setAnimation(logoAnimation);

			iconView.setVisibility(View.VISIBLE);
		}	
		
		//ViewFlipper cycles the background using the fade in and fade out animations from xml
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mFlipper.startFlipping();

		mFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout));
	}
	
	/**
	 * Only the end callback acts; the start and repeat callbacks are empty.
	 */
	Animation.AnimationListener animationIconListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (anim_view != null)
				anim_view.setVisibility(View.GONE);
		}
	};
}
