package com.mibevo.MibevoClient.conference.annotate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mibevo.MibevoClient.R;

import java.util.ArrayList;

public class DrawWheel {

    /**
     * Stroke widths indexed [tool][dotIndex]. Rows follow TOOL_PEN, TOOL_MARKER and TOOL_ERASER,
     * and columns follow the large, medium, small order of the dot button arrays. The constructor
     * scales these values in place, so each instance holds pixel widths rather than the raw
     * constants.
     */
    final float widthIds[][] =
    		{
    			{
    				PEN_DOT_WIDTH_LARGE,
    				PEN_DOT_WIDTH_MEDIUM,
    				PEN_DOT_WIDTH_SMALL,
    			},
    			{
    				MARKER_DOT_WIDTH_LARGE,
    				MARKER_DOT_WIDTH_MEDIUM,
    				MARKER_DOT_WIDTH_SMALL,
    			},
    			{
    				ERASER_DOT_WIDTH_LARGE,
    				ERASER_DOT_WIDTH_MEDIUM,
    				ERASER_DOT_WIDTH_SMALL,
    			}
    		};

    public static final int TOOL_NONE = -1;
    public static final int TOOL_PEN = 0;
    public static final int TOOL_MARKER = 1;
    public static final int TOOL_ERASER = 2;
    public static final int INDEX_RED= 0;
    public static final int INDEX_YELLOW= 1;
    public static final int INDEX_GREEN= 2;
    public static final int INDEX_BLUE= 3;
    public static final int INDEX_GREY= 4;
    public static final int INDEX_WHITE= 5;
    public static final int INDEX_BLACK= 6;
    public static final int INDEX_DOT_LARGE = 0;
    public static final int INDEX_DOT_MEDIUM = 0;
    public static final int INDEX_DOT_SMALL = 0;
    public static final int MARKER_OPACITY_ALPHA = 120;
    public static final int PEN_NO_OPACITY_ALPHA = 255;
    public static final int MDPI_FOR_CONVERSION = 160;
    /**
     * TOOL_NONE is -1 and cannot index widthIds. Code that looks up a width by _currentTool needs
     * a real tool selected first.
     */
    int _currentTool = TOOL_NONE;
    int _currentColorIndex = INDEX_BLACK;
    int _currentDotIndex = INDEX_DOT_LARGE;

    /*
     * All button id's for Color buttons in Pen and Marker Mode
     */
    final int[] colorButtonIds ={
                    R.id.color_red_off,
                    R.id.color_yellow_off,
                    R.id.color_green_off,
                    R.id.color_blue_off,
                    R.id.color_gray_off,
                    R.id.color_white_off,
                    R.id.color_black_off
                    };
    /*
     * All ON buttons for the color buttons.
     * Needed to highlight the button which is ON
     */
    final int[] colorButtonIdsOn ={
    		R.id.color_red_on,
    		R.id.color_yellow_on,
    		R.id.color_green_on,
    		R.id.color_blue_on,
    		R.id.color_gray_on,
    		R.id.color_white_on,
    		R.id.color_black_on
    		};
    /*
     * Empty dot ring resources in pen Mode.
     * Dot button ids shared by pen and marker Mode.
     */
    final int[] penDotButtonEmptyResources = {
    		R.drawable.pen_dot_large,
    		R.drawable.pen_dot_medium,
    		R.drawable.pen_dot_small
    		};
    /**
     * Dot button order must match the columns of widthIds and the second index of the pen and
     * marker dot resource tables.
     */
    final int[] penAndMarkerDotButtonIds = {
    		R.id.color_dot_large,
    		R.id.color_dot_medium,
    		R.id.color_dot_small
    		};
    /*
     * 2D array of ready resources, which when clicked on color and dot of pen
     * can be reset
     * index:[color][dotIndex]
     */
    final int[][] penDotColorResources = {
    		{
	    		// red
	    		R.drawable.pen_large_red,
	    		R.drawable.pen_medium_red,
	    		R.drawable.pen_small_red
    		},
            {
	    		// yellow
	    		R.drawable.pen_large_yellow,
	    		R.drawable.pen_medium_yellow,
	    		R.drawable.pen_small_yellow
    		},
            {
	    		// green
	    		R.drawable.pen_large_green,
	    		R.drawable.pen_medium_green,
	    		R.drawable.pen_small_green
    		},
            {
	    		// blue
	    		R.drawable.pen_large_blue,
	    		R.drawable.pen_medium_blue,
	    		R.drawable.pen_small_blue
    		},
            {
	    		// grey
	    		R.drawable.pen_large_grey,
	    		R.drawable.pen_medium_grey,
	    		R.drawable.pen_small_grey
    		},
            {
	    		// white
	    		R.drawable.pen_large_white,
	    		R.drawable.pen_medium_white,
	    		R.drawable.pen_small_white
    		},
            {
				// black
	    		R.drawable.pen_large_black,
	    		R.drawable.pen_medium_black,
	    		R.drawable.pen_small_black
    		}
    	};

