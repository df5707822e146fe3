/*
 * Launches Main as the system would and prints what follows to standard output. It prints each
 * engine call, then the latest alert dialog's title and message. It then presses each of the
 * positive, neutral and negative buttons in turn, if present and labelled, and prints whether the
 * activity is finishing.
 */
package com.aldelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): launches Main as Android would and shows what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		GameTest.clearEngine();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Runs the work posted during start-up before the engine calls are printed.
		shadowOf(Looper.getMainLooper()).idle();
		for(String line : GameTest.engine())
		{
			System.out.println("engine: " + line);
		}

		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog screen = shadowOf(dialog);
		System.out.println("screen: " + screen.getTitle());
		System.out.println("screen: " + screen.getMessage());
		for(int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
		{
			Button button = dialog.getButton(which);
			// A button that is missing or has empty text is skipped.
			if(button != null && button.getText().length() > 0)
			{
				System.out.println("screen: [" + button.getText() + "] pressed");
				button.performClick();
			}
		}
		// Runs the work the clicks posted, so the finishing state printed afterwards reflects
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("activity finished: " + main.isFinishing());
	}
}
