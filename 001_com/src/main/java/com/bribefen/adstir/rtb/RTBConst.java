/*
 * Builds the page that RTBView loads: a fixed HTML string with five %s slots for String.format,
 * with the ad server's script URL built in. The page's script, not Java, fetches and shows the ad.
 */
package com.bribefen.adstir.rtb;

/**
 * The page that RTBView loads into its WebView.
 */
public class RTBConst {
	/**
	 * The RTB ad server's script: it answers with a call of adstir_rtb_show, given the ad's HTML
	 * or null when it has none.
	 */
	static final String RTB_SCRIPT_URL = "http://rtb.adserver.example/ad.js";

	/**
	 * A format string for five values: the kind ("app"), the media id, the spot number, the
	 * encrypted uid and the origin package. Its script asks the RTB ad server for the ad of that
	 * media and spot, shows it, and tells RTBView through adstir_rtb_android.setAdStatus: "1" on a
	 * fill, "-1" on none or when the server can't be reached.
	 */
	public static String rtbViewString() {
		// adstir_rtb_show is defined before the script element is appended, because the loaded
		// script calls it. Each value is URL-encoded into the query, so a media of "A B" goes as
		// media=A%20B. A load error reports "-1", the same as an empty answer. Formatting with
		// fewer than five values throws.
		return "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
				+ "<style>body{margin:0;padding:0;}</style></head><body><div id=\"adstir_rtb\"></div>"
				+ "<script type=\"text/javascript\">"
				+ "function adstir_rtb_show(ad){"
				+ "if(ad){document.getElementById(\"adstir_rtb\").innerHTML=ad;adstir_rtb_android.setAdStatus(\"1\");}"
				+ "else{adstir_rtb_android.setAdStatus(\"-1\");}}"
				+ "(function(){var p={kind:\"%s\",media:\"%s\",spot:\"%s\",uid:\"%s\",origin:\"%s\"},q=[];"
				+ "for(var k in p){q.push(k+\"=\"+encodeURIComponent(p[k]));}"
				+ "var s=document.createElement(\"script\");s.type=\"text/javascript\";"
				+ "s.onerror=function(){adstir_rtb_android.setAdStatus(\"-1\");};"
				+ "s.src=\"" + RTB_SCRIPT_URL + "?\"+q.join(\"&\");document.body.appendChild(s);})();"
				+ "</script></body></html>";
	}
}