    /*
     * Array of ready resources for the highlighted and
     * the plain state of the color buttons
     */
    final int[] colorButtonResourcesOn = {
    		R.drawable.red_on,
    		R.drawable.yellow_on,
    		R.drawable.green_on,
    		R.drawable.blue_on,
    		R.drawable.grey_on,
    		R.drawable.white_on,
    		R.drawable.black_on
    		};
    /**
     * All color tables (ids, on/off buttons, resources, colorIds) share one order, the INDEX_*
     * color constants.
     */
    final int[] colorButtonResourcesOff = {
    		R.drawable.red_off,
    		R.drawable.yellow_off,
    		R.drawable.green_off,
    		R.drawable.blue_off,
    		R.drawable.grey_off,
    		R.drawable.white_off,
    		R.drawable.black_off
    		};
	/*
	 * Array of ready resources for the Dot ring in MarkerMode.
	 * They correspond to the empty Dot Rings in marker Mode
	 */
    final int[] markerDotButtonEmptyResources = {
    		R.drawable.marker_dot_large,
    		R.drawable.marker_dot_medium,
    		R.drawable.marker_dot_small
    		};
    /*
     * 2D array of ready resources, which when clicked on color and dot of marker
     * can be reset
     * [color][dotIndex]
     */
    final int[][] markerDotColorResources = {
    		{
	    		// red
	    		R.drawable.marker_large_red,
	    		R.drawable.marker_medium_red,
	    		R.drawable.marker_small_red
	    		},
    		{
    			// yellow
	    		R.drawable.marker_large_yellow,
	    		R.drawable.marker_medium_yellow,
	    		R.drawable.marker_small_yellow
	    		},
    		{
	    		// green
	    		R.drawable.marker_large_green,
	    		R.drawable.marker_medium_green,
	    		R.drawable.marker_small_green
	    		},
    		{
	    		// blue
	    		R.drawable.marker_large_blue,
	    		R.drawable.marker_medium_blue,
	    		R.drawable.marker_small_blue
	    		},
    		{
	    		// grey
	    		R.drawable.marker_large_grey,
	    		R.drawable.marker_medium_grey,
	    		R.drawable.marker_small_grey
	    		},
    		{
	    		// white
	    		R.drawable.marker_large_white,
	    		R.drawable.marker_medium_white,
	    		R.drawable.marker_small_white
	    		},
    		{
	    		// black
	    		R.drawable.marker_large_black,
	    		R.drawable.marker_medium_black,
	    		R.drawable.marker_small_black
	    		}
    	};
    /*
     * Different predefined color ids, which will be the
     * paint color by selecting the corresponding color index
     */
	final int[] colorIds =
	{
			Color.rgb(237, 32, 39),
			Color.rgb(248, 239, 34),
			Color.rgb(20, 167, 80),
			Color.rgb(1, 119, 188),
			Color.rgb(154, 155, 154),
			Color.rgb(255, 255, 255),
			Color.rgb(4, 7, 7)
	};
    /*
     * Dot eraser id's
     * Eraser ON buttons, which will be used to highlight
     * the chosen eraser with an ON resource
     */
	final int eraserDotButtonIds[] = {
			R.id.eraser_dot_large,
			R.id.eraser_dot_medium,
			R.id.eraser_dot_small
			};
	final int eraserDotButtonResourcesOff[] = {
			R.drawable.eraser_large_off,
			R.drawable.eraser_med_off,
			R.drawable.eraser_small_off
			};
	final int eraserDotButtonResourcesOn[] = {
			R.drawable.eraser_large_on,
			R.drawable.eraser_med_on,
			R.drawable.eraser_small_on
			};

