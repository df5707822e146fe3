/*
 * Hosts a native game engine in a fullscreen activity and bridges Java platform services to native
 * code. The first onCreate copies bundled font assets to external storage and passes that
 * directory to native code, sets up the window and display metrics, and starts base-class
 * initialisation and the license check. LaunchW3 later posts GameRunnable to the UI thread, which
 * builds the GL and keyboard views, registers a battery receiver and initialises three manager
 * singletons. The static view fields and App are shared with other classes and cleared by
 * closeRunnable or onDestroy. Most remaining methods forward calls between base-class purchase and
 * sign-in services and native methods, in both directions.
 */
package com.aldelor.app;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.aldelor.app.API_Interface_Implementation_Package.API_Interface_Implementation;
import com.aldelor.app.Logging.W3_Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Main extends API_Interface_Implementation
{
	public static final String PROPERTY_APP_VERSION = "AppVersion";
	
	/**
	 * Mode codes accepted by ShowKeyboard; any value other than 1 to 4 falls through to the normal
	 * multi-line text keyboard.
	 */
	public final static int KEYBOARD_NORMAL   = 0;
	public final static int KEYBOARD_NUMBERS  = 1;
	public final static int KEYBOARD_EMAIL    = 2;
	public final static int KEYBOARD_PHONE    = 3;
	public final static int KEYBOARD_PASSWORD = 4;

	/**
	 * Static view references created by GameRunnable on the UI thread; closeRunnable nulls all
	 * three and onDestroy nulls m_GLView, so callers must allow for null after shutdown.
	 */
	public static RelativeLayout m_Views = null;
	public static GEGLSurfaceView m_GLView = null;
	public static GEKeyboardView m_KeyboardView = null;
	/**
	 * Set to the instance that does full setup in onCreate and cleared in onDestroy;
	 * closeRunnable, EndApp and GameRunnable reach the activity through it.
	 */
	public static Main App = null;

	/**
	 * Static so it outlives an instance: while it is true, a further onCreate only calls the
	 * superclass and skips all setup, until onDestroy resets it.
	 */
	public static boolean m_bActivityCreated = false;

	/**
	 * Runs when the class is first loaded, so these libraries are in place before any native
	 * method declared below can be called.
	 */
	static
	{
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");
		System.loadLibrary("Worms4Android");
	}

	/**
	 * Maps a dotted key to a string resource by replacing dots with underscores, e.g. "menu.start"
	 * looks up menu_start. getIdentifier returns 0 for an unknown name and getString(0) throws, so
	 * a missing key ends in the catch and the key itself is returned.
	 */
	public static String GetLocalizedString(Context _mContext, String _sKey )
	{
		String Result = "";
		Resources r = _mContext.getResources();
		try
		{
			//Get text from android resource system
	        String sAndroidKey = _sKey.replace( '.', '_' );
			int resId = r.getIdentifier( sAndroidKey, "string", _mContext.getPackageName() );
			Result = r.getString( resId );
		}
		catch ( Exception e )
		{
			W3_Log.Log( "Get localized string exception: " + e.toString() );
			Result = _sKey;
        }

		return Result;
	}

	/**
	 * Returns the manifest versionName, or "0" when the package lookup throws.
	 */
	public String GetAppVersion()
	{
		PackageManager pm = getPackageManager();
		PackageInfo   pInfo;
        String        sReturnVersionString = "0";

		try
		{
			pInfo = pm.getPackageInfo( getPackageName(), PackageManager.GET_META_DATA);
			sReturnVersionString = pInfo.versionName;
		}
		catch ( Exception e )
		{
			W3_Log.Log( "Get version exception: " + e.toString() );
        }

		return sReturnVersionString;		
	}
	
	/**
	 * Same lookup as GetAppVersion but returns the integer versionCode as decimal text, or "0" on
	 * failure.
	 */
	public String GetAppVersionCode()
	{
		PackageManager pm = getPackageManager();
		PackageInfo pInfo;
		String sReturnVersionString = "0";
		try
		{
			pInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			sReturnVersionString = String.valueOf(pInfo.versionCode);
		}
		catch ( Exception e )
		{
			W3_Log.Log( "Get version code exception: " + e.toString() );
        }

		return sReturnVersionString;
	}
	
	/**
	 * Reads only the first line of /proc/meminfo, expected in the form "MemTotal: 2048000 kB";
	 * splitting on whitespace puts the number at index 1, so 2048000 becomes 2097152000 bytes. Any
	 * read, parse or index failure leaves the result at -1.
	 */
	public long GetDeviceMemorySize()
	{
		long lTotalMemory = -1;
		String sMemoryFilePath = "/proc/meminfo";
		FileReader memoryReader = null;
		BufferedReader memoryReaderBuffer = null;
		
		try
		{
			memoryReader = new FileReader( sMemoryFilePath );
			memoryReaderBuffer = new BufferedReader(memoryReader, 8192);
			
			String sFullMemory = memoryReaderBuffer.readLine();
			memoryReaderBuffer.close();
			
			String[] values = sFullMemory.split("\\s+");
			for (String num : values)
			{
				W3_Log.Log(sFullMemory, num + "\t");
			}
			
			String sCapacityInKb = values[1];
			// Multiplying by 1024L makes the product a long, so large kB figures do not overflow
			// int; Integer.valueOf still limits the kB figure itself to int range.
			lTotalMemory = Integer.valueOf(sCapacityInKb) * 1024L;
		}
		catch ( Exception e )
		{
			W3_Log.Log( "Get device memory size exception: " + e.toString() );
		}
		
		return lTotalMemory;
	}

	private String m_strAPKPath;
	
	/**
	 * Resolves the installed APK file through the package named after this class's Java package; a
	 * lookup failure becomes a RuntimeException rather than a null return.
	 */
	public String GetAPKPathMain( )
	{
		W3_Log.Log("Main::Get APK Path Main");
		ApplicationInfo ai;
		PackageManager packMgmr = getPackageManager();
		m_strAPKPath = null;
		
		try
		{
			ai = packMgmr.getApplicationInfo(getClass().getPackage().getName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		m_strAPKPath = ai.sourceDir;
		W3_Log.Log("Main::APK Path"+m_strAPKPath);
		return m_strAPKPath;
	}

	public String GetExpansionPathMain( )
	{
		return API_GetExpansionPath();
	}

	public String GetPatchPathMain( )
	{
		return "";
	}
	
	public String GetInternalStoragePathMain( )
	{
		return this.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Chooses the input type for the keyboard view from the mode, then asks for the soft keyboard
	 * and shows the view. _bLeadingCapital adds sentence capitals only in the email and default
	 * modes; for example, mode 2 with a capital combines text class, no suggestions, web email
	 * variation and cap sentences.
	 */
	public void ShowKeyboard( int _iMode, boolean _bLeadingCapital )
	{
		W3_Log.Log("ShowKeyboard()");
		
		int iModeFlags = 0;
		
		if(_bLeadingCapital == true)
		{
			iModeFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
		
		//Flags shared by the text keyboards
		int iCommonKeyboardFlags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		
		if ( _iMode == KEYBOARD_NUMBERS )
		{
			m_KeyboardView.setInputType( InputType.TYPE_CLASS_NUMBER );
		}
		else if ( _iMode == KEYBOARD_EMAIL )
		{
			m_KeyboardView.setInputType( InputType.TYPE_CLASS_TEXT | iCommonKeyboardFlags | 
					                      InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS |
					                      iModeFlags); 
		}
		else if ( _iMode == KEYBOARD_PHONE )
		{
			m_KeyboardView.setInputType( InputType.TYPE_CLASS_PHONE );
		}
		else if ( _iMode == KEYBOARD_PASSWORD )
		{
			m_KeyboardView.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		}
		else
		{
			m_KeyboardView.setInputType( InputType.TYPE_CLASS_TEXT | iCommonKeyboardFlags | 
					                      InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE |
					                      iModeFlags); 
		}
		
		//Get keyboard and show it
		InputMethodManager im = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
		im.showSoftInput( m_KeyboardView, InputMethodManager.SHOW_FORCED);
		m_KeyboardView.setVisibility( android.view.View.VISIBLE );
	}

	/**
	 * Needs m_KeyboardView to exist, because its window token identifies which window's keyboard
	 * to hide; it cannot be used after closeRunnable has nulled the view.
	 */
	public void HideKeyboard()
	{
		W3_Log.Log("Main.HideKeyboard()");

		//Get keyboard and hide it
		InputMethodManager im = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
		im.hideSoftInputFromWindow( m_KeyboardView.getWindowToken( ), 0 );
		m_KeyboardView.setVisibility( android.view.View.GONE );

		EnterImmersiveMode(); //hide the status bar
	}

	@Override
	public void TerminateApp()
	{
		EndApp();
	}

	/**
	 * Finishes through the static App and then kills the whole process, so nothing after this call
	 * runs and all static state goes with the process.
	 */
	public void EndApp()
	{
		App.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The IAP_ methods pass requests on to the base-class store code; the overrides below hand
	 * store events and data back, unchanged, to the matching native methods.
	 */
	public void IAP_Init()
	{
		IAPInit();
	}

	public void IAP_PurchaseItem(String sSku)
	{
		IAPPurchaseItem(sSku);
	}

	public void IAP_ConsumeItem(String sSku, String sToken)
	{
		IAPConsumeItem(sSku, sToken);
	}

	@Override
	public void IAPAddItem(String sSku, String sType, String sPrice, String sTitle, String sDescription, boolean bPurchased, String sPurchaseToken)
	{
		nativeIAPAddItem(sSku, sType, sPrice, sTitle, sDescription, bPurchased, sPurchaseToken);
	}

	@Override
	public void IAPEditItem(String sSku, boolean bPurchased, String sPurchaseToken)
	{
		nativeIAPEditItem(sSku, bPurchased, sPurchaseToken);
	}

	@Override
	public void IAPPurchaseComplete_CB(boolean bSuccess, String sToken)
	{
		nativeIAPPurchaseCompleted(bSuccess, sToken);
	}

	@Override
	public void IAPPostInit()
	{
		nativeIAPPostInitialise();
	}

	@Override
	public void IAPSetBindingStatus(boolean bStatus)
	{
		nativeIAPSetBindingStatus(bStatus);
	}

	@Override
	public ArrayList<String> IAPCreateProductList()
	{
		return nativeIAPCreateProductList();
	}

	@Override
	public void IAPReset()
	{
		nativeIAPRestart();
	}

	/**
	 * Filled once in onCreate: on KitKat and later with the real full display size including
	 * system bars, otherwise with the app area. GameRunnable and LowResCompensate both read it.
	 */
	public DisplayMetrics m_metrics = new DisplayMetrics();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A repeated creation keeps the existing setup and only makes the superclass call that
		// Android requires in every onCreate.
		if(m_bActivityCreated == true)
		{			
			super.onCreate(savedInstanceState);
			W3_Log.Log("Main::onCreate() already created, return!");
		}
		else
		{
			enableDebugLog( W3_Log.IsEnabled(), "W3" );
			
			// The fonts are copied before native code is told about creation, and the destination
			// directory is the path native code receives.
			String ourFontPath = UnzipFontFile();
			nativeOnCreateCallback(ourFontPath);
			
			m_bActivityCreated = true;
			W3_Log.Log( "Main:onCreate" );
			App = this;
			
			//Configure window features
			requestWindowFeature( Window.FEATURE_NO_TITLE );

			super.onCreate(savedInstanceState);
			
			//Hide status bar
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				EnterImmersiveMode();
				getWindowManager().getDefaultDisplay().getRealMetrics(m_metrics);
			}
			else
			{
				getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
			}

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Pixels divided by dpi gives physical size in inches, e.g. 1920 px at 480 dpi logs
			// 4.0.
			W3_Log.Log("Exact dimensions: " + m_metrics.widthPixels / m_metrics.xdpi + " * " +  m_metrics.heightPixels / m_metrics.ydpi);
				
			// Base-class initialisation and the license check start only after the window flags
			// and metrics are in place.
			API_Init( );

			API_StartLicenseCheck( );
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) //Restore immersive mode when focus returns
	{
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus)
		{	
			EnterImmersiveMode();
		}
	}

	/**
	 * Hides the status and navigation bars with sticky immersive flags, so a swipe shows them only
	 * briefly; below KitKat it does nothing. It is reapplied on focus return and after hiding the
	 * keyboard because the system can clear these flags.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void EnterImmersiveMode()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			//for new api versions
			View decorView = getWindow().getDecorView();
			int uiOption = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOption);
			
		}
	}

	/**
	 * Copies the fonts asset folder into this package's obb directory on external storage and
	 * returns that path with a trailing slash; the copy result is ignored, so the path is returned
	 * even if copying failed.
	 */
	private String UnzipFontFile()
	{
		AssetManager assetManager = getAssets();

		String fromPath = "fonts";
		String toPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName() + "/";

		Log.w("FONT SYS", "Copy our font from " + fromPath + " to " + toPath);
		
		copyAssetFolder(assetManager, fromPath, toPath);
		
		return toPath;
	}

	/**
	 * Recursively copies an asset directory: names containing a dot are copied as files and all
	 * others are treated as subfolders, so a dotless file becomes an empty directory. Returns true
	 * only if every copy succeeded, and false if listing throws.
	 */
	private boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath)
	{
		try
		{
			String[] files = assetManager.list(fromAssetPath);
			boolean res = true;
			
			File destDirectory = new File(toPath);
			destDirectory.mkdirs();

			for (String file : files)
			{
				if (file.contains("."))
				{
					// &= records a failure but keeps going, so the remaining entries are still
					// attempted.
					res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
				}
				else
				{
					res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
				}
			}
			return res;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Streams one asset to toPath, overwriting any existing file. Each stream is nulled right
	 * after a successful close, so the finally block only closes what an exception left open.
	 */
	private boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = assetManager.open(fromAssetPath);
			new File(toPath).createNewFile();
			out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Closes what a failure left open.
			try
			{
				if (in != null) in.close();
				if (out != null) out.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the count actually read so
	 * the last partial chunk is not padded; neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Starts the game by posting GameRunnable to the UI thread; the context argument is not used
	 * further.
	 */
	@Override
	public void LaunchW3(Context _Context)
	{
		LaunchGame(_Context);
	}

	/**
	 * Every result goes to the base class first; request codes at or above
	 * FacebookManager.ms_kRequestCode then go to that manager, and all lower codes to ViewManager.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		API_OnActivityResult( requestCode, resultCode, data );
		if(requestCode >= FacebookManager.ms_kRequestCode)
		{
			FacebookManager facebookMan = FacebookManager.getInstance();
			facebookMan.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			ViewManager viewManager = ViewManager.getInstance();
			viewManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Volume keys change the music stream and show the system volume UI. Back defers to the GL
	 * view and closes the app only when it returns 1; without a GL view and before initialisation
	 * the task is moved to the background instead. Every key returns true, so no key event reaches
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bStop = true;
		final AudioManager audioman = (AudioManager)getSystemService( Context.AUDIO_SERVICE );

		switch(keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP: if (audioman != null) audioman.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI ); break;
			case KeyEvent.KEYCODE_VOLUME_DOWN: if (audioman != null) audioman.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI ); break;
			case KeyEvent.KEYCODE_BACK:
			{
				if(m_GLView != null)
				{
					if(m_GLView.onBack() == 1) //if game cannot go back and need to close the game
					{
						close();
					}
				}
				else if(m_bInitialized == false)
				{
					moveTaskToBack(true);
				}
				
			}
			break;
			default: bStop = true;
		}

		return bStop;
	}

	/**
	 * Set by GameRunnable only after views, the battery receiver and managers are ready; the Back
	 * key reads it.
	 */
	private boolean m_bInitialized = false;
	
	/**
	 * runOnUiThread runs the runnable at once when already on the UI thread, otherwise queues it;
	 * view creation must happen there.
	 */
	private void LaunchGame(Context _Context)
	{
		W3_Log.Log("LaunchGame() @@@@@@@@");
		runOnUiThread(m_gameRunnable);
	}

	/**
	 * True from onPause until the next onResume.
	 */
	public boolean m_bPaused = false;

    /**
     * Default Back handling runs only when the base class reports it did not consume the press.
     */
    @Override
    public void onBackPressed()
    {
        if (!API_OnBackpress())
        {
            super.onBackPressed();
        }
    }
	
	/**
	 * The GL view resumes before the base-class hook, and service availability is pushed to native
	 * code on every resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if(m_GLView != null)
		{
			m_GLView.onResume();
		}

		API_OnResume( );
		
		UpdateServiceAvailability();
		
		m_bPaused = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		API_OnStart( );
	}

	/**
	 * Package-private wrappers that let other classes reach the base-class more-apps and
	 * interstitial calls.
	 */
	boolean ShowChartboostMoreApps()
	{
		return DisplayMoreApps();
	}

	boolean IsChartboostMoreAppsCached()
	{
		return IsMoreAppsCached();
	}
	
	void DisplayChartboostInterstitial( int _iLocationEnum)
	{
		DisplayInterstitial(_iLocationEnum);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(m_GLView != null)
		{
			m_GLView.onStop();
		}
	
		API_OnStop( );
	}

	/**
	 * m_bPaused is already true when API_OnPause runs.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if(m_GLView != null)
		{
			m_GLView.onPause();
		}

		m_bPaused = true;
		
		API_OnPause( );
	}

	/**
	 * Tears down in order: GL view, static flags, battery receiver, then the three manager
	 * singletons. Clearing m_bActivityCreated lets the next onCreate do full setup. Exceptions are
	 * caught so teardown cannot crash the app, but a throw skips the remaining steps.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			W3_Log.Log("Main::onDestroy()");
			super.onDestroy();
	
			if(m_GLView != null)
			{
				m_GLView.onDestroy();
	
				m_GLView = null;
			}
			
			m_bActivityCreated = false;

			App = null;
			
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so the flag set by GameRunnable guards the call.
			if( m_batteryReceiver != null && m_bBatteryReceiverRegistered )
			{
				unregisterReceiver( m_batteryReceiver );
				m_bBatteryReceiverRegistered = false;
			}
			
			FacebookManager facebookMan = FacebookManager.getInstance();
			facebookMan.deinitialize();
			
			NetworkManager networkMan = NetworkManager.getInstance();
			networkMan.deinitialize();
			
			ViewManager viewMan = ViewManager.getInstance();
			viewMan.deinitialize();
		}
		catch ( Exception e )
		{

		}
	}

	/**
	 * Called when the GL view reports on Back that it cannot go back further.
	 */
	public void close()
	{
		runOnUiThread( closeRunnable );
	}

	/**
	 * Static, so it captures no instance and works only through the static fields and App. View
	 * removal and GL teardown are each wrapped so a null or failure does not stop the rest;
	 * TerminateApp kills the process, so the final log line is never reached.
	 */
	private static final Runnable closeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			W3_Log.Log("close() -> m_Views.removeAllViews();");
			try
			{
			m_Views.removeAllViews();
			}catch(Exception e){}

			W3_Log.Log("close() -> m_GLView.onDestroy();");
			try
			{
			m_GLView.onDestroy();
			}catch(Exception e){}

			W3_Log.Log("close() -> m_GLView = null;");
			m_GLView = null;
			W3_Log.Log("close() -> m_KeyboardView = null;");
			m_KeyboardView = null;
			W3_Log.Log("close() -> m_Views = null;");
			m_Views = null;

			W3_Log.Log("close() -> TerminateApp");
			App.TerminateApp();

			W3_Log.Log("close() -> Done");
		}
	};

// GLView Battery status update

	private final float LOW_RES_THRESHOLD = 4.0f;
	/**
	 * Tracks registration so onDestroy unregisters the receiver only when GameRunnable registered
	 * it.
	 */
	private boolean m_bBatteryReceiverRegistered = false;
	/**
	 * The receiver and setter hold only weak references back to this activity, and the one setter
	 * is reused for every battery update.
	 */
	private BroadcastReceiver m_batteryReceiver = new BatteryReceiver( this );
	private RunnableSetBattery m_batterySetter = new RunnableSetBattery( this );

	private GameRunnable m_gameRunnable = new GameRunnable(this);
	
	/**
	 * Implemented in the native libraries loaded above; the Java side calls them to push events
	 * and state into native code.
	 */
	private native void nativeSignInSucceeded(); 
    public native void nativeSignOutSucceeded(); 
    private native void nativeIsAvailable(boolean bAvailable);
    public native void nativeSetAchievementSubmitted(String identifier);
    private native void nativeAchievementPostResult(boolean _bResult);
    private native void nativeIAPRestart();
    private native void nativeIAPPurchaseCompleted(boolean _bSuccess, String sToken);
    private native void nativeIAPPostInitialise();
    private native void nativeIAPEditItem(String sSku, boolean bPurchased, String sToken);
    private native void nativeIAPSetBindingStatus(boolean bBinding);
    private native void nativeIAPAddItem(String sSku, String sType, String sPrice, String sTitle, String sDescription, boolean bPurchased, String sToken);
    private native void nativeGotDetailsCallback();
    private native void nativeOnCreateCallback(String _sPath);
    private native void nativeSetBatteryStatus( float _fBatteryPercentage, boolean _bBatteryCharging, boolean _bBatteryPluggedIn );

    private native ArrayList<String> nativeIAPCreateProductList();

    /**
     * Turns ACTION_BATTERY_CHANGED extras into a charge fraction and flags, stores them in the
     * shared setter and runs it on the UI thread; it does nothing once the activity has been
     * collected.
     */
    private static class BatteryReceiver extends BroadcastReceiver
    {
    	private final WeakReference<Main> mActivity;
    	
    	public BatteryReceiver( Main _a )
    	{
    		mActivity = new WeakReference<Main>( _a );
    	}
    	
    	@Override
    	public void onReceive( Context _context, Intent _intent )
    	{
			Main activity = mActivity.get();
			
    		if( activity != null )
    		{
				int status = _intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

				int chargePlug = _intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

				int level = _intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				// Scale defaults to 1, so a missing extra cannot divide by zero; e.g. level 45 of
				// scale 100 gives 0.45.
				int scale = _intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
				float batteryPct = level / (float)scale;
				
		    	// A full battery counts as charging.
		    	boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || 
		    					     status == BatteryManager.BATTERY_STATUS_FULL;
		    	boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		    	boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

		    	activity.m_batterySetter.SetParam( batteryPct, isCharging, usbCharge, acCharge );

		    	// Receivers registered this way are called on the main thread, so runOnUiThread
		    	// runs the setter immediately.
		    	activity.runOnUiThread( activity.m_batterySetter );
    		}
    	}
    };
    
    /**
     * Keeps the latest battery reading set by BatteryReceiver and forwards it to native code when
     * run.
     */
    private static class RunnableSetBattery implements Runnable
    {
		private final WeakReference<Main> mActivity;
		
		public RunnableSetBattery( Main _a )
		{
			mActivity = new WeakReference<Main>( _a );
		}
	
    	private float   fBatteryPct;
    	private boolean bIsCharging;
    	private boolean bUsbCharge;
    	private boolean bAcCharge;
    	
		private void SetParam( float _fBat, boolean _bCharging, boolean _bUsbCharge, boolean _bAcCharge )
		{
			fBatteryPct = _fBat;
			bIsCharging = _bCharging;
			bUsbCharge = _bUsbCharge;
			bAcCharge = _bAcCharge;
		}
		
		@Override
		public void run()
		{
			Main activity = mActivity.get();
			if( activity != null )
			{
				// The second argument is true only while charging over USB and the third only
				// while charging from AC; unplugged, discharging or any other source gives false
				// for both.
				activity.nativeSetBatteryStatus( fBatteryPct, bIsCharging && bUsbCharge, bIsCharging && bAcCharge );
			}
		}
    };

	/**
	 * Queries the base class and pushes the result to native code; onResume calls it each time.
	 */
	public void UpdateServiceAvailability()
	{
		boolean bService = IsServiceAvailable();
		if ( bService )
		{
			W3_Log.Log("Services are available");
		}
		else
		{
			W3_Log.Log("Services are unavailable!");
		}

		nativeIsAvailable(bService);
	}

	public boolean unlockAchievement(final String _ID, final int _iIndex)
	{
		return UnlockAchievement(_ID, _iIndex);
	}

	public int getSubmittedScoreIndex()
	{
		return GetCurrentUploadIndex();
	}
	
	public int getSubmittedScoreStatus()
	{
		return GetCurrentUploadState();
	}
	
	public int getSubmittedAchievementStatus()
	{
		return GetCurrentAchievementState();
	}
	
	public int getCurrentAchievementIndex()
	{
		return GetCurrentAchievementIndex();
	}

	public void submitScore(String _ID, int _iScore, int _index)
	{
		SubmitScoreToLeaderboard(_ID, _iScore, _index);
	}
	
	public void ShowLeaderboard(String ID)
	{
		ShowLeaderboardViaID(ID);
	}
	
	public void ShowAllLeaderboards()
	{
		ShowLeaderboardsSelect();
	}	
	
	/**
	 * Does nothing when already signed in; otherwise flags a popup as visible on the renderer
	 * before starting sign-in.
	 */
	public void SignIn()
	{
		if(!IsSignedInToService())
		{	
			GERenderer.m_PopUpVisible = true;
			SignInToService();
		}
	}

	public void SignOut()
	{
		SignOutOfService();
	}

	/**
	 * Native code is told first, then account details are fetched; if either detail is null,
	 * GetUserInfo runs the sign-out path.
	 */
	@Override
	public void SignInSucceeded_CB()
	{	
		W3_Log.Log("sign in worked");
		nativeSignInSucceeded(); 
		GetUserInfo();
    }

	/**
	 * Clears the cached account details before telling native code, so later reads return null.
	 */
	@Override
	public void SignOutSucceeded_CB()
	{
		W3_Log.Log("sign in failed");
		ClearUserInfo();
		nativeSignOutSucceeded(); 
    }
	
	@Override
	public void UpdateServiceAvailability_CB(boolean bService)
	{
		nativeIsAvailable(bService);
	}
	
	public void ShowAchievements()
	{
		ShowAchievementsScreen();
	}

	/**
	 * Refreshes the cached email from the base class on every call.
	 */
	String GetCurrentEmail()
	{
		sCurrentEmail = GetCurrentAccountEmail();
		return sCurrentEmail;
	}
	
	String m_sCurrentUserIDNumber;
	String m_sCurrentUserName;
	String sCurrentEmail;

	/**
	 * A null ID or name is treated as signed out, which clears both fields and notifies native
	 * code.
	 */
	public void GetUserInfo()
	{
		m_sCurrentUserIDNumber = GetCurrentAccountID();
		m_sCurrentUserName = GetCurrentAccountUsername();
		if(m_sCurrentUserName == null || m_sCurrentUserIDNumber == null)
		{
			SignOutSucceeded_CB();
		}
    }
	
	String GetCurrentUserID()
	{
        W3_Log.Log("UserInfo GetCurrentUserID returning: " + m_sCurrentUserIDNumber );
		return m_sCurrentUserIDNumber;
	}
	
	String GetCurrentUserName()
	{
        W3_Log.Log("UserInfo GetCurrentUserName returning: " + m_sCurrentUserName );
		return m_sCurrentUserName;
	}
	
	void ClearUserInfo()
	{
		m_sCurrentUserIDNumber = null;
		m_sCurrentUserName = null;
	}
	
	/**
	 * Low resolution means a physical width under 4 inches: e.g. 720 px at 320 dpi is 2.25 inches
	 * and returns true. Width is whichever side m_metrics reported as width in onCreate.
	 */
	public boolean LowResCompensate( )
	{
		W3_Log.Log("Exact dimensions: " + m_metrics.widthPixels / m_metrics.xdpi + " * " +  m_metrics.heightPixels / m_metrics.ydpi);
		boolean TestCompensate = ( ( m_metrics.widthPixels / m_metrics.xdpi < LOW_RES_THRESHOLD ) );
		W3_Log.Log("Low res? " + TestCompensate);
		return TestCompensate;
	}

	@Override
	public void SetAchievementSubmitted(String sID)
	{
		nativeSetAchievementSubmitted(sID);
	}
	
	/**
	 * Builds the game views and hooks on the UI thread; it does nothing if the activity has
	 * already been collected.
	 */
	private static class GameRunnable implements Runnable
	{
		private final WeakReference<Main> mActivity;
		
		public GameRunnable(Main _a)
		{
			mActivity = new WeakReference<Main>(_a);
		}

		@Override
		public void run()
		{			
			Main activity = mActivity.get();
			if(activity != null)
			{
				// The larger side is always passed first, e.g. metrics of 1080x1920 become 1920,
				// 1080.
				if(activity.m_metrics.widthPixels > activity.m_metrics.heightPixels)
			    {
			    	m_GLView = new GEGLSurfaceView(activity, activity.m_metrics.widthPixels, activity.m_metrics.heightPixels); //Landscape mode
			    }
			    else
			    {
			    	m_GLView = new GEGLSurfaceView(activity, activity.m_metrics.heightPixels, activity.m_metrics.widthPixels); //Portrait mode
			    }

				// The renderer receives the current display rotation before it is told to resume.
				m_GLView.m_Renderer.m_DisplayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

				m_GLView.setId( 229446304 );

				W3_Log.Log( "IN LaunchGame --> SetToResume" );
				m_GLView.m_Renderer.SetToResume( );

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) m_GLView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );

				m_KeyboardView = new GEKeyboardView( activity, m_GLView );

				m_KeyboardView.setId( -625958611 );

				m_Views = new RelativeLayout( activity );
				m_Views.setId( 24500765 );
				m_Views.addView( m_GLView );
				m_Views.addView( m_KeyboardView );
				// The keyboard view stays in the layout but is hidden until ShowKeyboard;
				// HideKeyboard later sets it to GONE.
				m_KeyboardView.setVisibility( android.view.View.INVISIBLE );

				activity.setContentView( m_Views ); //Set the GLSurfaceView as the view for this Activity

				// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state
				// soon after registering and then every change.
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				App.registerReceiver(activity.m_batteryReceiver, ifilter); 
				
				activity.m_bBatteryReceiverRegistered = true;

				//Initialize facebook sdk.
				W3_Log.Log("Facebook Manager initialization");
				FacebookManager facebookMan = FacebookManager.getInstance();
				facebookMan.initialize(App);

				//Initialize network tracking
				W3_Log.Log("Network Manager initialization");
				NetworkManager networkMan = NetworkManager.getInstance();
				networkMan.initialize(App);

				//Initialize platform specific view tracking
				W3_Log.Log("View Manager initialization");
				ViewManager viewMan = ViewManager.getInstance();
				viewMan.initialize(App);
				
				// Set last, so the Back key treats the game as initialised only after every step
				// above has completed.
				activity.m_bInitialized = true;
			}
		}
	};
};
