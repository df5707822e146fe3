/*
 * Checks the renderer's and Main's device-facing calls on a launched game. Each test either
 * compares return values with what Android reports or looks for the exact line the engine was
 * handed, through said().
 */
package com.aldelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Broadcasts, text and images, assets, device facts, paths, strings, browser and
 * the 3G warning.
 */
public class DeviceTest extends GameTest
{
	/**
	 * Main.m_GLView is static, and launch() has set it up by the time any test runs.
	 */
	GERenderer renderer()
	{
		return Main.m_GLView.m_Renderer;
	}

	@Test
	public void battery()
	{
		// A level of 45 on a scale of 100 should reach the engine as 0.45, along with the flags
		// for charging over USB.
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
			.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		idle();
		assertTrue(said("nativeSetBatteryStatus(0.45, true, false)"));
	}

	@Test
	public void externalStorage()
	{
		// A read-only mount is expected to reach the engine as true, false.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		idle();
		assertTrue(said("nativeSetExternalStorageState(true, false)"));
	}

	@Test
	public void drawText()
	{
		Bitmap b = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		renderer().DrawText(b, "Wg", 40, 3, 0, 64, 128, 0);
		// Among fully opaque pixels, bit 1 records one with blue above 200 and bit 2 one with blue
		// below 50. A result of 3 needs both kinds of pixel.
		int nSeen = 0;
		for(int x = 0; x < 128; x++)
			for(int y = 0; y < 64; y++)
				if(Color.alpha(b.getPixel(x, y)) == 255)
					nSeen |= Color.blue(b.getPixel(x, y)) > 200 ? 1 : Color.blue(b.getPixel(x, y)) < 50 ? 2 : 0;
		assertEquals(3, nSeen);
		// The corner at (127, 0) must end up fully transparent, so the red fill does not survive
		// there.
		assertEquals(0, b.getPixel(127, 0));

		Rect small = new Rect(), large = new Rect();
		// Size 40 must give a wider and taller box than size 10, and size 10 must still have a
		// width above zero.
		renderer().GetTextSizeWithFont("Wg", 10, small);
		renderer().GetTextSizeWithFont("Wg", 40, large);
		assertTrue(large.width() > small.width() && large.height() > small.height() && small.width() > 0);
	}

	@Test
	public void drawFileToImage()
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3 by 2 PNG is encoded here and must decode back to 3 by 2. Null input gives null, not
		// an exception.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Bitmap b = renderer().DrawFileToImage(png.toByteArray());
		assertEquals(3, b.getWidth());
		assertEquals(2, b.getHeight());
		assertNull(renderer().DrawFileToImage(null));
	}

	@Test
	public void assets() throws Exception
	{
		// The font is read from the source tree relative to the working directory. FileSize and
		// LoadFile must both give its byte count, and both give 0 for a missing asset.
		byte[] font = Files.readAllBytes(Paths.get("src/main/assets/fonts/GameFont.ttf"));
		assertEquals(font.length, renderer().FileSize("fonts/GameFont.ttf"));
		byte[] data = new byte[font.length];
		assertEquals(font.length, renderer().LoadFile("fonts/GameFont.ttf", data));
		assertArrayEquals(font, data);
		assertEquals(0, renderer().FileSize("fonts/none.ttf"));
		assertEquals(0, renderer().LoadFile("fonts/none.ttf", data));
	}

	@Test
	public void deviceFacts() throws Exception
	{
		GERenderer r = renderer();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 3L << 30 is 3 GiB, set through the ActivityManager shadow and expected back unchanged.
		mi.totalMem = 3L << 30;
		shadowOf((ActivityManager)main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		assertEquals(3L << 30, r.GetSystemMemorySize());
		assertEquals(Runtime.getRuntime().availableProcessors(), r.GetSystemCoreCount());
		// This value depends on the default display that Robolectric reports, so it is checked to
		// within 0.001.
		assertEquals(3.5537, r.GeDiagonalScreenSize(), 0.001);
		assertTrue(r.LowResCompensate());
		assertNotEquals(UUID.fromString(r.GenerateUUID()), UUID.fromString(r.GenerateUUID()));
		// The first line of the host's /proc/meminfo holds MemTotal in kB, and times 1024 gives
		// the bytes GetDeviceMemorySize is expected to return.
		String sMemTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
		assertEquals(Long.parseLong(sMemTotal) * 1024, main.GetDeviceMemorySize());
		assertEquals("1.0.7", main.GetAppVersion());
		assertEquals("7", main.GetAppVersionCode());
		assertTrue(said("nativeSetDeviceID(null, " + Build.MODEL + ")"));
	}

	@Test
	public void paths()
	{
		GERenderer r = renderer();
		String sFiles = main.getFilesDir().getAbsolutePath();
		assertEquals(main.getExternalFilesDir(null).getAbsolutePath(), r.GetExternalStoragePath());
		// Once the storage state is unknown the external path is "", while the SD card and app
		// paths equal the internal files directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		assertEquals("", r.GetExternalStoragePath());
		assertEquals(sFiles, r.GetSDCardPath());
		assertEquals(sFiles, r.GetAppPath());
		assertEquals(sFiles, main.GetInternalStoragePathMain());
		assertEquals(main.getApplicationInfo().sourceDir, main.GetAPKPathMain());
		// Version code 7 and package com.aldelor.app give this OBB name, and there is no patch
		// file path.
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.aldelor.app/main.7.com.aldelor.app.obb", main.GetExpansionPathMain());
		assertEquals("", main.GetPatchPathMain());
	}

	@Test
	public void localizedString()
	{
		// A known key resolves to its string, and an unknown key comes back unchanged.
		assertEquals("Licence check failed", Main.GetLocalizedString(main, "licence.title"));
		assertEquals("menu.none", Main.GetLocalizedString(main, "menu.none"));
	}

	@Test
	public void launchBrowser()
	{
		renderer().LaunchBrowser("https://example.com/news");
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("https://example.com/news"), i.getData());
	}

	@Test
	public void warning3G()
	{
		// onCreate3GWarning is private, so it is called through reflection. The popup flag is set
		// while the dialog shows, and the neutral button clears the flag and closes the dialog.
		ReflectionHelpers.callInstanceMethod(renderer(), "onCreate3GWarning", ClassParameter.from(String.class, "No WiFi"),
			ClassParameter.from(String.class, "3G may cost"), ClassParameter.from(String.class, "OK"));
		idle();
		AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No WiFi", shadowOf(d).getTitle());
		assertEquals("3G may cost", shadowOf(d).getMessage());
		assertFalse(shadowOf(d).isCancelable());
		assertTrue(GERenderer.m_PopUpVisible);
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(GERenderer.m_PopUpVisible);
		assertFalse(d.isShowing());
	}
}
