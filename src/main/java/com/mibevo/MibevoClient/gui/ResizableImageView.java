package com.mibevo.MibevoClient.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Fits its height to the drawable's aspect ratio at the given width, optionally capped by another
 * view.
 */
public class ResizableImageView extends ImageView
{

public ResizableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
}
 
@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Drawable d = getDrawable();
 
    if (d != null)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // e.g. width 300 with a 200x100 drawable gives height 150.
        int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
        
        View rootView;
        Object tag = getTag();
        
        // The height of the fixed image is specified in a tag with a name like
        // resizable -> resizable_height
        if (tag instanceof String && (rootView = getRootView()) != null && (rootView = rootView.findViewWithTag(tag + "_height")) != null)
        {
	        int max_height = rootView.getHeight();
	        // Keep the height within the max, scaling the width to match
	        if (max_height < height)
	        {
	        	// e.g. cap 100 with a 200x100 drawable gives width 200.
	        	width = (int) Math.ceil((float) max_height * (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight());
	        	height = max_height;
	        }
        }
        
        setMeasuredDimension(width, height);
    } 
    else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}
}
