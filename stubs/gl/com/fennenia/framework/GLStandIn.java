/*
 * Stand-in for the GPU, for the example start and the tests. Robolectric gives a GLSurfaceView
 * no EGL surface, so its GL thread never calls the renderer. This plays that part: a GL10 that
 * answers what TextureManager and the renderer ask, and the surface calls made on the game
 * view's own GL thread.
 */
package com.fennenia.framework;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class GLStandIn
{
	public static int maxTextureSize = 2048;
	public static String extensions = "GL_OES_framebuffer_object";
	static int lastTextureId = 0;

	/**
	 * glReadPixels fills each pixel of row r with the colour (r, 0x40, 0x80, 0xff), so row order
	 * can be checked in what is saved.
	 */
	public static GL10 gl()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "glGetIntegerv":
				// Only GL_MAX_TEXTURE_SIZE is answered. Any other query leaves the array
				// untouched, where a real context would fill it.
				if ((Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE)
					((int[]) args[1])[(Integer) args[2]] = maxTextureSize;
				return null;
			case "glGetString":
				// Vendor, renderer and version strings come back empty here, unlike a real
				// context.
				return (Integer) args[0] == GL10.GL_EXTENSIONS ? extensions : "";
			case "glGenTextures":
				for (int i = 0; i < (Integer) args[0]; i++)
					((int[]) args[1])[(Integer) args[2] + i] = ++lastTextureId;
				return null;
			case "glReadPixels":
				ByteBuffer pixels = (ByteBuffer) args[6];
				for (int row = 0; row < (Integer) args[3]; row++)
					for (int col = 0; col < (Integer) args[2]; col++)
						pixels.put(new byte[] { (byte) row, 0x40, (byte) 0x80, (byte) 0xff });
				pixels.rewind();
				return null;
			// Every other call, drawing and state changes included, does nothing.
			default:
				return null;
			}
		});
	}

	public static DDMGLSurfaceView view(DDMActivity activity)
	{
		for (int i = 0; i < activity.absLayout.getChildCount(); i++)
			if (activity.absLayout.getChildAt(i) instanceof DDMGLSurfaceView)
				return (DDMGLSurfaceView) activity.absLayout.getChildAt(i);
		return null;
	}

	/**
	 * Runs the task on the view's GL thread and waits until it and all that was queued before it
	 * have run.
	 */
	public static void onGLThread(DDMActivity activity, Runnable task)
	{
		CountDownLatch done = new CountDownLatch(1);
		view(activity).queueEvent(() -> {
			task.run();
			done.countDown();
		});
		try
		{
			if (!done.await(10, TimeUnit.SECONDS))
				throw new IllegalStateException("GL thread did not answer");
		}
		catch (InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The surface is created, then sized to the GL view's own width and height.
	 */
	public static void surface(DDMActivity activity, GL10 gl)
	{
		DDMGLSurfaceView view = view(activity);
		onGLThread(activity, () -> {
			view.mRenderer.onSurfaceCreated(gl, null);
			view.mRenderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		});
	}

	public static void frames(DDMActivity activity, GL10 gl, int count)
	{
		GLSurfaceView.Renderer renderer = view(activity).mRenderer;
		onGLThread(activity, () -> {
			for (int i = 0; i < count; i++)
				renderer.onDrawFrame(gl);
		});
	}
}
