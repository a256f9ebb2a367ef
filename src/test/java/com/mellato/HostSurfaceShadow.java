/*
 * Gives each SurfaceView under Robolectric a holder that behaves like a device surface of a chosen
 * size. setSize makes two screen-sized bitmaps; lockCanvas draws onto the back one, and
 * unlockCanvasAndPost copies it onto screen and counts the frame. GameHost waits on framesPosted
 * to let frames run and reads shot() for pixels. The registered callbacks are only called by
 * GameHost.surface.
 */
package com.mellato;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a SurfaceView: Robolectric gives none a surface, so this holder hands out a
 * canvas over a screen-sized Bitmap for each lockCanvas, as a device's surface would.
 */
@Implements(SurfaceView.class)
public class HostSurfaceShadow extends ShadowSurfaceView
{
	public final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	public static class Holder implements SurfaceHolder
	{
		public final List<Callback> callbacks = new ArrayList<Callback>();
		public Bitmap screen;
		/**
		 * volatile so that a reader outside the holder's lock, such as GameHost.frames polling it,
		 * sees each increment.
		 */
		public volatile int framesPosted;
		/**
		 * Back buffer: drawing lands here and reaches screen only on post, so shot() copies whole
		 * frames only.
		 */
		private Bitmap drawn;

		public synchronized void setSize(int width, int height)
		{
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		/** A copy of the last frame posted. */
		public synchronized Bitmap shot()
		{
			return screen.copy(Bitmap.Config.ARGB_8888, false);
		}

		public Canvas lockCanvas()
		{
			return lockCanvas(null);
		}

		public synchronized Canvas lockCanvas(Rect dirty)
		{
			// No canvas until setSize has run, as with a surface that does not exist yet.
			return drawn == null ? null : new Canvas(drawn);
		}

		public synchronized void unlockCanvasAndPost(Canvas canvas)
		{
			new Canvas(screen).drawBitmap(drawn, 0, 0, null);
			framesPosted++;
		}

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		/**
		 * An empty rectangle until setSize has given the surface a size.
		 */
		public Rect getSurfaceFrame() { return screen == null ? new Rect() : new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
		public Surface getSurface() { return null; }
	}
}
