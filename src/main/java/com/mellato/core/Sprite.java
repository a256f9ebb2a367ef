package com.mellato.core;

import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * @brief Sprite: frames cut from one image (and its mirror), an animation sequence of phases,
 * per-phase offsets and chained sprites, as Core.loadResources and makeAnimSequence build them.
 */
public class Sprite
{
	/**
	 * @brief [0] the image, [1] its mirror (may be the same object)
	 */
	public TrantorImage[] spriteImages;
	public int frameWidth;
	public int frameHeight;
	/**
	 * @brief Pixels of an alpha-converted sprite, rows of scanLength
	 */
	public int scanLength;
	public int[] spriteARGBdata;
	public boolean isAlphaEnabled;
	/**
	 * @brief Clip regions, rows of x, y, width, height, x + width, y + height
	 */
	public static int[][] clipRegionAreas;
	private int[] animSequence;
	private int loopFrame;
	private int[][] framesInfo;
	private Sprite[] chainSprites;
	private int[][] offsetData;
	private int currentPhase;

	/**
	 * The array is kept, not copied: Core fills it after the sprite is made.
	 */
	public Sprite(TrantorImage[] images, int frameWidth, int frameHeight)
	{
		spriteImages = images;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	/**
	 * @brief One frame: the whole image
	 */
	public Sprite(TrantorImage image)
	{
		this(new TrantorImage[] {image, image}, image.getWidth(), image.getHeight());
		init(new int[] {0}, 1, new int[][] {{0, 0, 0, 0, 0, 0, frameWidth, frameHeight}}, new Sprite[1], new int[1][2]);
	}

	/**
	 * @param animSequence frame index of each phase
	 * @param loopFrame phase the animation goes on at after the last one
	 * @param framesInfo per frame: x in the image, x in the mirror, y, x offset, right gap, y offset, width, height
	 * @param chainSprites per phase: chained sprite or null
	 * @param offsetData per phase: x and y offsets, then (6 columns) chain-only flag, chain x and y offsets, chain frame id or -1
	 */
	public void init(int[] animSequence, int loopFrame, int[][] framesInfo, Sprite[] chainSprites, int[][] offsetData)
	{
		this.animSequence = animSequence;
		this.loopFrame = loopFrame;
		this.framesInfo = framesInfo;
		this.chainSprites = chainSprites;
		this.offsetData = offsetData;
		currentPhase = 0;
	}

	/**
	 * @brief Types 0..7 are framesInfo columns of the phase's frame, 100 and 101 the phase's x and y offsets
	 */
	public int getSpriteInfo(int type, int phase)
	{
		if(type >= 100) return offsetData[phase][type - 100];
		return framesInfo[animSequence[phase]][type];
	}

	public void setSpriteInfo(int type, int phase, int value)
	{
		if(type >= 100) offsetData[phase][type - 100] = value;
		else framesInfo[animSequence[phase]][type] = value;
	}

	public void draw(TrantorGraphics g, int x, int y, int clipRegion)
	{
		drawPhaseByDirection(g, x, y, currentPhase, 0, clipRegion);
	}

	public void drawPhase(TrantorGraphics g, int x, int y, int phase, int clipRegion)
	{
		drawPhaseByDirection(g, x, y, phase, 0, clipRegion);
	}

	/**
	 * @param direction 1 draws from the mirror image
	 * @param clipRegion -1 keeps the graphics' clip, else that region's rectangle is set
	 */
	public void drawPhaseByDirection(TrantorGraphics g, int x, int y, int phase, int direction, int clipRegion)
	{
		if(clipRegion != -1) setClipRegionArea(g, clipRegion);
		int[] phaseOffsets = offsetData[phase];
		x += phaseOffsets[0];
		y += phaseOffsets[1];
		// Rows of 2 columns (no stored sequence) have no chain data
		boolean chainOnly = phaseOffsets.length > 2 && phaseOffsets[2] == 1;
		if(!chainOnly) drawFrame(g, x, y, animSequence[phase], direction);
		Sprite chain = chainSprites[phase];
		if(chain != null)
		{
			// Without a frame id the chained sprite shows its own current phase
			int chainFrame = phaseOffsets[5] != -1 ? phaseOffsets[5] : chain.animSequence[chain.currentPhase];
			chain.drawFrame(g, x + phaseOffsets[3], y + phaseOffsets[4], chainFrame, direction);
		}
	}

	private void drawFrame(TrantorGraphics g, int x, int y, int frame, int direction)
	{
		int[] f = framesInfo[frame];
		if(direction == 1)
		{
			// In the mirror the right gap becomes the left offset
			g.drawRegion(spriteImages[1], f[1], f[2], f[6], f[7], x + f[4], y + f[5]);
		}
		else if(isAlphaEnabled)
		{
			g.drawRGB(spriteARGBdata, f[2] * scanLength + f[0], scanLength, x + f[3], y + f[5], f[6], f[7]);
		}
		else
		{
			g.drawRegion(spriteImages[0], f[0], f[2], f[6], f[7], x + f[3], y + f[5]);
		}
	}

	public void animSprite(int step)
	{
		currentPhase = animSpriteMulti(currentPhase, step);
	}

	/**
	 * @brief Returns the phase after the given one; the sprite is not touched
	 */
	public int animSpriteMulti(int phase, int step)
	{
		phase += step;
		if(phase > getLastFrameIndex())
			phase = (loopFrame >= 0 && loopFrame <= getLastFrameIndex()) ? loopFrame : 0;
		else if(phase < 0)
			phase = getLastFrameIndex();
		return phase;
	}

	public void setPhase(int phase)
	{
		currentPhase = phase;
	}

	public int getCurrentPhase()
	{
		return currentPhase;
	}

	/**
	 * @brief Index of the last phase
	 */
	public int getLastFrameIndex()
	{
		return animSequence.length - 1;
	}

	/**
	 * @brief Copies the image's pixels into spriteARGBdata, each visible pixel with the given alpha
	 */
	public void convertSpriteToAlpha(int alpha)
	{
		int width = spriteImages[0].getWidth();
		int height = spriteImages[0].getHeight();
		scanLength = width;
		spriteARGBdata = new int[width * height];
		spriteImages[0].getImage().getPixels(spriteARGBdata, 0, width, 0, 0, width, height);
		for(int i = 0; i < spriteARGBdata.length; i++)
		{
			if((spriteARGBdata[i] & 0xFF000000) != 0)
				spriteARGBdata[i] = (spriteARGBdata[i] & 0x00FFFFFF) | (alpha << 24);
		}
		isAlphaEnabled = true;
	}

	public static void createClipRegionAreas(int quantity)
	{
		clipRegionAreas = new int[quantity][6];
	}

	public static void initClipRegionArea(int index, int x, int y, int width, int height)
	{
		int[] area = clipRegionAreas[index];
		area[0] = x;
		area[1] = y;
		area[2] = width;
		area[3] = height;
		area[4] = x + width;
		area[5] = y + height;
	}

	public static void setClipRegionArea(TrantorGraphics g, int index)
	{
		int[] area = clipRegionAreas[index];
		g.setClip(area[0], area[1], area[2], area[3]);
	}
}