    /*
     * All eraser width ids
     */
	final static public float ERASER_DOT_WIDTH_LARGE = 30f;
	final static public float ERASER_DOT_WIDTH_MEDIUM = 18f;
	final static public float ERASER_DOT_WIDTH_SMALL = 12f;
    /*
     * Define different width ids for different stroke dot widths of pen and marker
     */
    public static final float PEN_DOT_WIDTH_LARGE = 12f;
    public static final float PEN_DOT_WIDTH_MEDIUM = 6f;
    public static final float PEN_DOT_WIDTH_SMALL = 3f;
    public static final float MARKER_DOT_WIDTH_LARGE = 30f;
    public static final float MARKER_DOT_WIDTH_MEDIUM = 18f;
    public static final float MARKER_DOT_WIDTH_SMALL = 12f;

	/**
	 * List positions mirror the id arrays above. Click handlers recover a button's index with
	 * indexOf, so the lists must stay in the same order as those arrays.
	 */
	final ArrayList<ImageButton> colorButtonsArr = new ArrayList<ImageButton>();
	final ArrayList<ImageButton> colorButtonsArrOn = new ArrayList<ImageButton>();
	final ArrayList<ImageButton> dotButtonsArr   = new ArrayList<ImageButton>();
	final ArrayList<ImageButton> eraserButtonsArr   = new ArrayList<ImageButton>();

	public boolean isInit = false;

	// Hold the current Activity context
	Context _context;

	// Reference to the fragment Toolbar. This is used to move
	// the toolbar up and down
	ToolbarFragment _fragmentTbar;

	// Keep reference to all views for different
	// purposes. All relative layouts
	RelativeLayout _wheelLayout;
	RelativeLayout _toolsLayout;
	RelativeLayout _colorsLayout;
	RelativeLayout _eraserDotsLayout;
	RelativeLayout _pullButtonLayout;

	// Tool buttons
	ImageButton _toolPen;
	ImageButton _toolMarker;
	ImageButton _toolEraser;

	// External eraser wheel image
	ImageView _externalEraserWheel;

	// Paint object
	Paint _currentPaint;

	// Remember the index which is selected by touching on a dot
	// in the wheel
	int _indexSelected = 0;
	float _densityFactor;

	// Whether the eraser tool is selected
	boolean _isEraseMode = false;

	// Animations loaded from xml. They are loaded
	// when an instance of the class is created
	AnimationSet _toolsAppearAnimation;
	AnimationSet _colorsAppearAnimation;
	AnimationSet _colorsRotateAnimationLeft;
	AnimationSet _eraserDotsRotateAnimationLeft;
	AnimationSet _colorsRotateAnimationRight;
	AnimationSet _eraserDotsRotateAnimationRight;

