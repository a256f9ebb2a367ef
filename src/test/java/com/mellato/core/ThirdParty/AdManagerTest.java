/*
 * Feeds hand-built ad answers to AdManager and checks the banner and click URLs it pulls out, with
 * escaped ampersands decoded. It also checks the client id that the next request URL carries.
 */
package com.mellato.core.ThirdParty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdManagerTest
{
	private static String response(String code, String cid)
	{
		return "<tns:Response Error=\"" + code + "\"><tns:Client Id=\"" + cid + "\"/><tns:Ad>"
			+ "<tns:URL>http://ads.example/click?c=1&amp;d=2</tns:URL>"
			+ "<tns:Image>http://ads.example/b.png?w=1&amp;amp;h=2</tns:Image></tns:Ad></tns:Response>";
	}

	@Test
	public void responseGivesBannerAndClientIdForNextRequest()
	{
		AdManager adMan = new AdManager("Game", 5, 240, 320);
		// Before any answer has been read, the request sends client id -1.
		assertTrue(adMan.getRequestURL().contains("&cid=-1&"));

		// The doubly escaped ampersand in the image URL also comes out as a single '&'.
		assertEquals("http://ads.example/b.png?w=1&h=2", adMan.getBannerImageURL(response("OK", "42")));
		assertEquals("http://ads.example/click?c=1&d=2", adMan.getClickURL());
		// The constructor's 240 and 320 go out as w and h, and po carries its 5.
		assertTrue(adMan.getRequestURL().endsWith("?aid=Game&v=2.0.1-J2ME-1.0.9&cid=42&po=5&h=320&w=240&f=4"));

		// Any other code gives no banner, but its client id is still sent next.
		assertEquals("", adMan.getBannerImageURL(response("No Ad", "43")));
		assertTrue(adMan.getRequestURL().contains("&cid=43&"));

		String truncated = response("OK", "44");
		// Cutting the answer before the closing image tag leaves no banner URL.
		assertEquals("", adMan.getBannerImageURL(truncated.substring(0, truncated.indexOf("</tns:Image>"))));
		assertEquals("", adMan.getBannerImageURL("<html>Service unavailable</html>"));
	}
}
