package com.adventnet.appmanager.util;

import org.jsoup.parser.Parser;

public class AMSecurityUtil {

	/**
	 * The text with its HTML entities (&amp;quot; and the like) decoded; null stays null.
	 */
	public static String decodeHTML(String text) {
		return text == null ? null : Parser.unescapeEntities(text, false);
	}
}
