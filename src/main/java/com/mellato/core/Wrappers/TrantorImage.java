package com.mellato.core.Wrappers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mellato.IncaJewels;

import java.io.IOException;
import java.io.InputStream;

/**
 * @brief The engine's image over an android.graphics.Bitmap
 */
public class TrantorImage
{
	private Bitmap image;

	private TrantorImage(Bitmap bitmap)
	{
		image = bitmap;
	}

	/**
	 * @brief Loads a PNG from the app's assets
	 * @param fileName asset path (a leading '/' is dropped)
	 */
	public static TrantorImage createImage(String fileName) throws IOException
	{
		if(fileName.startsWith("/")) fileName = fileName.substring(1);
		InputStream is = IncaJewels.getInstance().getAssets().open(fileName);
		try
		{
			// A file that is no image decodes to null, callers fall back on the exception
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if(bitmap == null) throw new IOException("Not an image: " + fileName);
			return new TrantorImage(bitmap);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * @brief Decodes an image from a byte array
	 */
	public static TrantorImage createImage(byte[] data, int offset, int length) throws IOException
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		if(bitmap == null) throw new IOException("Not an image");
		return new TrantorImage(bitmap);
	}

	/**
	 * @brief A blank image to draw on
	 */
	public static TrantorImage createImage(int width, int height)
	{
		return new TrantorImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	public Bitmap getImage()
	{
		return image;
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}

	/**
	 * @brief The image becomes a scaled copy
	 */
	public void scaleImage(float scaleX, float scaleY)
	{
		image = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scaleX), Math.round(image.getHeight() * scaleY), true);
	}
}
