/*
 * Launches Main on its own, without GameTest, and follows the licence path. The fonts asset is
 * copied into the external obb directory, and the engine's first call receives that directory. No
 * GL view is created. A non-cancelable dialog shows the licence message, and pressing its positive
 * button finishes the activity.
 */
package com.aldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	@Test
	public void startCopiesTheFontsAndTheRefusedLicenceEndsTheApp() throws Exception
	{
		GameTest.clearEngine();
		// setup() takes the activity through create, start and resume; the idle that follows runs
		// work posted during start-up.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		GameTest.idle();

		String fonts = Environment.getExternalStorageDirectory() + "/Android/obb/com.aldelor.app/";
		assertEquals("nativeOnCreateCallback(" + fonts + ")", GameTest.engine().get(0));
		// The copy is checked by comparing the copied file's length with the asset's length.
		assertEquals(main.getAssets().openFd("fonts/GameFont.ttf").getLength(), new File(fonts, "GameFont.ttf").length());
		assertNull(Main.m_GLView);

		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.licence_message), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		// The looper must run after the click before the activity reports that it is finishing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameTest.idle();
		assertTrue(main.isFinishing());
		// Destroyed so that the static state Main sets is released before the next test.
		controller.destroy();
	}
}
