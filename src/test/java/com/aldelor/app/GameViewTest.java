/*
 * Robolectric tests that drive the game's GL view and its renderer, checking the native engine
 * calls that the GameTest base records (read through engine() and said()) and some renderer fields
 * read by reflection. The renderer callbacks are called directly with a GL10 whose methods do
 * nothing. Input, sensors, the keyboard, keys and the activity lifecycle are driven through the
 * controller or Main. Keyboard changes only show after later() runs the main looper.
 * GERenderer.m_PopUpVisible is static, so each test that sets it sets it back before it ends.
 */
package com.aldelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The GL view and its renderer, touch, sensors, keyboard, keys, lifecycle and exit.
 */
public class GameViewTest extends GameTest
{
	/**
	 * A GL10 proxy whose every method returns null, so the renderer can run without a GL context;
	 * a GL method with a primitive return type would throw NullPointerException when null is
	 * unboxed.
	 */
	static final GL10 GL = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

	/**
	 * Read fresh each time, because Main.m_GLView is replaced when the sensors test relaunches and
	 * is set to null on destroy.
	 */
	GERenderer renderer()
	{
		return Main.m_GLView.m_Renderer;
	}

	/**
	 * Runs main-looper tasks that fall due within the next 100 ms; the keyboard tests call this
	 * before they check visibility, input type or text.
	 */
	static void later()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * True when the application has at least one registered receiver matching the intent; used to
	 * check that receivers are registered on launch and removed on destroy or exit.
	 */
	static boolean receives(Intent intent)
	{
		return !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent).isEmpty();
	}

	@Test
	public void renderLoop()
	{
		GERenderer r = renderer();
		clearEngine();
		// The first creation initialises the engine; the resize is reported; a second creation
		// reports only nativeOnSurfaceCreated and does not run nativeInit again.
		r.onSurfaceCreated(GL, null);
		r.onSurfaceChanged(GL, 800, 480);
		r.onSurfaceCreated(GL, null);
		assertEquals(Arrays.asList("nativeInit(en_US, 470, 320)", "nativeResize(800, 480)", "nativeOnSurfaceCreated()"), engine());

		// Every frame renders, and m_bResume stays set through exactly 100 frames: it is still
		// true after frame 100, cleared by frame 101, and nativeRender is counted 101 times.
		for(int i = 0; i < 100; i++)
			r.onDrawFrame(GL);
		assertTrue(ReflectionHelpers.getField(r, "m_bResume"));
		r.onDrawFrame(GL);
		assertFalse(ReflectionHelpers.getField(r, "m_bResume"));
		assertEquals(101, Collections.frequency(engine(), "nativeRender()"));

		// Once paused, a frame renders nothing unless a pop-up is flagged visible.
		controller.pause();
		clearEngine();
		r.onDrawFrame(GL);
		assertFalse(said("nativeRender()"));
		GERenderer.m_PopUpVisible = true;
		r.onDrawFrame(GL);
		GERenderer.m_PopUpVisible = false;
		assertTrue(said("nativeRender()"));
	}

	@Test
	public void touch()
	{
		// A touch before the surface exists is not forwarded; after onSurfaceCreated the same
		// ACTION_DOWN at (10, 20) reaches the engine as nativeOnInput.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
		Main.m_GLView.dispatchTouchEvent(e);
		assertFalse(engine().toString().contains("nativeOnInput"));
		renderer().onSurfaceCreated(GL, null);
		Main.m_GLView.dispatchTouchEvent(e);
		assertTrue(said("nativeOnInput(0, 0, 10, 20, 1)"));
	}

	@Test
	public void sensors()
	{
		// The sensors are added before a fresh launch, so the view finds them when it registers
		// its listeners.
		SensorManager sm = (SensorManager)main.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor ori = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(ori);
		controller.destroy();
		launch();
		GERenderer r = renderer();
		// With display rotation 1 the accelerometer reading (1, 2, 3) is stored as (2, -1, -3): x
		// takes y, y takes minus x, and z is negated.
		r.m_DisplayRotation = 1;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{1, 2, 3}).build());
		assertArrayEquals(new float[]{2, -1, -3}, ReflectionHelpers.getField(r, "m_fAccel"), 0);
		// Orientation values (10, 20, 30) come back from GetRPY in reverse order, as (30, 20, 10).
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(ori, new float[]{10, 20, 30}).build());
		float[] rpy = new float[3];
		r.GetRPY(rpy);
		assertArrayEquals(new float[]{30, 20, 10}, rpy, 0);

		// Pausing and stopping unregisters the view as a sensor listener.
		controller.pause().stop();
		assertFalse(shadowOf(sm).hasListener(Main.m_GLView));
	}

	@Test
	public void keyboard()
	{
		GERenderer r = renderer();
		GEKeyboardView k = Main.m_KeyboardView;
		clearEngine();
		// Showing the keyboard with text "12" selects all of it (a selection of length 2) and sets
		// the number input type.
		r.showKeyboard("12", Main.KEYBOARD_NUMBERS, false);
		later();
		assertEquals(View.VISIBLE, k.getVisibility());
		assertEquals("12", k.getText().toString());
		assertEquals(2, k.getSelectionEnd() - k.getSelectionStart());
		assertEquals(InputType.TYPE_CLASS_NUMBER, k.getInputType());
		// After "3" is appended, the text "123" is reported to the engine. Text from
		// setKeyboardText ("45") is shown only when the keyboard reappears after resume.
		k.append("3");
		r.setKeyboardText("45");
		idle();
		assertEquals(2, k.getSelectionStart());
		assertEquals(Arrays.asList("nativeSetKeyboardText(123, false, false)"), engine());

		// Pausing hides a visible keyboard and resuming shows it again.
		controller.pause();
		later();
		assertEquals(View.GONE, k.getVisibility());
		controller.resume();
		later();
		assertEquals(View.VISIBLE, k.getVisibility());
		assertEquals("45", k.getText().toString());

		r.hideKeyboard();
		later();
		assertEquals(View.GONE, k.getVisibility());

		// Mode index to input type: 0 is multi-line text without suggestions, 1 is numbers, 2 is
		// e-mail, 3 is phone and 4 is password, which also sets a password transformation.
		int nText = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		int[] types = {nText | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, InputType.TYPE_CLASS_NUMBER,
			nText | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, InputType.TYPE_CLASS_PHONE,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD};
		for(int nMode = 0; nMode < types.length; nMode++)
		{
			r.showKeyboard("", nMode, false);
			later();
			assertEquals(types[nMode], k.getInputType());
		}
		assertTrue(k.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void keys()
	{
		// Back is consumed and passed to the engine; it does not finish the activity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(said("nativeBackPressed()"));
		assertFalse(main.isFinishing());

		AudioManager am = (AudioManager)main.getSystemService(Context.AUDIO_SERVICE);
		// Each volume key moves the music stream by one step: 5 goes up to 6, then down twice to
		// 4.
		int nVolume = 5;
		am.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals(nVolume + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals(nVolume - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// With no GL view at creation, back moves the task to the back. The view is put back
		// before the assert, so a failure does not leave Main.m_GLView null for later tests.
		GEGLSurfaceView view = Main.m_GLView;
		Main.m_GLView = null;
		Main before = Robolectric.buildActivity(Main.class).create().get();
		before.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		Main.m_GLView = view;
		assertTrue(shadowOf(before).isTaskMovedToBack());
	}

	@Test
	public void lifecycle()
	{
		clearEngine();
		controller.pause().stop().restart().start().resume();
		// Only the first two engine calls are checked: a pause and then a resume.
		assertEquals(Arrays.asList("nativePause()", "nativeResume()"), engine().subList(0, 2));

		GERenderer r = renderer();
		clearEngine();
		// Losing focus while a pop-up is flagged reports nativeSetFocus(false) and still renders.
		// A pause and resume while focus is lost sends nativePause but no nativeResume.
		GERenderer.m_PopUpVisible = true;
		controller.windowFocusChanged(false);
		r.onDrawFrame(GL);
		GERenderer.m_PopUpVisible = false;
		controller.pause().resume();
		r.onDrawFrame(GL);
		assertEquals(Arrays.asList("nativeSetFocus(false)", "nativeRender()", "nativePause()"), engine().subList(0, 3));
		assertFalse(said("nativeResume()"));
		clearEngine();
		// Regaining focus reports focus, clears finger input, resumes and then renders, and the
		// pop-up flag ends up false.
		GERenderer.m_PopUpVisible = true;
		controller.windowFocusChanged(true);
		r.onDrawFrame(GL);
		assertEquals(Arrays.asList("nativeSetFocus(true)", "nativeClearFingerInput()", "nativeResume()", "nativeRender()"), engine());
		assertFalse(GERenderer.m_PopUpVisible);

		assertTrue(receives(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		// Destroy ends the engine, clears Main's static view, App and created flag, unregisters
		// the battery receiver and detaches the activity from all three managers.
		controller.pause().stop().destroy();
		assertTrue(said("nativeDone()"));
		assertNull(Main.m_GLView);
		assertNull(Main.App);
		assertFalse(Main.m_bActivityCreated);
		assertFalse(receives(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		for(Object manager : new Object[]{FacebookManager.getInstance(), NetworkManager.getInstance(), ViewManager.getInstance()})
			assertNull(ReflectionHelpers.getField(manager, "m_activity"));
	}

	@Test
	public void exit()
	{
		// The view group is captured first so its children can be counted after exit.
		ViewGroup views = Main.m_Views;
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
		assertTrue(receives(mounted));
		// exitGame is called by reflection. After the looper runs, the views are emptied, the
		// engine is done, the media receiver is gone and the activity is finishing.
		ReflectionHelpers.callInstanceMethod(renderer(), "exitGame");
		idle();
		assertEquals(0, views.getChildCount());
		assertTrue(said("nativeDone()"));
		assertFalse(receives(mounted));
		assertTrue(main.isFinishing());
	}
}
