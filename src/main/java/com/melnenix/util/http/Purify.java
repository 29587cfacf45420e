/*
 * Escapes strings for HTML, JavaScript string literals and HTTP headers by literal text
 * replacement.
 */
package com.melnenix.util.http;

public class Purify
{
	public static String toHtmlSafe(String s)
	{
		// Escaping runs before newlines become <br>, so the inserted tags are not themselves
		// escaped; null input gives an empty string.
		s = toUQString(s);
		return replaceAll(s, "\n", "<br>");
	}
	

	/**
	 * Scans left to right for non-overlapping literal matches and never rescans inserted text; for
	 * example replaceAll("aaa", "aa", "b") gives "ba".
	 */
	public static String replaceAll(String source, String search, String replace)
	{
		StringBuilder ret = new StringBuilder();
		int cur = 0;
		while (true)
		{
			final int i = source.indexOf(search, cur);
			if (i == -1)
			{
				ret.append(source.substring(cur));
				return ret.toString();
			}
			ret.append(source.substring(cur,i));
			ret.append(replace);
			cur = i + search.length();
		}
		//NOTREACHED
	}


	public static String makeJavascriptSafe(String src)
	{
		// Backslashes are doubled first, so none can escape the closing quote.
		src = replaceAll(src, "\\", "\\\\");
		// These run after the doubling, so the backslashes they insert stay single.
		src = replaceAll(src, "\n", "\\n");
		src = replaceAll(src, "\r", "\\r");
		src = replaceAll(src, "\"", " ");
		src = replaceAll(src, "'", "`");
		return src;
	}


	/**
	 * Removes every CR and LF character so the value cannot begin a new header line; null is
	 * returned unchanged.
	 */
	public static String cleanHttpHeader(String s)
	{
		if (null != s)
			return s.replaceAll("[\\r\\n]", "");
		return null;
	}

	/**
	 * Escapes HTML special characters and the euro sign, leaving existing entities intact.
	 */
	private static String toUQString(String value)
	{
		// Returns the same string when none of the five escaped characters occurs.
		if (null == value) return "";
		if (-1 == value.indexOf('"',0) && -1 == value.indexOf('&',0) && -1 == value.indexOf('<',0) && -1 == value.indexOf('\u20AC') && -1 == value.indexOf('>',0))
			return value;

		char c = '\0';
		StringBuilder out = new StringBuilder(Math.max(value.length(),16));

		for (int i = 0; i < value.length(); i++)
		{
			c = value.charAt(i);
			switch (c)
			{
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				// An '&' that already starts a known entity is kept. Example: "&amp;" stays, "& x"
				// becomes "&amp; x".
				if (value.indexOf("&quot;",i) != i && value.indexOf("&amp;",i)  != i && value.indexOf("&lt;",i)   != i && value.indexOf("&gt;",i)   != i && value.indexOf("&euro;",i) != i &&  value.indexOf("&nbsp;",i) != i)
			{
					out.append("&amp;");
			}
				else
					out.append(c);
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\u20AC':
				out.append("&euro;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}	
}
