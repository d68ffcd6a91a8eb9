/*
 * Turns button text with {BOLD}/{ENDBOLD} markers and a [MEMBER] placeholder into styled text by
 * running the result through Android's HTML parser.
 */
package com.mibevo.MibevoClient.gui;

import android.text.Html;
import android.text.Spanned;

public class StringFormatting {

	public static Spanned formatButtonText(String text, String memberName)
	{
		// Turn replacement strings into HTML tags
		String htmlText;
		htmlText = text.replace("{BOLD}", "<b>");
		htmlText = htmlText.replace("{ENDBOLD}", "</b>");
		htmlText = htmlText.replace("[MEMBER]", memberName);

		return Html.fromHtml(htmlText);		
	}
	
}
