package com.aldelor.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.aldelor.app.Logging.W3_Log;

/**
 * The game's GL ES 2 view. It hands lifecycle, focus, touch and sensor events to its renderer.
 * Focusable in touch mode, so it holds the window focus.
 */
public class GEGLSurfaceView extends GLSurfaceView implements SensorEventListener
{
	public GERenderer m_Renderer = null;
	private SensorManager m_SensorManager = null;

	public GEGLSurfaceView(Context context, int nWidth, int nHeight)
	{
		super(context);

		setEGLContextClientVersion(2);
		m_Renderer = new GERenderer(context, nWidth, nHeight);
		setRenderer(m_Renderer);
		setFocusableInTouchMode(true);

		m_SensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		ListenToSensors();
	}

	/**
	 * The sensors are listened to from creation and from each resume until onStop.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		m_Renderer.OnResume();
		ListenToSensors();
	}

	private void ListenToSensors()
	{
		m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		m_Renderer.OnPause();
	}

	public void onStop()
	{
		W3_Log.Log("GEGLSurfaceView::onStop()");
		m_SensorManager.unregisterListener(this);
	}

	public void onDestroy()
	{
		m_Renderer.Destroy();
	}

	/**
	 * Returns 1 when the game cannot go back and wants to close.
	 */
	public int onBack()
	{
		return m_Renderer.OnBack();
	}

	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		super.onWindowFocusChanged(bHasFocus);
		m_Renderer.SetFocus(bHasFocus);
	}

	/**
	 * A move reports every pointer; any other action only the pointer it concerns.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int nAction = event.getActionMasked();

		if (nAction == MotionEvent.ACTION_MOVE)
		{
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				m_Renderer.OnInput(nAction, event.getPointerId(i), event.getX(i), event.getY(i), event.getPressure(i));
			}
		}
		else
		{
			int i = event.getActionIndex();
			m_Renderer.OnInput(nAction, event.getPointerId(i), event.getX(i), event.getY(i), event.getPressure(i));
		}

		return true;
	}

	/**
	 * Orientation values come as yaw, pitch, roll and are handed over as roll, pitch, yaw.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			m_Renderer.SetAccelerometer(event.values[0], event.values[1], event.values[2]);
		}
		else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
		{
			m_Renderer.SetRPY(event.values[2], event.values[1], event.values[0]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int nAccuracy)
	{
	}
}
