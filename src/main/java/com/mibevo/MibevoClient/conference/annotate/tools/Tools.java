package com.mibevo.MibevoClient.conference.annotate.tools;

import com.mibevo.MibevoClient.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {

	/**
	 * get the icon of the file 
	 * @param name
	 * @return
	 */
	public static int getIconFromName(String name){
		
		// Checks run in order and the first match wins. A name that matches none gets blank_icon.
		if (validate(name, DOC_ICON))
			return R.drawable.doc_icon;
		else if(validate(name, HTML_ICON))
			return R.drawable.html_icon;
		else if (validate(name, PDF_ICON))
			return R.drawable.pdf_icon;
		else if (validate(name, PPT_ICON))
			return R.drawable.ppt_icon;
		else if (validate(name, XLS_ICON))
			return R.drawable.xls_icon;
		else if (validate(name, TXT_ICON))
			return R.drawable.txt_icon;	
		else
			return R.drawable.blank_icon;
		
	}
	
	
	/**Image pattern**/
	private static String IMAGE_PATERN = "(\\.png$|\\.jpg$|\\.bmp$|\\.gif$)"; 

	/**
	 * Doc icon
	 */
	private static String DOC_ICON = "(\\.doc$|\\.docx$)";

	/**
	 * Html icon
	 */
	private static String  HTML_ICON = "\\.html$";

	/**
	 * PDF icon
	 */
	private static String PDF_ICON = "\\.pdf$";

	/**
	 * PPT icon
	 */
	private static String  PPT_ICON =  "(\\.ppt$|\\.pps$|\\.pptx$)";
	
	/**
	 * Excel icon
	 */
	private static String XLS_ICON = "(\\.xls$|\\.xlsx$)";

	/**
	 * Text Icon
	 */
	private static String TXT_ICON = "\\.txt$";

	/**
	 * Validates the string 
	 * @param name
	 * @param pattern
	 * @return
	 */
	public static boolean validate(String name, String pattern)
	{
		
		// The pattern is compiled on every call. With find() and $, it only has to match the end
		// of the lowercased name, so "Report.PDF" matches ".pdf$".
		Pattern patterns  = Pattern.compile(pattern);
		// name must not be null.
		Matcher m = patterns.matcher(name.toLowerCase());
		return m.find();
	
	}
	
	/**
	 * Is image
	 * @param path
	 * @return
	 */
	public static boolean isImage(String path) {	
		// path must not be null. Matching is on the lowercased path's ending, as in validate.
		Pattern pattern = Pattern.compile(IMAGE_PATERN);
		Matcher m =  pattern.matcher(path.toLowerCase());
		return m.find();	
	}
}
