/*
 * Gives each Robolectric test a launched and started game, plus access to the lines the engine was
 * handed. That log file is named by the ENGINE_LOG environment variable.
 */
package com.aldelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches Main as Android does, then starts the game as the licence server's allow would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void launch()
	{
		// The log is emptied before launch, so it holds only lines from this test.
		clearEngine();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		main.LaunchW3(main);
		idle();
	}

	@After
	public void close()
	{
		// A test may already have destroyed the activity, and it is destroyed only once.
		if(!main.isDestroyed())
		{
			controller.destroy();
		}
	}

	private static Path log()
	{
		return Paths.get(System.getenv("ENGINE_LOG"));
	}

	protected static void clearEngine()
	{
		try
		{
			Files.write(log(), new byte[0]);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The engine stand-in's lines, without their "engine: " prefix. */
	protected static List<String> engine()
	{
		List<String> lines = new ArrayList<String>();
		try
		{
			for(String line : Files.readAllLines(log()))
			{
				// Each line is assumed to start with "engine: ".
				lines.add(line.substring("engine: ".length()));
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		return lines;
	}

	protected static boolean said(String call)
	{
		// The match is on the whole line, arguments included.
		return engine().contains(call);
	}

	protected static void idle()
	{
		// Runs every task posted to the main looper so far, so that broadcasts, dialogs and
		// callbacks take effect before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
