/*
 * Checks what a normal launch through GameTest leaves in place: the three static views found under
 * fixed ids, the keyboard view invisible, one battery receiver, and the activity handed to the
 * Facebook, network and view managers.
 */
package com.aldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;

public class LaunchTest extends GameTest
{
	/**
	 * Reads the manager's m_activity field by reflection.
	 */
	private static Object activityOf(Object manager) throws Exception
	{
		Field field = manager.getClass().getDeclaredField("m_activity");
		field.setAccessible(true);
		return field.get(manager);
	}

	@Test
	public void launchBuildsTheViewsRegistersTheBatteryAndStartsTheManagers() throws Exception
	{
		assertSame(Main.m_Views, main.findViewById(24500765));
		assertSame(Main.m_GLView, main.findViewById(229446304));
		assertSame(Main.m_KeyboardView, main.findViewById(-625958611));
		assertEquals(View.INVISIBLE, Main.m_KeyboardView.getVisibility());
		assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
		assertSame(main, activityOf(FacebookManager.getInstance()));
		assertSame(main, activityOf(NetworkManager.getInstance()));
		assertSame(main, activityOf(ViewManager.getInstance()));
	}
}
