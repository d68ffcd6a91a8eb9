/*
 * Shows an about screen: it builds a version line from the package manager, fills the layout's
 * optional text views from string resources, and turns several of them into clickable HTML links.
 * It registers a handler with the application so that an application-wide kill message closes this
 * screen. It records the login status at creation so that onResume can close the screen if the
 * user has since logged out. onCreate sets the content view before any findViewById lookup,
 * because those lookups search that layout.
 */
package com.mibevo.MibevoClient.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;

public class About  extends ActivityWithOptions
{
    /**
     * Login status taken once in onCreate; it stays false when getApplication gives no
     * application, which also hides the logout option.
     */
    boolean loggedIn = false;
    private final String     TAG = "About";
    /**
     * Registered with the application under TAG; only KILL_APPLICATION is acted on, and any other
     * message is ignored.
     */
    final Handler message_handler = new Handler() 
	{
		public void handleMessage(Message message) 
		{
			if (message.what == MessageIDs.KILL_APPLICATION)
			{
				Log.d(TAG, "got kill application message");
				finish();
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        ApplicationJni app = (ApplicationJni)getApplication();
        if (app != null) 
        {
            app.addApplicationWideMessageHandler(TAG, message_handler);
            loggedIn = app.checkLoginStatus();
            
        }
        String about_version;
        
        // Joins the version label resource and versionName with one space, so a versionName of 2.1
        // gives the label followed by " 2.1".
        try {
        	about_version = String.format("%s %s", getString(R.string.about_version),
                    getPackageManager().getPackageInfo(getApplicationInfo().packageName,
                                                       0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			// Fallback used when the package manager cannot find this package's own info, so the
			// version view still gets text.
			about_version = String.format("Version: Unknown");
		}
		setContentView(R.layout.about);
        super.setBackActivity(true);
		
      TextView version = (TextView) this.findViewById(R.id.version_view);
      version.setText(about_version);
      
      
	 // One LinkMovementMethod instance is shared by every link-bearing view; without it the
	 // anchors would render but not respond to taps.
	 MovementMethod themovementmethod = LinkMovementMethod.getInstance();

     TextView tvabout_product =   (TextView)this.findViewById(R.id.about_product); 
	
	// Every lookup is null-checked, so a layout without a given view simply skips that section.
	if (tvabout_product != null) 
	{
		String about_product = getString(R.string.about_product)+
							getString(R.string.about_product2)+
							getString(R.string.about_product3)+
							"<br/><br/>"+
							getString(R.string.about_product4);
  		// String.replace swaps every literal "%1" for an anchor tag; this is plain text
  		// substitution, not format processing.
  		about_product = about_product.replace("%1", "<a href=http://www.conferapp.example/help >www.conferapp.example/help</a>");
		tvabout_product.setMovementMethod(themovementmethod);
  		tvabout_product.setText(Html.fromHtml(about_product));    		
	}

	TextView tvabout_header_email = (TextView)this.findViewById(R.id.about_header_email);
     if (tvabout_header_email != null) {
     	tvabout_header_email.setText(getString(R.string.about_header_email) + ": " + getString(R.string.about_email));        	
     }

    TextView tvabout_header_phone = (TextView)this.findViewById(R.id.about_header_phone);
    if (tvabout_header_phone != null) 
    {
    	tvabout_header_phone.setText(getString(R.string.about_header_phone) + ": " + getString(R.string.about_phone));        	
	}

    TextView tvabout_header_intphone = (TextView)this.findViewById(R.id.about_header_intphone);
    if (tvabout_header_intphone != null) 
    {
    	tvabout_header_intphone.setText(getString(R.string.about_header_intphone) + ": " + getString(R.string.about_intphone));        	
	}

	TextView tvabout_header_url =   (TextView)this.findViewById(R.id.about_content_url); 
	if (tvabout_header_url != null) 
	{
	  	tvabout_header_url.setMovementMethod(themovementmethod);
		tvabout_header_url.setText(Html.fromHtml(getResources().getString(R.string.about_header_url)));    		
	}
	
	TextView tvabout_content_viewlicenseagreement =   (TextView)this.findViewById(R.id.about_content_viewlicenseagreement); 
	if (tvabout_content_viewlicenseagreement != null) 
	{
		String licenseagreement = String.format("<a href=http://www.conferapp.example/eula>%s</a>", getString(R.string.about_viewlicenceagreement));
		tvabout_content_viewlicenseagreement.setMovementMethod(themovementmethod);
  		tvabout_content_viewlicenseagreement.setText(Html.fromHtml(licenseagreement));    		
	}
	
	TextView tvabout_content_patent =   (TextView)this.findViewById(R.id.about_content_patent); 
	if (tvabout_content_patent != null) 
	{
		String about_patent = getString(R.string.about_patent);
		// The literal "%1s" placeholder becomes a line-broken anchor, and the next replace wraps
		// the bare attributions address in an anchor of its own.
		about_patent = about_patent.replace("%1s",
							"<br/><a href=http://www.conferapp.example/about/patent-notices >http://www.conferapp.example/about/patent-notice</a><br/>");
		about_patent = about_patent.replace("http://www.conferapp.example/wp-content/uploads/OSS-Attributions.pdf",
							"<br/><a href=\"http://www.conferapp.example/wp-content/uploads/OSS-Attributions.pdf\">http://www.conferapp.example/wp-content/uploads/OSS-Attributions.pdf</a><br/>");
  		tvabout_content_patent.setMovementMethod(themovementmethod);
  		tvabout_content_patent.setText(Html.fromHtml(about_patent));    		
	}
        
    TextView tvabout_content_patent2 =   (TextView)this.findViewById(R.id.about_content_patent2); 
    if (tvabout_content_patent2 != null) 
    {
        	String about_patent2 = getString(R.string.about_patent2);
        	tvabout_content_patent2.setMovementMethod(themovementmethod);
        	tvabout_content_patent2.setText(Html.fromHtml(about_patent2));    		
    
    }
    
        // actionBar is inherited; the title is set before onCreatePost runs, and room state and
        // animations are set after it.
        actionBar.setTitle(R.string.about_menu);
        
        super.onCreatePost();  
        actionBar.setSchedRoomActive(false);
        actionBar.setAnimations(0, android.R.anim.fade_out);
        
        // The logout option is hidden when no application was found or the user was not logged in
        // at creation.
        if ((null == app) || !loggedIn) {
        	super.hideMenuOption(R.id.menubar_options_logout_layout);	
        }
	    
    }
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    	// Closes the screen if the user was logged in at creation but the application now reports
    	// no login; the return skips any further work.
    	if (loggedIn && !app.checkLoginStatus()) {
    		finish();
    		return ; 
    	 }
    	
    }
}
