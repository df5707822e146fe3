/*
 * Connects a GLSurfaceView render thread to a native game engine, and gives that engine Java
 * services. GLSurfaceView calls onSurfaceCreated, onSurfaceChanged and onDrawFrame, which pass on
 * to native init or surface re-creation, resize and render. The activity sends in pause, resume,
 * focus, back, touch and sensor events. The shared flags m_bPaused, m_bHasFocus, m_bResume and the
 * static m_PopUpVisible decide whether a frame renders. Other public methods draw outlined text
 * into bitmaps, read assets, report memory, cores, paths and screen size, log analytics events and
 * forward game-service calls to the Main activity. Keyboard and dialog work goes to the UI thread
 * through reusable runnables that hold the renderer only weakly.
 */
package com.aldelor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.aldelor.app.Logging.W3_Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GERenderer implements GLSurfaceView.Renderer
{
	private Context              m_context = null;
	/**
	 * Roll, pitch and yaw as stored by SetRPY and copied out by GetRPY.
	 */
	private float                m_fRPY[] = new float[3];
	/**
	 * Screen-relative accelerometer readings (x, y, z) written by SetAccelerometer.
	 */
	private float                m_fAccel[] = new float[3];
	private int                  m_nPressesToProcess = 0;
	private String               m_strAPKPath = new String();
	/**
	 * False until the first onSurfaceCreated. It chooses nativeInit over nativeOnSurfaceCreated,
	 * and OnInput drops events while it is false.
	 */
	private boolean              m_bInitialized = false;
	private boolean              m_bHasFocus = true;
	private boolean              m_bPaused = false;
	/**
	 * Set on a resume or focus gain, then cleared by onDrawFrame once m_nResumeCounter passes 100
	 * rendered frames.
	 */
	private boolean   			 m_bResume = false;
	/**
	 * Set by OnResume when the window had no focus, so SetFocus can run OnResume again once focus
	 * comes back.
	 */
	private boolean   			 m_bResumeWithoutFocus = false;
	private int   				 m_nResumeCounter = 0;
	private String               m_strLocale = "en";
	private Typeface			 m_gameFont = null;
	private Paint 				 m_gameFontPaint = null;
	private Paint 				 m_gameFontStrokePaint = null;
	private Canvas 				 m_gameFontCanvas = null;
    
    /**
     * Codes accepted by ExecuteVoidFunction; any other value does nothing.
     */
    private final int kFunction_GPGS_SignIn = 1;
    private final int kFunction_GPGS_ShowAllLeaderboards = 2;
    private final int kFunction_GPGS_ShowAchievements = 3;
    private final int kFunction_GPGS_ResetAchievements = 4;

	/**
	 * Keyboard state saved by OnPause and reopened by OnResume. Mode and capital flag are recorded
	 * on every showKeyboard, so a restore uses the last settings.
	 */
	private boolean m_bKeyboardVisible = false;
    private String  sKeyboardText = "";
    private int 	iKeyboardMode = Main.KEYBOARD_NORMAL;
    private boolean bKeyboardCap = false;

    /**
     * Static so the dialog's static click listener can clear it. While it is true, onDrawFrame
     * renders even without focus or while paused.
     */
    public static boolean m_PopUpVisible = false;

	private native void nativeInit (String strLocale, int nWidth, int nHeight);
    private native void nativeHandleKeyboard();
    private native void nativeResume ();
	private native void nativeSetExternalStorageState (boolean bAvailable, boolean bWritable);
	public native void nativeOnInput (int nCmd, int nButton, float fX, float fY,
                                      float fPressure);
    public native void nativeSetKeyboardText (String strText, boolean bOldDevice,
                                                 boolean bITemple);
	private native void nativeResize (int nWidth, int nHeight);
	public native void nativeOnSurfaceCreated ();
	private native void nativeDone ();
	private native void nativeRender ();
	private native void nativePause ();
	public native void nativeBackPressed ();
	public native void nativeClearFingerInput ();
	public native void nativeSetFocus (boolean bFocus);
	public native void nativeSetDeviceID (String strDeviceID, String strDeviceModel);

	
	//=========================================================================================================

	/**
	 * Receiver that tracks whether the external storage is available for reading or writing
	 */
	private BroadcastReceiver m_externalStorageChecker;
	private final ExtStorageCheckerReceiver m_extStorageRec = new ExtStorageCheckerReceiver(this);

	/**
	 * Holds the renderer through a WeakReference so a registered receiver does not keep it
	 * reachable; broadcasts after the renderer is collected are ignored.
	 */
	private static class ExtStorageCheckerReceiver extends BroadcastReceiver {

		private final WeakReference<GERenderer> mRenderer;

		public ExtStorageCheckerReceiver(GERenderer renderer) {
			this.mRenderer = new WeakReference<GERenderer>(renderer);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			GERenderer renderer = mRenderer.get();
			if (renderer != null) {
				renderer.UpdateExternalStorageState();
			}
		}
	}

	/**
	 * Calls native code (device ID, then storage state) before any GL surface exists. It also
	 * registers a receiver that Destroy unregisters.
	 */
	public GERenderer(Context context, int nWidth, int nHeight)
	{
		m_context = context;
		m_nScreenWidth = nWidth;
		m_nScreenHeight = nHeight;
		m_DisplayRotation = Surface.ROTATION_0;
		
		// Locale.toString gives the language_COUNTRY form, such as en_US, later passed to
		// nativeInit.
		m_strLocale = Locale.getDefault().toString();
		
		m_strDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		m_strDeviceModel = android.os.Build.MODEL;
		
		// The game font (the asset Main copies for the engine), in which DrawText draws a fill
		// and an outline.
		m_gameFont = Typeface.createFromAsset(context.getAssets(), "fonts/GameFont.ttf");
		// Both paints share the font. DrawText gives the fill paint a gradient shader, and the
		// stroke paint draws only the outline.
		m_gameFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_gameFontPaint.setTypeface(m_gameFont);
		m_gameFontStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_gameFontStrokePaint.setTypeface(m_gameFont);
		m_gameFontStrokePaint.setStyle(Paint.Style.STROKE);
		// One canvas is reused, pointed at each target bitmap in turn by DrawText.
		m_gameFontCanvas = new Canvas();
		
		nativeSetDeviceID(m_strDeviceID, m_strDeviceModel);
		
		// Register external storage checker receiver - detect when the storage is available for writing
		m_externalStorageChecker = new ExtStorageCheckerReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media mount and remove broadcasts carry a file URI, so the filter needs the file data
		// scheme to match them.
		filter.addDataScheme("file");
		m_context.registerReceiver(m_externalStorageChecker, filter);
		
		// Set the current state
		UpdateExternalStorageState();
	}
	
	/**
	 * Size given at construction, passed to nativeInit and returned by the getters;
	 * onSurfaceChanged does not update these fields.
	 */
	private int           m_nScreenWidth;
	private int           m_nScreenHeight;
	/**
	 * Public so outside code can set it to a Surface.ROTATION_* value; SetAccelerometer picks its
	 * axis mapping from it.
	 */
	public int            m_DisplayRotation;
	private String        m_strDeviceID;
	private String        m_strDeviceModel;

	
	/**
	 * Measures with the stroke paint at the given size. bounds receives the tight ink box relative
	 * to the baseline origin, so left can be non-zero and top is negative for glyphs above the
	 * baseline.
	 */
	public void GetTextSizeWithFont (String strText, int nTextSize, Rect bounds)
	{
	    m_gameFontStrokePaint.setTextSize(nTextSize);	    
	    m_gameFontStrokePaint.getTextBounds(strText,0,strText.length(),bounds);
	}
	
	/**
	 * Clears the whole bitmap, then draws one line of text. The arguments are passed to
	 * LinearGradient in the order x0, y0, x1, y1 as (fTop, fRight, fBottom, fLeft). The gradient
	 * is white at 0, near-white at 0.5 and grey from 0.94 to 1, mirrored beyond the ends.
	 */
	public void DrawText (Bitmap texture, String strText, int nTextSize, int nOutline, float fTop, float fBottom, float fRight, float fLeft)
	{
		float[] positions = new float[] {0.0f, 0.5f, 0.94f, 1f};
	    int[] colors = new int[] {0xFFFFFFFF ,0xFFebebf5 ,0xFF80809e ,0xFF80809e };
		float    fXPosition = 0;
	    Rect     bounds = new Rect();

	    
	    Shader gradient = new LinearGradient(fTop, fRight, fBottom, fLeft, colors, positions,
			    Shader.TileMode.MIRROR);
	    
	    GetTextSizeWithFont(strText, nTextSize, bounds);

	    m_gameFontStrokePaint.setTextSize(nTextSize);
	    m_gameFontStrokePaint.setStrokeWidth(nOutline);
	   	m_gameFontPaint.setShader(gradient);
	   	m_gameFontPaint.setTextSize(nTextSize);
	   	m_gameFontPaint.setStrokeWidth(nOutline);
		
		Paint.FontMetrics fm = m_gameFontStrokePaint.getFontMetrics();

	    // Shifts the text so its leftmost ink lands at x 0; for example, bounds.left 3 gives a
	    // draw position of -3.
	    fXPosition -= bounds.left;

	    // Centres the text vertically: ascent is negative and descent positive. For example,
	    // height 64, ascent -30 and descent 8 give 32 - (-22 * 0.5) = 43 as the baseline.
	    float fYPosition = texture.getHeight() * 0.5f - (fm.ascent + fm.descent) * 0.5f;

		m_gameFontCanvas.setBitmap(texture);
		// Clears to transparent so nothing of an earlier label stays in a reused bitmap.
		m_gameFontCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		// Fill first, then the outline on top at the same position.
		m_gameFontCanvas.drawText(strText, fXPosition, fYPosition, m_gameFontPaint);
		// The stroke paint has no shader, so the outline uses that paint's own colour, which is
		// never set here.
		m_gameFontCanvas.drawText(strText, fXPosition, fYPosition, m_gameFontStrokePaint);
	}

	/**
	 * Decodes encoded image bytes with BitmapFactory. It returns null for null input, and also
	 * when the decoder cannot read the data.
	 */
	public Bitmap DrawFileToImage (byte[] byData)
	{
		Bitmap texture = null;
    	ByteArrayInputStream reader;
	    
        if (byData != null)
        {
        	try
        	{
            	reader = new ByteArrayInputStream(byData);
        		texture = BitmapFactory.decodeStream(reader);	    	
        		reader.close();
        	}
        	catch(IOException e)
        	{
        		W3_Log.Log("Draw file to image exception: " + e.toString());
        	}
        }

	    return texture;
	}

	
	/**
	 * Mounted means available and writable, read-only means available only, and every other state
	 * sends false for both. It runs at construction and on each mount or remove broadcast.
	 */
	public void UpdateExternalStorageState()
	{
	    String state = Environment.getExternalStorageState();
	    boolean bAvailable = false;
	    boolean bWritable = false;
	    
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        // We can read and write the media
	    	bAvailable = true;
	    	bWritable = true;
	    }
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        // We can only read the media
	    	bAvailable = true;
	    }

		nativeSetExternalStorageState(bAvailable, bWritable);
	}
	
	/**
	 * Saves and hides a visible keyboard so OnResume can reopen it with the same text. Clearing
	 * m_bResume stops the frame counter.
	 */
	public void OnPause()
	{
		W3_Log.Log("ON PAUSE ################");
        m_bPaused = true;
        m_bResume = false;
        
        if (Main.m_KeyboardView.isShown())
        {
            sKeyboardText = Main.m_KeyboardView.getText().toString();
            m_bKeyboardVisible = true;

            hideKeyboard();
        }
        
        nativePause();
	}

	/**
	 * With focus, it resumes native code at once and reopens a saved keyboard. Without focus, it
	 * only records m_bResumeWithoutFocus and leaves the rest to SetFocus.
	 */
	public void OnResume()
	{
		W3_Log.Log("ON RESUME ################");
		m_bPaused = false;
		m_bResumeWithoutFocus = !m_bHasFocus;

		if (m_bHasFocus)
		{
			W3_Log.Log("SET RESUME ################");
			m_bResume = true;
			m_nResumeCounter = 0;
			nativeResume();
			
			// Restores the keyboard only on a resume with focus. Otherwise the flag stays set
			// until the focus returns, when SetFocus finishes the resume.
			if(m_bKeyboardVisible)
	        {
	            m_bKeyboardVisible = false;
	            showKeyboard(sKeyboardText, iKeyboardMode, bKeyboardCap);
	        }
		}
	}

	/*
	 * Unlike OnResume (above), this only restarts the resume counter; it does not call nativeResume().
	 * */
	public void SetToResume() {
		W3_Log.Log("HOG ON RESUME ################");
		m_bResume = true;
		m_nResumeCounter = 0;
	}
	
	/**
	 * Always returns 0 after telling native code.
	 */
	public int OnBack()
	{
		nativeBackPressed();
		return 0;
	}
	
	public void SetFocus (boolean bFocus) {
		// A gain of focus counts as the popup being gone. The loss of focus to the popup itself
		// does not, so the game keeps rendering behind it.
		if( bFocus ) m_PopUpVisible = false;

		W3_Log.Log("SET FOCUS " + bFocus + " ################");
		nativeSetFocus(bFocus);

		// Only a gain of focus clears stale finger input and restarts the resume counter. The
		// counter is not restarted while paused, since OnResume does that. A resume that came
		// while the focus was away is finished here.
		if( bFocus && (m_bHasFocus != bFocus)) {
			m_bHasFocus = bFocus;
			nativeClearFingerInput ();

			if( !m_bPaused ) {
				W3_Log.Log("SET RESUME ################");
				m_bResume = true;
				m_nResumeCounter = 0;
				// m_bHasFocus is already true here, so OnResume takes its focused branch: it calls
				// nativeResume, reopens a saved keyboard and clears m_bResumeWithoutFocus.
				if( m_bResumeWithoutFocus ) OnResume();
			}
		}
		// Assigned after the check so the comparison above sees the old value; a loss of focus
		// only records false.
		m_bHasFocus = bFocus;

	}

	/**
	 * Unregisters the receiver before native shutdown, so no storage broadcast reaches native code
	 * after nativeDone.
	 */
	public void Destroy ()
	{
		// Unregister the external storage checker receiver
		if (m_externalStorageChecker != null)
        {
			m_context.unregisterReceiver(m_externalStorageChecker);
		}
		nativeDone();
	}


	
	public void SetAccelerometer (float fX, float fY, float fZ)
	{
        // Remaps the sensor axes to the current display rotation so native code always
        // gets screen-relative values. Z is negated in every case. Any other rotation value leaves
        // the previous readings in place.
        switch (m_DisplayRotation) {
        case Surface.ROTATION_0:
		    m_fAccel[0] = -fX;
		    m_fAccel[1] = -fY;
		    m_fAccel[2] = -fZ;
            break;
            // Example: at ROTATION_90, a sensor reading of (1, 2, 3) is stored as (2, -1, -3).
            case Surface.ROTATION_90:
		    m_fAccel[0] = fY;
		    m_fAccel[1] = -fX;
		    m_fAccel[2] = -fZ;
            break;
        case Surface.ROTATION_180:
            m_fAccel[0] = fX;
            m_fAccel[1] = fY;
		    m_fAccel[2] = -fZ;
            break;
        case Surface.ROTATION_270:
            m_fAccel[0] = -fY;
            m_fAccel[1] = fX;
            m_fAccel[2] = -fZ;
            break;
        }
	}

	
	public void SetRPY (float fRoll, float fPitch, float fYaw)
	{
		m_fRPY[0] = fRoll;
		m_fRPY[1] = fPitch;
		m_fRPY[2] = fYaw;
	}
		

	/**
	 * Copies exactly three values, so fRPY must hold at least three floats.
	 */
	public void GetRPY (float fRPY[])
	{
		System.arraycopy(m_fRPY, 0, fRPY, 0, 3);
	}

	
	/**
	 * Runs again whenever GLSurfaceView creates a new context. Only the first call initialises the
	 * engine with the stored locale and size; later calls let native code rebuild GL resources.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		W3_Log.Log("surface created");
		
		if (!m_bInitialized)
			nativeInit(m_strLocale, m_nScreenWidth, m_nScreenHeight);
		else
			nativeOnSurfaceCreated();

		W3_Log.Log(gl.glGetString(GL10.GL_EXTENSIONS));

		m_bInitialized = true;
		W3_Log.Log("surface done");
	}
	
	/**
	 * Passes the surface size to native code; the size stored at construction stays unchanged.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		nativeResize(w, h);
	}
	
	
	public void onDrawFrame(GL10 gl)
	{
		// Renders when focused and not paused, or whenever a popup is shown. For example, after
		// losing focus to the popup dialog, frames keep rendering; after losing focus otherwise,
		// they stop.
		if ((m_bHasFocus && !m_bPaused) || m_PopUpVisible)
		{
			if(m_bResume && !m_bPaused)
			{
				W3_Log.Log( "m_nResumeCounter = " + m_nResumeCounter);
				m_nResumeCounter = m_nResumeCounter + 1;
				// The log shows counts 0 to 100, and the counter reaches 101 on the 101st frame
				// after a resume, which ends the resume phase.
				if(m_nResumeCounter > 100) m_bResume = false;
			}

			nativeRender();
		}
	}
	
	public int GetScreenWidth()
	{
	    return m_nScreenWidth;
	}
	
	public int GetScreenHeight()
	{
	    return m_nScreenHeight;
	}

	/**
	 * Needs the context to be the Main activity, as the cast shows; codes outside 1 to 4 fall to
	 * the empty default.
	 */
	public void ExecuteVoidFunction(int iFunctionType) {
        Main main = (Main) m_context;
	    
        switch (iFunctionType) {
            case kFunction_GPGS_SignIn:
                main.SignIn();
                break;
        
            case kFunction_GPGS_ShowAllLeaderboards:
                main.ShowAllLeaderboards();
                break;
            
            case kFunction_GPGS_ShowAchievements:
            	main.ShowAchievements();
            	break;

            case kFunction_GPGS_ResetAchievements:
            	main.ResetAllAchievements();
            	break;
            	
            default:
            	break;
	    }
	}

	public boolean LowResCompensate() {
		Main main = (Main) m_context;
		return main.LowResCompensate();
    }

	/**
	 * A random (version 4) UUID in its 36-character text form.
	 */
	public String GenerateUUID()
	{
		UUID id = UUID.randomUUID();
		return id.toString();
	}
	
	public void GLES2_DeleteBuffers(int iCount, int[] buffers)
	{		
		// Must run on the thread that owns the GL context. Only the first iCount entries of buffers
		// are used.
		GLES20.glDeleteBuffers(iCount, buffers, 0);
	}
	
    /**
     * With both extra strings empty, it logs the bare event. Otherwise it sends a single parameter
     * keyed by the sub-category, even if one of the two strings is empty. A timed event is closed
     * by Flurry_EndTimedEvent with the same name.
     */
    public void Flurry_LogEvent(String sEventName, String sEventSubCat, String sEventCatID, boolean bTimed)
	{	
		if(sEventSubCat.isEmpty() && sEventCatID.isEmpty())
		{
			FlurryAgent.logEvent(sEventName, bTimed);	
		}
		else
		{
        	Map<String, String> params = new HashMap<String, String>();
        	params.put(sEventSubCat, sEventCatID);

        	FlurryAgent.logEvent(sEventName, params, bTimed);
		}
	}
    
    public void Flurry_EndTimedEvent(String sEventName)
    {
    	FlurryAgent.endTimedEvent(sEventName);
    }
	
    /**
     * Returns total RAM in bytes. From API 16 it reads MemoryInfo.totalMem. Earlier versions parse
     * the first line of /proc/meminfo and keep the last run of digits as kilobytes. For example,
     * "MemTotal: 1024000 kB" gives 1024000 * 1024 = 1048576000. An IOException leaves the initial
     * value.
     */
    public long GetSystemMemorySize() 
    {
        long totRam = 640 * 1024;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            totRam = mi.totalMem;
        } else {
            RandomAccessFile reader = null;
            String load = null;

            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                if (reader != null) {
                    load = reader.readLine();
                    reader.close();
                }

                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String value = "";
                while(m.find())
                    value = m.group(1);

                W3_Log.Log("/proc/meminfo first line = "+load);
                totRam = (long)Double.parseDouble(value)*1024;
                W3_Log.Log("Total Memory form /proc/meminfo = "+totRam);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return totRam;
	}

	/**
	 * Processors available to the Java runtime, which can be fewer than the device's physical
	 * cores.
	 */
	public int GetSystemCoreCount()
	{
	    return Runtime.getRuntime().availableProcessors();
	}
	
	/**
	 * Width in pixels over xdpi and height over ydpi give inches, and Pythagoras gives the
	 * diagonal. For example, 1080 and 1920 pixels at 400 dpi give sqrt(2.7² + 4.8²) ≈ 5.51.
	 */
	public float GeDiagonalScreenSize()
	{
        Main main = (Main) m_context;

        double x = Math.pow((main.m_metrics.widthPixels / main.m_metrics.xdpi), 2);
        double y = Math.pow((main.m_metrics.heightPixels / main.m_metrics.ydpi), 2);
        double screenInches = Math.sqrt(x + y);

        return (float)screenInches;
	}
	

	/**
	 * These game-service methods only cast the context to Main and delegate to it.
	 */
	public boolean unlockAchievement(String _ID, int _iIndex){
		Main main = (Main)m_context;
		return main.unlockAchievement(_ID, _iIndex);
	}

	public int  getSubmittedScoreIndex(){
		Main main = (Main)m_context;
		return main.getSubmittedScoreIndex();
	}

	public int  getSubmittedScoreStatus(){
		Main main = (Main)m_context;
		return main.getSubmittedScoreStatus();
	}
	
	public int  getSubmittedAchievementStatus() {
        Main main = (Main) m_context;
        return main.getSubmittedAchievementStatus();
    }

	public int  getCurrentAchievementIndex() {
        Main main = (Main) m_context;
        return main.getCurrentAchievementIndex();
    }

	public void submitScore(String _ID, int _iScore, int _index) {
		Main main = (Main)m_context;
		main.submitScore(_ID, _iScore, _index);
	}
	
	public void ShowLeaderboard(String ID)	{
		Main main = (Main)m_context;
		main.ShowLeaderboard(ID);
	}


	/**
	 * Asset length via openFd. Any IOException, such as for an asset stored compressed, which
	 * openFd cannot open, yields 0.
	 */
	long FileSize (String strFilename)
	{
		AssetManager assman = m_context.getAssets();
	    AssetFileDescriptor assdesc;
	    long lSize = 0;
		
		try {
			assdesc = assman.openFd(strFilename);
		    lSize = assdesc.getLength();
		    assdesc.close();
		    
		} catch (IOException e) {
		}

		return lSize;
	}
	
	/**
	 * Does one read into byData and returns its count, so the caller sizes byData, for example
	 * from FileSize. A failure to open returns 0, and an empty asset read into a non-empty buffer
	 * returns -1.
	 */
	int LoadFile (String strFilename, byte[] byData)
	{
	    AssetManager assman = m_context.getAssets();
	    InputStream instr;
	    int nBytesRead = 0;
	    
		try {
	        instr = assman.open(strFilename, AssetManager.ACCESS_BUFFER);
	        nBytesRead = instr.read(byData);
	        instr.close();
		    
		    
		} catch (IOException e) {
			e.printStackTrace();
		}

		return nBytesRead;
	}

	/**
	 * Points to the app's directory on external storage.
	 */
	public String GetExternalStoragePath()
    {
        // getExternalFilesDir returns null when shared storage is unavailable, and the path is
        // then empty.
        File dir = m_context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }
	
	/**
	 * Logs and returns the app's internal files directory, the same path GetAppPath returns.
	 */
	public String GetSDCardPath()
	{
	    W3_Log.Log("GetSDCardPath() -> " + m_context.getFilesDir().toString());
        return m_context.getFilesDir().toString();
	}

    public String GetAppPath()
	{
	    return m_context.getFilesDir().toString();
	}

	/**
	 * Opens any parsed URI with ACTION_VIEW, letting the system choose the handling app.
	 */
	public void LaunchBrowser(String url)
	{
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        m_context.startActivity(launchBrowser);
	}
	
	/**
	 * Events arriving before the first surface creation are dropped, since the engine is not
	 * initialised yet.
	 */
	public void OnInput (int nCmd, int nButton, float fX, float fY, float fPressure)
	{
		if (m_bInitialized)
    	{
			nativeOnInput(nCmd, nButton, fX, fY, fPressure);
    	}
	}

    /**
     * Posts through the keyboard view with a 100 ms delay, so the hide runs on the UI thread.
     */
    public void hideKeyboard()
    {
        W3_Log.Log("hideKeyboard() called from C++");
        Main.m_KeyboardView.postDelayed(m_hideKeyboardRunnable, 100);
    }

    /**
     * Records mode and capital flag for a later restore. The runnable instance is shared, so calls
     * close together post it more than once, and each run uses the latest parameters.
     */
    public void showKeyboard(String strText, int mode, boolean bLeadingCapital)
    {
        iKeyboardMode = mode;
        bKeyboardCap = bLeadingCapital;

        m_showKeyboardRunnable.SetParam(strText, mode, bLeadingCapital);
        Main.m_KeyboardView.postDelayed(m_showKeyboardRunnable, 100);
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, and is posted otherwise; the
     * shared runnable carries the text.
     */
    public void setKeyboardText(String strText)
    {
        Main mainActivity = (Main) m_context;

        m_setKeyboardTextRunnable.SetParam(strText);
        mainActivity.runOnUiThread(m_setKeyboardTextRunnable);
    }

    private static class RunnableHideKeyboard implements Runnable {

        private final WeakReference<GERenderer> mRenderer;

        public RunnableHideKeyboard(GERenderer renderer) {
            this.mRenderer = new WeakReference<GERenderer>(renderer);
        }

        @Override
        public void run() {
            GERenderer renderer = mRenderer.get();
            if (renderer != null) {
                Main mainActivity = (Main) renderer.m_context;
                mainActivity.HideKeyboard();
            }
        }
    }

    /**
     * Keeps its parameters in fields set by SetParam just before each post, and holds the renderer
     * weakly.
     */
    private static class RunnableShowKeyboard implements Runnable {

        private final WeakReference<GERenderer> mRenderer;
        private String m_sText;
        private int m_iMode;
        private boolean m_bLeadingCapital;
        
        public RunnableShowKeyboard(GERenderer renderer) {
            this.mRenderer = new WeakReference<GERenderer>(renderer);
            m_iMode = Main.KEYBOARD_NORMAL;
            m_bLeadingCapital = false;
        }

        public void SetParam(String strText, int mode, boolean bLeadingCapital)
        {
            m_sText = strText;
            m_iMode = mode;
            m_bLeadingCapital = bLeadingCapital;
        }
        
        @Override
        public void run() {
            GERenderer renderer = mRenderer.get();
            if (renderer != null)
            {
                Main mainActivity = (Main) renderer.m_context;

                Main.m_KeyboardView.setVisibility(View.VISIBLE);

                // The text watcher is switched off around setText and the new input type (which
                // sets the text again) so it does not see these programmatic changes as typing.
                Main.m_KeyboardView.SetTextWatcherActive(false);
                Main.m_KeyboardView.setText(m_sText);

                Main.m_KeyboardView.requestFocus();

                mainActivity.ShowKeyboard(m_iMode, m_bLeadingCapital);

                // Selects all the text so the first keystroke replaces it. Done last, as taking
                // the focus and a new input type move the selection.
                Main.m_KeyboardView.selectAll();
                Main.m_KeyboardView.SetTextWatcherActive(true);
            }
        }
    }

    /**
     * Replaces the keyboard view's text and puts the cursor at the end, with the text watcher
     * paused so the change is not reported as typing.
     */
    private static class RunnableSetKeyboardText implements Runnable {

        private final WeakReference<GERenderer> mRenderer;
        private String m_sText;

        public RunnableSetKeyboardText(GERenderer renderer) {
            this.mRenderer = new WeakReference<GERenderer>(renderer);
        }

        public void SetParam(String strText)
        {
            m_sText = strText;
        }
        
        @Override
        public void run() {
            GERenderer renderer = mRenderer.get();
            if (renderer != null)
            {
                GEKeyboardView keyboardView = Main.m_KeyboardView;
                keyboardView.SetTextWatcherActive(false);
                keyboardView.setText(m_sText);
                keyboardView.setSelection(m_sText.length());
                keyboardView.SetTextWatcherActive(true);
            }
        }
    }
    
    /**
     * Closes the Main activity through its close method.
     */
    private void exitGame()
    {
    	Main mainActivity = (Main) m_context;
        mainActivity.close();    	
    }
    
    /**
     * Shows a non-cancelable dialog with one neutral button, using the title, message and button
     * text set through SetParam.
     */
    private static class Runnable3GWarning implements Runnable {

        private final WeakReference<GERenderer> mRenderer;
        private String m_sTitle;
        private String m_sMessage;
        private String m_sOK;
                
        public Runnable3GWarning(GERenderer renderer)
        {
            this.mRenderer = new WeakReference<GERenderer>(renderer);
        }

        public void SetParam(String Title, String Message, String OK)
        {
            m_sTitle = Title;
            m_sMessage = Message;
            m_sOK = OK;
        }
        
        /**
         * Static and shared by all instances, so it reaches the renderer only through the static
         * popup flag, which it clears after closing the dialog.
         */
        private static final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
                dialog.cancel();
        		
        		m_PopUpVisible = false;
			}
		};


        @Override
        public void run() {
	    	GERenderer renderer = mRenderer.get();
            if (renderer != null)
            {
                AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(renderer.m_context);

                warningDialogBuilder.setTitle(m_sTitle);
    			warningDialogBuilder.setMessage(m_sMessage)
    					.setCancelable(false)
    					.setNeutralButton(m_sOK, dialogOnClickListener);

    			final AlertDialog warningDialog = warningDialogBuilder.create();
    			warningDialog.show();
            }
        }
    }
    
    /**
     * Sets the popup flag before posting, so rendering continues once the dialog takes focus.
     */
    private void onCreate3GWarning(String Title, String Message, String OK)
    {
        Activity mainActivity = (Activity) m_context;
        m_PopUpVisible = true;

		m_on3GWarningRunnable.SetParam(Title, Message, OK);
        mainActivity.runOnUiThread(m_on3GWarningRunnable);
    }

    /**
     * Created once per renderer, before the constructor body runs, and reused for every post.
     */
    private final RunnableHideKeyboard m_hideKeyboardRunnable = new RunnableHideKeyboard(this);
    private final RunnableShowKeyboard m_showKeyboardRunnable = new RunnableShowKeyboard(this);
    private final RunnableSetKeyboardText m_setKeyboardTextRunnable = new RunnableSetKeyboardText(this);
    private final Runnable3GWarning m_on3GWarningRunnable = new Runnable3GWarning(this);

}
