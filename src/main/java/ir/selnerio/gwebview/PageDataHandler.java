/*
 * Rewrites an HTML page string when Configs.USE_CHROME is false, and returns it unchanged
 * otherwise. overallChanges applies its substitutions in a fixed order: first collection-call
 * syntax, then two passes that turn column-defining table rows into colgroup elements, then script
 * clean-up and helper functions added to the head. Subclasses supply handle and inlineFeed.
 */
package ir.selnerio.gwebview;

import ir.selnerio.golestanapp.utils.Configs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PageDataHandler {

	public String overallChanges(String stringBuffer) {
		if (Configs.USE_CHROME)
			return stringBuffer;

		// Turn IE-style collection calls like rows(0) into index access rows[0]
		stringBuffer = stringBuffer.replaceAll(
				".childNodes\\(([0-9A-Za-z-_.\\+'\\s]+)\\)", ".childNodes[$1]")
				.replaceAll(".rows\\(([0-9A-Za-z-_.\\+'\\s]+)\\)",
						".rows[$1]")
				.replaceAll(".cells\\(([0-9A-Za-z-_.\\+'\\s]+)\\)",
						".cells[$1]")
				.replaceAll(".attributes\\(([0-9A-Za-z-_.\\+'\\s]+)\\)",
						".attributes[$1]")
				.replaceAll("document.images\\((.*?)\\)",
						"document.images[$1]")
				.replace(".insertCell()", ".insertCell(-1)")
				.replace(".insertRow()", ".insertRow(-1)");

		/*
		 * Title rows and hidden rows that only define column widths are
		 * replaced by an equivalent <colgroup> of <col> elements.
		 */
		int index = 0;

		// Each pass compiles the pattern anew and searches from index, so rows already replaced or
		// skipped are not matched again.
		do {
			Pattern cotPattern = Pattern
					.compile(
							"<(TR|tr)([\\s\\d]*)(class=[\"|']title2[\"|']|[STYLE|style]=[\"|'][DISPLAY|display]:[NONE:none][\"|'])>(.*?)</(TR|tr)>",
							Pattern.DOTALL);
			Matcher cotMatcher = cotPattern.matcher(stringBuffer);
			if (cotMatcher.find(index)) {
				String cotStr = cotMatcher.group(4);
				// Moving index past a skipped row stops the loop from finding the same row with a
				// select in it forever.
				index = cotMatcher.end();
				if (cotStr.toLowerCase().contains("<select"))
					continue;
				// Only cells whose text is digits or whitespace become col elements carrying the
				// cell's attributes, so <td width="40">5</td> becomes <col  width="40" />.
				cotStr = cotStr.replaceAll("<(TD|td)(.*?)>([\\d\\s]*)</(TD|td)>",
						"<col $2 />");
				String refinedStr = "<colgroup>" + cotStr + "</colgroup>";
				
				stringBuffer = stringBuffer.substring(0,
						cotMatcher.start())
						+ refinedStr
						+ stringBuffer.substring(cotMatcher.end());
				// The search resumes right after the replacement, in the changed string.
				index = cotMatcher.start() + refinedStr.length();
				continue;
			}
			break;
		} while (true);

		// Repeat while a hidden row holding nothing but cells was replaced
		boolean replaced;
		// After each replacement the matcher still points into the old string, so the search
		// restarts on the new one until a full pass replaces nothing.
		do {
			replaced = false;

			Pattern cotPattern2 = Pattern.compile(
					"(?i)<TR STYLE=\"DISPLAY:NONE\">(.*?)</(TR|tr)>",
					Pattern.DOTALL);
			Matcher cotMatcher2 = cotPattern2.matcher(stringBuffer);
			while (cotMatcher2.find()) {
				String cotStr = cotMatcher2.group(1);

				int index3 = 0;
				boolean continueChecking = true;
				// Every tag after the first character must start with td or /t, and a row holding
				// any other tag is left as it is.
				while ((index3 = cotStr.indexOf("<", index3 + 1)) != -1) {
					if (cotStr.length() <= index3 + 2)
						continue;
					String substring = cotStr.substring(index3 + 1,
							index3 + 3).toLowerCase();
					if (!substring.equals("td") && !substring.equals("/t"))
						continueChecking = false;
				}
				if (!continueChecking) {
					continue;
				}
				
				cotStr = cotStr.replaceAll("<(TD|td)(.*?)>([\\d\\s]*)</(TD|td)>",
						"<col $2 />");
				String refinedStr = "<colgroup>" + cotStr + "</colgroup>";
				
				stringBuffer = stringBuffer.substring(0,
						cotMatcher2.start())
						+ refinedStr
						+ stringBuffer.substring(cotMatcher2.end());

				replaced = true;
				break;
			}
		} while (replaced);

		// Removes focus calls on F20851, maps document.all.tags to getElementsByTagName, and adds
		// enable_Butt and disable_Butt just before the closing head tag in either letter case.
		stringBuffer = stringBuffer
				.replace("F20851.SetFocus();", "")
				.replace("F20851.SetFocus(true);", "")
				.replace("F20851.focus();", "")
				.replace("document.all.tags(",
						"document.getElementsByTagName(")
				.replace(
						"</head>",
						"<script>function enable_Butt(btn){btn.disabled=false;};"
								+ "function disable_Butt(btn){btn.disabled=true;}</script></head>")
				.replace(
						"</HEAD>",
						"<script>function enable_Butt(btn){btn.disabled=false;};"
								+ "function disable_Butt(btn){btn.disabled=true;}</script></HEAD>");

		return stringBuffer;
	}

	public abstract void handle(String url);

	public abstract String inlineFeed(String url, String feed);

}
