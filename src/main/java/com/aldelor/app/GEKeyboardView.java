package com.aldelor.app;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * The text field behind the soft keyboard. While its watcher is active, every change of the text
 * is handed to the engine; the renderer switches it off while it sets the text itself.
 */
public class GEKeyboardView extends EditText
{
	private boolean m_bTextWatcherActive = true;

	public GEKeyboardView(Context context, final GEGLSurfaceView glView)
	{
		super(context);

		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int nStart, int nCount, int nAfter)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int nStart, int nBefore, int nCount)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (m_bTextWatcherActive)
				{
					glView.m_Renderer.nativeSetKeyboardText(s.toString(), false, false);
				}
			}
		});
	}

	public void SetTextWatcherActive(boolean bActive)
	{
		m_bTextWatcherActive = bActive;
	}
}
