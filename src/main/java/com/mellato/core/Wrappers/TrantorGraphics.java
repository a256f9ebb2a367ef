package com.mellato.core.Wrappers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * @brief The engine's graphics over an android.graphics.Canvas
 */
public class TrantorGraphics
{
	/**
	 * @brief drawImage anchors (TOP|LEFT puts the image's top-left at x, y)
	 */
	public static final int LEFT = 4;
	public static final int TOP = 16;

	private Canvas canvas;
	private final Paint fillPaint = new Paint();
	private final Paint strokePaint = new Paint();
	private final Paint imagePaint = new Paint();
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final RectF roundRect = new RectF();
	// Save count taken before the current clip, -1 while no clip is set
	private int clipSaveCount = -1;

	public TrantorGraphics()
	{
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		setColor(0);
	}

	public TrantorGraphics(Canvas canvas)
	{
		this();
		setGraphics(canvas);
	}

	/**
	 * @brief Takes a new canvas (each frame)
	 */
	public void setGraphics(Canvas canvas)
	{
		this.canvas = canvas;
		clipSaveCount = -1;
	}

	/**
	 * @brief Colour as 0xRRGGBB, drawn opaque
	 */
	public void setColor(int color)
	{
		fillPaint.setColor(0xFF000000 | color);
		strokePaint.setColor(0xFF000000 | color);
	}

	/**
	 * @brief Replaces the clip, it does not intersect with the last one
	 */
	public void setClip(int x, int y, int width, int height)
	{
		if(clipSaveCount != -1) canvas.restoreToCount(clipSaveCount);
		clipSaveCount = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		canvas.drawRect(x, y, x + width, y + height, fillPaint);
	}

	public void drawRect(int x, int y, int width, int height)
	{
		canvas.drawRect(x, y, x + width, y + height, strokePaint);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		roundRect.set(x, y, x + width, y + height);
		canvas.drawRoundRect(roundRect, arcWidth / 2f, arcHeight / 2f, fillPaint);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		canvas.drawLine(x1, y1, x2, y2, strokePaint);
	}

	public void drawImage(TrantorImage img, int x, int y, int anchor)
	{
		canvas.drawBitmap(img.getImage(), x, y, imagePaint);
	}

	/**
	 * @brief Draws the part srcX, srcY, width, height of an image at x, y
	 */
	public void drawRegion(TrantorImage img, int srcX, int srcY, int width, int height, int x, int y)
	{
		srcRect.set(srcX, srcY, srcX + width, srcY + height);
		dstRect.set(x, y, x + width, y + height);
		canvas.drawBitmap(img.getImage(), srcRect, dstRect, imagePaint);
	}

	/**
	 * @brief Draws ARGB pixels of an array (rows of scanLength) at x, y
	 */
	@SuppressWarnings("deprecation")
	public void drawRGB(int[] argbData, int offset, int scanLength, int x, int y, int width, int height)
	{
		canvas.drawBitmap(argbData, offset, scanLength, x, y, width, height, true, imagePaint);
	}
}