	// Initialize the drawWheel with different start parameters
	public DrawWheel(
			Context context,
			ToolbarFragment toolbar,
			RelativeLayout wheelLayout,
			RelativeLayout toolsWheelLayout,
			RelativeLayout colorsLayout,
			RelativeLayout eraserDotsWheelLayout,
			RelativeLayout pullButtonLayout,
			int dpi)
	{
		// Hold on to the context for loading the animations
		_context = context;
		_fragmentTbar = toolbar;

		// Keep reference to all views for different
		// purposes
		_toolsLayout = toolsWheelLayout;
		_colorsLayout = colorsLayout;
		_eraserDotsLayout = eraserDotsWheelLayout;
		_pullButtonLayout = pullButtonLayout;

		// Get view references from XML of all tool buttons
		_toolPen = (ImageButton)wheelLayout.findViewById(R.id.tool_pen);
		_toolMarker = (ImageButton)wheelLayout.findViewById(R.id.tool_marker);
		_toolEraser = (ImageButton)wheelLayout.findViewById(R.id.tool_eraser);
		_externalEraserWheel = (ImageView)wheelLayout.findViewById(R.id.wheelEraserExternal);

		// Fill up the array with all color buttons, which we will
		// need to reset
		for(int i=0; i<colorButtonIds.length;i++){
			colorButtonsArr.add(i,(ImageButton)wheelLayout.findViewById(colorButtonIds[i]));
		}
		// Fill up the array with all color On buttons, which we will
		// need to reset. Set all of them invisible
		for( int i=0; i< colorButtonIdsOn.length; i++){
			ImageButton button = (ImageButton)wheelLayout.findViewById(colorButtonIdsOn[i]);
			colorButtonsArrOn.add(i,button);
			button.setVisibility(View.INVISIBLE);
		}

		// Initialize a standard paint object
		_currentPaint = new Paint();

		// Scale the base widths from mdpi to the device density. For example, dpi 320 gives a
		// factor of 2, so the large pen width of 12 becomes 24 and the large eraser width of 30
		// becomes 60.
		_densityFactor = (float)dpi/MDPI_FOR_CONVERSION;
		for(int j = 0; j<3;j++){
			for(int k = 0;k<3;k++){
				widthIds[j][k] = widthIds[j][k] * _densityFactor;
			}
		}
		_currentPaint.setColor(Color.BLACK);
		_currentPaint.setStrokeWidth(PEN_DOT_WIDTH_LARGE);
		_currentPaint.setAlpha(PEN_NO_OPACITY_ALPHA);
		_currentPaint.setStyle(Paint.Style.STROKE);
		_currentPaint.setStrokeJoin(Paint.Join.ROUND);
		_currentPaint.setAntiAlias(true);


		// Loop through all buttons and set their OnClickListeners
		for(final ImageButton button : colorButtonsArr){

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_fragmentTbar.keepBarsUp();
					// On click set the color of the Paint
			    	int i = colorButtonsArr.indexOf(button);
					// The index comes from the button's position in colorButtonsArr. It is valid
					// only because colorIds uses the same order.
					_currentPaint.setColor(colorIds[i]);

					// Paint.setColor also replaces alpha with the opaque value from Color.rgb, so
					// the marker translucency has to be applied again after every color change.
					if(_currentTool==TOOL_MARKER){
						_currentPaint.setAlpha(MARKER_OPACITY_ALPHA);
					}
			    	// Show only the ON highlight of the clicked color
			    	for(ImageButton button:colorButtonsArrOn){
			    		// Set the button which matches the clicked visible
			    		if(colorButtonsArrOn.indexOf(button)==i){
			    			button.setVisibility(View.VISIBLE);
			    		}
			    		// Set all other buttons to invisible
			    		else{
			    			button.setVisibility(View.INVISIBLE);
			    		}
			    		// Reset dot buttons
			    		_currentColorIndex = i;
			    		resetDots();

			    	}
				}
			});
		}

	    for(int i=0; i<penAndMarkerDotButtonIds.length;i++){
	    	ImageButton button = ((ImageButton)wheelLayout.findViewById(penAndMarkerDotButtonIds[i]));
			dotButtonsArr.add(i, button);
			// Start-up highlight. _currentDotIndex is 0 and _currentColorIndex is INDEX_BLACK, so
			// the large dot shows the black pen resource and the others show empty rings.
			if(i==_currentDotIndex){
				button.setBackgroundResource(penDotColorResources[_currentColorIndex][_currentDotIndex]);
			}
			// Resource when Pen mode is chosen
			else{
				button.setBackgroundResource(penDotButtonEmptyResources[i]);
			}
	    }

	    // Initialize the eraser buttons array
	    for( int i=0; i<eraserDotButtonIds.length; i++){
	    	ImageButton b = (ImageButton)wheelLayout.findViewById(eraserDotButtonIds[i]);
	    	eraserButtonsArr.add(i,b);
	    }
	    // Set the ClickListener for every dot ring
	    for(final ImageButton button : dotButtonsArr){

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_fragmentTbar.keepBarsUp();
					// indexOf gives the dot's position (0..2), which selects the widthIds column
					// and the dot resource.
					_indexSelected = dotButtonsArr.indexOf(button);

					// Throws if no tool is selected, because TOOL_NONE would index row -1.
					_currentPaint.setStrokeWidth(widthIds[_currentTool][_indexSelected]);
					_currentDotIndex = _indexSelected;
					resetDots();
				}
			});
		}
	    // Set the click and on/off buttons
	    for( final ImageButton button : eraserButtonsArr ){

	    	button.setOnClickListener(new View.OnClickListener(){
	    		@Override
	    		public void onClick(View v) {
	    			_fragmentTbar.keepBarsUp();
	    			// Eraser buttons write the same _indexSelected and _currentDotIndex as the
	    			// pen/marker dots.
	    			int ind = eraserButtonsArr.indexOf(button);
	    			_indexSelected = ind;
					_currentPaint.setStrokeWidth(widthIds[_currentTool][_indexSelected]);
					_currentDotIndex = _indexSelected;
					resetEraserDots();
	    		}
	    	});
	    }

		// ImageButton onclick Listeners
		_toolPen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_fragmentTbar.keepBarsUp();
				setWheelPen();
			}
		});

		// On Marker button click listener
		_toolMarker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_fragmentTbar.keepBarsUp();
				// Return if the Marker tool is already initialized
				if(_currentTool==TOOL_MARKER){
					return;
				}
				// The early return above keeps a second tap from restarting the animations.
				resetTools();
				_isEraseMode = false;
				_currentPaint.setStrokeWidth(widthIds[TOOL_MARKER][_currentDotIndex]);
				_currentPaint.setAlpha(MARKER_OPACITY_ALPHA);
				_currentPaint.setStyle(Paint.Style.STROKE);
				_toolMarker.setBackgroundResource(R.drawable.marker_tap);

				// Bring the colors back in
				switchEraserWithPenOrMarker();

				_currentTool = TOOL_MARKER;

				// Set colors visible
				setColorsVisibility(true);
				setColorDotsVisibility(true);
				setEraserDotsVisibility(false);

				resetDots();
			}
		});

		// On eraser button click listener
		_toolEraser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_fragmentTbar.keepBarsUp();
				// Return if the Eraser tool is already initialized
				if(_currentTool==TOOL_ERASER){
					return;
				}
				resetTools();

				_currentTool = TOOL_ERASER;

				// Set erase mode on
				_isEraseMode = true;
				// Set eraser icon on
				_toolEraser.setBackgroundResource(R.drawable.eraser_tap);

				// Alpha is reset to opaque, because a previous marker selection would have left
				// the paint at MARKER_OPACITY_ALPHA.
				_currentPaint.setStrokeWidth(widthIds[TOOL_ERASER][_currentDotIndex]);

				_currentPaint.setAlpha(PEN_NO_OPACITY_ALPHA);
				_currentPaint.setStyle(Paint.Style.STROKE);


				// Set the external Eraser wheel
				_externalEraserWheel.setVisibility(View.VISIBLE);
				// Start the animation in anticlockwise direction
				_colorsLayout.startAnimation(_colorsRotateAnimationLeft);
				_eraserDotsLayout.startAnimation(_eraserDotsRotateAnimationLeft);

				// Set the eraser dots visible
				setEraserDotsVisibility(true);
				resetEraserDots();
			}
		});

		// Load the Animations from XML file
		_toolsAppearAnimation = (AnimationSet)
				AnimationUtils.loadAnimation(_context, R.anim.wheel_tools_appear);
		_colorsAppearAnimation = (AnimationSet)
				AnimationUtils.loadAnimation(_context, R.anim.wheel_color_appear);
		_colorsRotateAnimationLeft = (AnimationSet)
				AnimationUtils.loadAnimation(_context, R.anim.wheel_colors_rotate_left);
		_eraserDotsRotateAnimationLeft = (AnimationSet)
				AnimationUtils.loadAnimation(_context, R.anim.wheel_eraserdots_rotate_left);
		_colorsRotateAnimationRight = (AnimationSet)
				AnimationUtils.loadAnimation(_context, R.anim.wheel_colors_rotate_right);
		_eraserDotsRotateAnimationRight = (AnimationSet)
				AnimationUtils.loadAnimation(_context, R.anim.wheel_eraserdots_rotate_right);

		// Reload the left colors rotation and hide the colors when it ends
		_colorsRotateAnimationLeft = (AnimationSet)
				AnimationUtils.loadAnimation(_context, R.anim.wheel_colors_rotate_left);
		_colorsRotateAnimationLeft.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				_colorsLayout.setVisibility(View.INVISIBLE);
				// Hide dot buttons
				setColorDotsVisibility(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});

		_pullButtonLayout.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				_fragmentTbar.keepBarsUp();
				_fragmentTbar.switchToolbarDownUp();
			}
		});
		// Simulates a tap on black once every listener exists. This sets the paint color and shows
		// only the black ON highlight. _currentTool is still TOOL_NONE here, so the width is
		// untouched.
		colorButtonsArr.get(INDEX_BLACK).performClick();

	}

	/**
	 * Selects the pen and brings colors and dots into view. isInit lets the call run fully after
	 * initPen, even though the tool is already the pen.
	 */
	public void setWheelPen(){
		/*
		 * Pen tool button click listener
		 */
		// Return if the Pen tool is already initialized
		if(_currentTool==TOOL_PEN && !isInit){
			return;
		}
		isInit = false;

		resetTools();

		_isEraseMode = false;

		_currentPaint.setStrokeWidth(widthIds[TOOL_PEN][_currentDotIndex]);
		_currentPaint.setAlpha(PEN_NO_OPACITY_ALPHA);
		_currentPaint.setStyle(Paint.Style.STROKE);
		// After initPen the colors are GONE. Making them visible here means the check in
		// switchEraserWithPenOrMarker finds them visible and does not start the appear animation a
		// second time.
		if(_colorsLayout.getVisibility() == View.INVISIBLE ||
				_colorsLayout.getVisibility() == View.GONE	) {
			_colorsLayout.startAnimation(_colorsAppearAnimation);
			_colorsLayout.setVisibility(View.VISIBLE);
			_externalEraserWheel.setVisibility(View.VISIBLE);
		}


		// Set the tool as pen
		_toolPen.setBackgroundResource(R.drawable.pen_tap);

		// Bring the colors back in
		switchEraserWithPenOrMarker();

		_currentTool = TOOL_PEN;

		// Set colors visible
		setColorsVisibility(true);
		setColorDotsVisibility(true);
		setEraserDotsVisibility(false);

		resetDots();

	}

	/**
	 * Selects the pen for drawing but keeps colors, dots and the external eraser wheel hidden. It
	 * marks isInit so the next setWheelPen call does the full setup.
	 */
	public void initPen(){
		resetTools();
		isInit = true;

		_isEraseMode = false;

		_currentPaint.setStrokeWidth(widthIds[TOOL_PEN][_currentDotIndex]);
		_currentPaint.setAlpha(PEN_NO_OPACITY_ALPHA);
		_currentPaint.setStyle(Paint.Style.STROKE);
		// GONE rather than INVISIBLE. Both states count as hidden in the appear checks of
		// setWheelPen and switchEraserWithPenOrMarker.
		_colorsLayout.setVisibility(View.GONE);
		_externalEraserWheel.setVisibility(View.GONE);

		// Set the tool as pen
		_toolPen.setBackgroundResource(R.drawable.pen_tap);

		_currentTool = TOOL_PEN;

		setColorsVisibility(false);
		setColorDotsVisibility(false);
		setEraserDotsVisibility(false);

		resetDots();

	}
	/*
	 * Coming from the eraser, rotate the colors back in and the eraser dots out.
	 * Otherwise let the colors appear if they are hidden
	 */
	private void switchEraserWithPenOrMarker(){
		if(_currentTool == TOOL_ERASER){
			_colorsLayout.startAnimation(_colorsRotateAnimationRight);
			_colorsLayout.setVisibility(View.VISIBLE);
			_eraserDotsLayout.startAnimation(_eraserDotsRotateAnimationRight);
			// Set the eraser dots invisible
			setEraserDotsVisibility(false);
		}
		else{
			if(_colorsLayout.getVisibility() == View.INVISIBLE ||
					_colorsLayout.getVisibility() == View.GONE	) {
				_colorsLayout.startAnimation(_colorsAppearAnimation);
				_colorsLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears the tool selection. Until a tool is chosen again, a dot click would index widthIds
	 * with TOOL_NONE.
	 */
	public void showTools(boolean firstPressed) {
		resetTools();

		// Remove focus from the previous highlighted tool
		_currentTool = TOOL_NONE;
		_colorsLayout.setVisibility(View.INVISIBLE);
		_eraserDotsLayout.setVisibility(View.INVISIBLE);

        // Passes firstPressed through to toolbarVisibility as true or false.
        _fragmentTbar.toolbarVisibility(firstPressed?true:false);
		// Show the tools if the button was pressed, hide them otherwise
		if(firstPressed){
			_toolsLayout.startAnimation(_toolsAppearAnimation);
			_toolsLayout.setVisibility(View.VISIBLE);

			_fragmentTbar.setToolbarDown();
		}
		else{
			_toolsLayout.setVisibility(View.INVISIBLE);
			_fragmentTbar.setToolbarUp();
		}
	}

	private void resetTools(){
		_toolPen.setBackgroundResource(R.drawable.pen);
		_toolMarker.setBackgroundResource(R.drawable.marker);
		_toolEraser.setBackgroundResource(R.drawable.eraser);
	}
	/*
	 * Reset the dot button backgrounds after a touch
	 */
	protected void resetDots(){
		if(_currentTool!=TOOL_MARKER){
			// Reset to all other resources
			for( int i=0;i<penDotButtonEmptyResources.length;i++){
				dotButtonsArr.get(i).setBackgroundResource(penDotButtonEmptyResources[i]);
			}
			// Set resource when button selected
			dotButtonsArr.get(_indexSelected).setBackgroundResource(
														penDotColorResources
														[_currentColorIndex]
														[_indexSelected]
														);
		}
		else{
			for( int i=0;i<markerDotButtonEmptyResources.length;i++){
				dotButtonsArr.get(i).setBackgroundResource(markerDotButtonEmptyResources[i]);
			}
			// Set resource when button selected
			dotButtonsArr.get(_indexSelected).setBackgroundResource(
														markerDotColorResources
														[_currentColorIndex]
														[_indexSelected]
														);
		}
	}
	/**
	 * Same reset-then-highlight pattern for the eraser row. _indexSelected must be 0..2.
	 */
	protected void resetEraserDots(){
		Log.i("MYDEBUG","resetdot called");
		for( int i=0; i < eraserDotButtonResourcesOff.length ;i++ ){
			eraserButtonsArr.get(i).setBackgroundResource(eraserDotButtonResourcesOff[i]);
		}
		eraserButtonsArr.get(_indexSelected).setBackgroundResource(eraserDotButtonResourcesOn[_indexSelected]);
	}

	protected void setColorsOnVisibility(boolean visible){
		setButtonArrayVisibility(colorButtonsArrOn, visible);
	}

	protected void setColorsVisibility(boolean visible){
		setButtonArrayVisibility(colorButtonsArr, visible);
	}
	protected void setEraserDotsVisibility(boolean visible){
		// INVISIBLE rather than GONE, so the wheel layout keeps its space while the row is hidden.
		if(visible){
			_eraserDotsLayout.setVisibility(View.VISIBLE);
		}
		else{
			_eraserDotsLayout.setVisibility(View.INVISIBLE);
		}
	}
	protected void setColorDotsVisibility(boolean visible){
		setButtonArrayVisibility(dotButtonsArr, visible);
	}

	/**
	 * Hides with INVISIBLE so the buttons keep their positions in the wheel.
	 */
	protected void setButtonArrayVisibility(ArrayList<ImageButton> buttons, boolean visible){
		int visibility;
		if( visible){
			visibility = View.VISIBLE;
		}
		else{
			visibility = View.INVISIBLE;
		}
		for(ImageButton button : buttons){
			button.setVisibility(visibility);
		}
	}

	/**
	 * Returns the same Paint instance the wheel keeps changing. Callers see later tool, color and
	 * width changes, and their own changes to it affect the wheel.
	 */
	public Paint getPaint(){
		return _currentPaint;
	}

	public boolean isEraseMode(){
		return _isEraseMode;
	}

	public int getCurrentTool(){
		return _currentTool;
	}

	/**
	 * After a dot or tool click this is the density-scaled width from widthIds.
	 */
	public float getStrokeWidth(){
		return _currentPaint.getStrokeWidth();
	}

}
