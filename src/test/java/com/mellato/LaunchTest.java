/*
 * Walks a first launch through window 25 (language) and window 1 (sound) to the main menu, window
 * 2, by tapping item 0 each time. A second launch on the same preferences must open window 2
 * directly, with music playing.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest
{
	private GameHost host;

	@After
	public void end()
	{
		if (host != null)
			host.finish();
	}

	@Test
	public void firstLaunchAsksLanguageAndSoundAndALaterLaunchOpensTheMenuWithMusic()
	{
		host = new GameHost(480, 800).launch();
		assertTrue(host.loaded());
		assertEquals(25, host.game().winRef.windowIndex);
		host.tapItem(0);
		assertTrue(host.waitFor(() -> host.game().winRef.windowIndex == 1, 3000));
		host.tapItem(0);
		assertTrue(host.waitFor(() -> host.game().winRef.windowIndex == 2, 3000));

		host.finish();
		// launch() builds a new activity; only the stored preferences carry over, and they make
		// the game skip windows 25 and 1.
		host.launch();
		assertTrue(host.loaded());
		assertEquals(2, host.game().winRef.windowIndex);
		assertTrue(host.waitFor(host::musicPlaying, 3000));
	}
}
