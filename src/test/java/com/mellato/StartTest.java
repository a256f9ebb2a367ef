/*
 * Launches the game on a 480x800 host and checks that it starts: loopMode turns positive within 20
 * s, assets come from the "480x800" folder, the surface holder has had frames posted and a
 * screenshot is 480 wide.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	private GameHost host;

	@After
	public void end()
	{
		if (host != null)
			host.finish();
	}

	@Test
	public void theActivityGetsItsSurfaceAndRunsFrames()
	{
		host = new GameHost(480, 800).launch();
		assertTrue(host.waitFor(() -> host.game().loopMode > 0, 20000));
		assertEquals("480x800", host.game().assetsSizeFolder);
		assertTrue(host.holder.framesPosted > 0);
		Bitmap screen = host.shot();
		assertEquals(480, screen.getWidth());
	}
}
