/*
 * Checks Sprite drawing, clipping and animation by drawing into a 20x20 Bitmap through
 * TrantorGraphics and reading single pixels back. setUp gives one sprite four 4x4 frames over two
 * two-colour images. Only frame 1 has offsets and only phase 1 has a position offset, so each
 * expected pixel can be traced from framesInfo to the screen. Unpainted pixels read 0 because a
 * new Bitmap is fully transparent.
 */
package com.mellato.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The engine's drawing and animation rules, read as pixels on a Bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SpriteTest
{
	private Bitmap screen;
	private TrantorGraphics g;
	private Sprite sprite;

	// 8x4 image, row 0 white, below it the left half in one colour and the right half in another
	private static TrantorImage image(int left, int right)
	{
		TrantorImage img = TrantorImage.createImage(8, 4);
		Canvas c = new Canvas(img.getImage());
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 1, 4, 4, p);
		p.setColor(right);
		c.drawRect(4, 1, 8, 4, p);
		p.setColor(Color.WHITE);
		c.drawRect(0, 0, 8, 1, p);
		return img;
	}

	@Before
	public void setUp()
	{
		screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// g paints into screen, so every assertion reads what the sprite or fill left there.
		g = new TrantorGraphics(new Canvas(screen));
		sprite = new Sprite(new TrantorImage[] {image(Color.RED, Color.GREEN), image(Color.BLUE, Color.YELLOW)}, 4, 4);
		// Frame 1: x 4 (mirror x 0), y 1, x offset 2, right gap 1, y offset 3, 2x2; phase 1 is offset by 5, 6
		int[][] framesInfo = {{0, 4, 0, 0, 0, 0, 4, 4}, {4, 0, 1, 2, 1, 3, 2, 2}, {0, 4, 0, 0, 0, 0, 4, 4}, {0, 4, 0, 0, 0, 0, 4, 4}};
		// Loop frame 2 is the phase that animSprite returns to after the last phase.
		sprite.init(new int[] {0, 1, 2, 3}, 2, framesInfo, new Sprite[4], new int[][] {{0, 0}, {5, 6}, {0, 0}, {0, 0}});
	}

	@Test
	public void framesCutTheirRectangleAtTheirOffsetsAndTheMirrorUsesColumn1()
	{
		// Phase 1 cuts the 2x2 block at (4,1) of the first image, which is green. It lands at x
		// 0+5+2 = 7 and y 0+6+3 = 9, so (7,9) to (8,10) are green and (6,9), (9,10) and (7,11)
		// just outside stay empty.
		sprite.drawPhase(g, 0, 0, 1, -1);
		assertEquals(Color.GREEN, screen.getPixel(7, 9));
		assertEquals(Color.GREEN, screen.getPixel(8, 10));
		assertEquals(0, screen.getPixel(6, 9));
		assertEquals(0, screen.getPixel(9, 10));
		assertEquals(0, screen.getPixel(7, 11));

		screen.eraseColor(0);
		// Direction 1 cuts at column 1's x 0 in the second image, which is blue. It places the
		// frame at 5+1 = 6, with the right gap taking the place of the x offset.
		sprite.drawPhaseByDirection(g, 0, 0, 1, 1, -1);
		assertEquals(Color.BLUE, screen.getPixel(6, 9));
		assertEquals(Color.BLUE, screen.getPixel(7, 10));
		assertEquals(0, screen.getPixel(8, 9));
	}

	@Test
	public void setClipReplacesTheClipAndRegionMinusOneKeepsIt()
	{
		g.setClip(0, 0, 1, 1);
		// Had the clips intersected, the result would be empty and (12,12) would stay 0.
		g.setClip(10, 10, 5, 5);
		// An RGB value without alpha still paints opaque Color.GREEN.
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 20, 20);
		assertEquals(0, screen.getPixel(0, 0));
		assertEquals(Color.GREEN, screen.getPixel(12, 12));

		Sprite.createClipRegionAreas(2);
		Sprite.initClipRegionArea(1, 0, 0, 2, 20);
		// Region 1 is 2 pixels wide and replaces g's clip at (10,10). That is why red shows at
		// (1,1) but not at (3,1).
		sprite.drawPhase(g, 0, 0, 0, 1);
		assertEquals(Color.RED, screen.getPixel(1, 1));
		assertEquals(0, screen.getPixel(3, 1));
		// Region -1 leaves region 1's clip in place, so column 3 stays cut.
		sprite.drawPhase(g, 0, 4, 0, -1);
		assertEquals(Color.RED, screen.getPixel(1, 5));
		assertEquals(0, screen.getPixel(3, 5));
	}

	@Test
	public void animationLoopsAtLoopFrameOrWrapsAndStepsBackToTheLastPhase()
	{
		sprite.setPhase(3);
		sprite.animSprite(1);
		assertEquals(2, sprite.getCurrentPhase());
		// Stepping back from 0 wraps to the last phase, 3. That phase is returned without moving
		// the current phase.
		assertEquals(3, sprite.animSpriteMulti(0, -1));
		assertEquals(2, sprite.getCurrentPhase());

		// A loop frame that is no phase starts again at 0
		sprite.init(new int[] {0, 1, 2, 3}, 4, new int[4][8], new Sprite[4], new int[4][2]);
		// 4 is no phase index, so stepping past phase 3 starts again at 0.
		assertEquals(0, sprite.animSpriteMulti(3, 1));
	}

	@Test
	public void alphaConversionSetsTheAlphaOfVisiblePixelsOnly()
	{
		TrantorImage img = TrantorImage.createImage(2, 1);
		img.getImage().setPixel(0, 0, Color.RED);
		Sprite alphaSprite = new Sprite(img);
		alphaSprite.convertSpriteToAlpha(0x80);
		// Red's alpha 0xFF becomes 0x80, while the transparent pixel keeps alpha 0.
		assertEquals(0x80FF0000, alphaSprite.spriteARGBdata[0]);
		assertEquals(0, alphaSprite.spriteARGBdata[1]);

		alphaSprite.drawPhase(g, 3, 3, 0, -1);
		assertEquals(0x80, Color.alpha(screen.getPixel(3, 3)));
		assertEquals(0, screen.getPixel(4, 3));
	}
}
