/*
 * Turns the device into a full-screen launcher built around a WebView that loads portal pages,
 * with dock and phone bars of shortcut buttons, an options menu and an accelerometer motion alarm.
 * onCreate wires the buttons, hides the optional views and installs a WebViewClient that sends
 * dial and mail links, playlists, media files and downloads away from the page. Media goes to
 * Net_Player, which swaps the WebView for the VideoView and remembers the page in stored_url so
 * onBackPressed can return to it. close_video runs before most navigation to bring the WebView
 * back and collapse both bars. Motion_Alarm is a string switch that the menu sets and MotionAlarm
 * reads, and MotionAlarm switches it off again after firing.
 */
package net.weldatec.x_os;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SensorEventListener {
	
	/**
	 * Base of every portal address: url, stored_url, the playlist rewrite and the menu pages all
	 * append a page name to it.
	 */
	String domain = "http://www.webportal.example/";
	String url = domain + "Desktop Search Engine.html";
	/**
	 * Page to come back to after the player closes; Net_Player overwrites it with the WebView's
	 * current URL before hiding it, and onBackPressed reloads it.
	 */
	String stored_url = domain + "Desktop Search Engine.html";
	/**
	 * HTML built by the battery button and loaded straight into the WebView.
	 */
	String BATTERY_DATA;
	/**
	 * Nothing assigns this field, so the picker starts with the int default 0 as its request code.
	 */
	int PICK_CONTACT; //request code for the contact picker
	WebView view;
	MediaPlayer startup1;
	MediaPlayer textme;
	/**
	 * Ringtone player for the fake call; it is created only when the delayed call fires, and both
	 * end paths stop and release it.
	 */
	MediaPlayer Play_Ringtone;
	/**
	 * These ids are added in code in onCreateOptionsMenu, next to the items inflated from the menu
	 * resource, and are matched in onOptionsItemSelected.
	 */
	public static final int AE_APPS = 4; //menu item ids
	public static final int DOCKBAR = 5;
	public static final int MORE = 6;
	public static final int ALARM = 7;
	public static final int NETWORK = 8;
	VideoView videoView;
	
	private SensorManager mSensorManager;
	/**
	 * Smoothed change in the acceleration magnitude; the sensor listener fires MotionAlarm when it
	 * goes above 0.5.
	 */
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	/**
	 * Holds "OFF" or "ON"; the ALARM item switches it, and MotionAlarm sets it back to "OFF" once
	 * it fires.
	 */
	String Motion_Alarm = "OFF";
	/**
	 * Opened by the light item and released in onDestroy.
	 */
	private Camera camera; //needed to turn on torch (flashlight)
	
	/**
	 * Builds the screen in a set order: fullscreen flag before the content view, then sensor,
	 * button listeners, startup sound, menu-key tweak, hiding of the optional views, and finally
	 * WebView setup and the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); // Register sensor listener
		// The same registration runs again in onResume, paired with the unregister in onPause.
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		mAccel = 0.00f;
		// Both readings start at standard gravity so that, for a device at rest, the first delta
		// is about 0. Starting at 0 would give a first delta of about 9.8, which is far past the
		// 0.5 threshold.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		
		ImageButton call = (ImageButton) findViewById(R.id.CALL); //place variable for button in the activity_main layout
		ImageButton text = (ImageButton) findViewById(R.id.TEXT);
		ImageButton contacts = (ImageButton) findViewById(R.id.CONTACTS);
		ImageButton close_footer = (ImageButton) findViewById(R.id.CLOSE_FOOTER);
		ImageButton CALL_END = (ImageButton) findViewById(R.id.CALL_END);
		ImageButton TEXT_END = (ImageButton) findViewById(R.id.TEXT_END);
		ImageButton clock = (ImageButton) findViewById(R.id.CLOCK);
		ImageButton calculator = (ImageButton) findViewById(R.id.CAL);
		ImageButton calendar = (ImageButton) findViewById(R.id.CALENDAR);
		ImageButton folder = (ImageButton) findViewById(R.id.FOLDER);
		ImageButton battery = (ImageButton) findViewById(R.id.BATTERY);
		ImageButton close_dock = (ImageButton) findViewById(R.id.CLOSE_DOCK);
		
		// All twelve buttons share this activity as listener, and onClick dispatches on the view
		// id.
		call.setOnClickListener(this); //listen for when one of the buttons are pressed
		text.setOnClickListener(this);
		contacts.setOnClickListener(this);
		close_footer.setOnClickListener(this);
		CALL_END.setOnClickListener(this);
		TEXT_END.setOnClickListener(this);
		clock.setOnClickListener(this);
		calculator.setOnClickListener(this);
		calendar.setOnClickListener(this);
		folder.setOnClickListener(this);
		battery.setOnClickListener(this);
		close_dock.setOnClickListener(this);
		
		//Progress Bar
		final ProgressBar simpleProgressBar = (ProgressBar) findViewById(R.id.simpleProgressBar);
		
		//theme sound
		startup1 = MediaPlayer.create(this, R.raw.startup);
		// Kept in startup1 so the restart menu item can play the same sound again.
		startup1.start();
		
		//show the overflow menu even on devices with a hardware menu button
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection on a private ViewConfiguration field; if the lookup or the write throws,
			// the catch below swallows it and the menu key behaves as usual.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false); //Set to false if you do not want to detect hardware menu button
			}
		}
		catch(Exception ex){
			// Ignore
		}
		
		// Hide footer/dockbar/videoview
		videoView = (VideoView) findViewById(R.id.videoView);
		// The end buttons start GONE, and GONE is the state in which callme and textme may
		// schedule a new fake call or text.
		videoView.setVisibility(View.GONE);
		LinearLayout Bottom_Bar = (LinearLayout) findViewById(R.id.Bottom_Bar);
		Bottom_Bar.setVisibility(View.GONE);
		LinearLayout Dock_Bar = (LinearLayout) findViewById(R.id.Dock_Bar);
		Dock_Bar.setVisibility(View.GONE);
		CALL_END.setVisibility(View.GONE);
		TEXT_END.setVisibility(View.GONE);
		
		view = (WebView) findViewById(R.id.webView); //loads and names webView from activity_main xml
		view.getSettings().setDomStorageEnabled(true); //necessary to load some sites properly
		view.getSettings().setJavaScriptEnabled(true); //JavaScript support in WebView
		
		view.setWebChromeClient(new WebChromeClient());
		// A WebView holds one WebViewClient, so the anonymous client set below replaces this one
		// and only its rules apply.
		view.setWebViewClient(new MyBrowser());
		// Cached copies are served when present; the refresh item clears the cache before it
		// reloads.
		view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //use cached content when available
		
		view.getSettings().setPluginState(WebSettings.PluginState.ON); //flash support
		view.getSettings().setAllowFileAccess(true);
		
		view.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
				// The progress bar is hidden as soon as a page first becomes visible.
				simpleProgressBar.setVisibility(View.INVISIBLE); //hide loading progress bar
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the m3u branch reads this index. "list.m3u" gives -1 and is rewritten,
				// while a URL containing "Player" and ending in m3u matches none of the other
				// endings, so it falls through to the default handling.
				int playerIndex = url.indexOf("Player"); //break out if page has the word "Player" example: "Video Streamer.html"
				if (url.startsWith("tel:") || url.startsWith("mailto:")) {
					// "mailto:" links open a compose screen with ACTION_SENDTO; "tel:" links open
					// the dialer with ACTION_DIAL.
					Intent intent = new Intent(url.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_DIAL);
					Uri data = Uri.parse(url);
					intent.setData(data);
					open_link(intent);
					return true;
				}
				else if (url.endsWith("m3u") && playerIndex==-1)
				{
					// Uri.encode keeps ':' and '/' but escapes spaces, '?' and '&', so the whole
					// playlist URL fits into the single URL query value.
					view.loadUrl(domain+"M3U.php?URL="+Uri.encode(url, ":/"));
					return true;
				}
				else if ( url.endsWith(".mp3") || url.endsWith(".wav") || url.endsWith(".mid") || url.endsWith(".mp4")
						|| url.endsWith(".3gp") || url.endsWith(".avi") )
				{
					// The match is a case-sensitive check on the very end of the URL, so
					// "song.MP3" or "clip.mp4?x=1" stays in the WebView.
					Net_Player(url);
					return true;
				}
				else if ( url.endsWith(".apk") || url.endsWith(".zip") || url.endsWith(".rar") || url.endsWith(".exe") || url.endsWith(".pdf") )
				{
					// Downloads go to whatever app handles ACTION_VIEW for the URL; open_link
					// shows a toast when no app can take it.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					open_link(intent);
					return true;
				}
				else
					return super.shouldOverrideUrlLoading(view, url);
			}
			
		});
		// First page load; every later load in the WebView passes through the client above.
		view.loadUrl(url);
		
	} //end of onCreate
	
	/**
	 * Each case either starts another app or changes views in this screen; ids without a case are
	 * ignored.
	 */
	@Override
	public void onClick (View v){
		switch(v.getId()) {
			case R.id.CLOCK:
				Intent openClockIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
				openClockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(openClockIntent);
				break;
			
			case R.id.CAL:{
				//launch the first installed app whose package name looks like a calculator
				ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
				PackageManager pm = getPackageManager();
				// Scans every installed package for "calcul" in its lowercased name. The first
				// match, in the order PackageManager returns them, is launched; nothing happens if
				// none matches or the match has no launch intent.
				for (PackageInfo pi:pm.getInstalledPackages(0)){
					if (pi.packageName.toLowerCase().contains("calcul")){
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("appName", pi.applicationInfo.loadLabel(pm));
						map.put("packageName", pi.packageName);
						items.add(map);
					}
				}
				if (items.size()>=1){
					String packageName = (String) items.get(0).get("packageName");
					Intent i = pm.getLaunchIntentForPackage(packageName);
					if (i != null)
						startActivity(i);
				}
				break;
			}
			
			case R.id.CALENDAR:{
				// Appending time/0 to the calendar content URI asks the calendar app to open at
				// time 0, the epoch.
				long startMillis = 0;
				Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
				builder.appendPath("time");
				ContentUris.appendId(builder, startMillis);
				Intent cal_intent = new Intent(Intent.ACTION_VIEW)
						.setData(builder.build());
				startActivity(cal_intent);
				break;
			}
			
			case R.id.FOLDER:
				Intent intent_dir = new Intent(android.content.Intent.ACTION_GET_CONTENT);
				// A bare file path parsed as a Uri, so the Uri has no scheme.
				Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
				// set the data and type.  Get all file types.
				intent_dir.setDataAndType(uri, "*/*");
				try {
					// Request code 1 marks this file pick; the catch covers devices with no app
					// for ACTION_GET_CONTENT.
					startActivityForResult(intent_dir, 1);
				}
				catch (ActivityNotFoundException e) {
					// if the file selection activity wasn't found
					Toast.makeText(this, "Please install a File Manager.",Toast.LENGTH_SHORT).show();
				}
				break;
			
			case R.id.BATTERY:
				// Registering a null receiver registers nothing, but it returns the last sticky
				// battery broadcast.
				Intent battery_intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				// The temperature comes in tenths of a degree: 285 becomes 28.5.
				float temp = battery_intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
				String btemperature = "Temperature: " + temp + "*C";
				int batLevel = battery_intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				// Are we charging / charged?
				int status = battery_intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				String strState;
				
				// Only CHARGING and FULL show "Charging"; DISCHARGING, NOT_CHARGING, UNKNOWN and a
				// missing status (-1) all show "Not Charging".
				switch(status){
					case BatteryManager.BATTERY_STATUS_CHARGING:
						strState = "Charging";
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
						strState = "Not Charging";
						break;
					case BatteryManager.BATTERY_STATUS_FULL:
						strState = "Charging";
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						strState = "Not Charging";
						break;
					case BatteryManager.BATTERY_STATUS_UNKNOWN:
						strState = "Not Charging";
						break;
					default:
						//in case the status is -1 or any other feature is not available
						strState = "Not Charging";
						break;
				}
				
				BATTERY_DATA = ("<center><h1>My Battery Info</h1></center>"+"<big>" + btemperature + "<br><br>" + "Battery Remaining: " +
						batLevel + "%" + "<br><br>" + strState+"</big>");
				
				// Replaces the current page with the generated HTML, so going back returns to the
				// page before it.
				view.loadDataWithBaseURL("", BATTERY_DATA, "text/html", "UTF-8", "");
				break;
			
			case R.id.CLOSE_DOCK:
				LinearLayout Dock_Bar = (LinearLayout) findViewById(R.id.Dock_Bar);
				Dock_Bar.setVisibility(View.GONE);
				break;
			
			case R.id.CALL:
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// An empty "tel:" opens the dialer with no number filled in.
				intent.setData(Uri.parse("tel:"));
				startActivity(intent);
				break;
			
			case R.id.TEXT:
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("sms:"));
				startActivity(i);
				break;
			
			case R.id.CONTACTS:
				Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
				pickContactIntent.setType("vnd.android.cursor.dir/contact");
				startActivityForResult(pickContactIntent,PICK_CONTACT);
				break;
			
			case R.id.CLOSE_FOOTER:
				LinearLayout Bottom_Bar = (LinearLayout) findViewById(R.id.Bottom_Bar);
				Bottom_Bar.setVisibility(View.GONE);
				break;
			
			case R.id.CALL_END:
				ImageButton call_end = (ImageButton) findViewById(R.id.CALL_END);
				call_end.setVisibility(View.GONE);
				// A released MediaPlayer cannot be used again, which is why callme creates a new
				// one for each call.
				Play_Ringtone.stop();
				Play_Ringtone.release();
				break;
			
			case R.id.TEXT_END:
				ImageButton text_end = (ImageButton) findViewById(R.id.TEXT_END);
				text_end.setVisibility(View.GONE);
				textme.stop();
				// Ends the text sound; textme is created again for each new text.
				textme.release();
				break;
		}
	}
	
	//menu *************************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The code-defined items are added before the resource items are inflated; all use order
		// 0.
		super.onCreateOptionsMenu(menu);     
		menu.add(0, DOCKBAR, 0, "Dock >");
		menu.add(0, MORE, 0, "Phone >");
		menu.add(0, NETWORK, 0, "Network");
		menu.add(0, AE_APPS, 0, "Applications");
		menu.add(0, ALARM, 0, "Motion Alarm");
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Bolds every title, the inflated resource items included, by replacing it with a fully
		// spanned copy.
		for (int i=0; i < menu.size(); i++){
			MenuItem menuItem = menu.getItem(i); // get the menu item
			SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
			int end = spanString.length();
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, end, 0); // make the title bold
			menuItem.setTitle(spanString);
		}
		return true;
	}
	
	/**
	 * Actions that load a new page call close_video first, so the WebView is visible and the bars
	 * are collapsed before the load.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.exit:
				MediaPlayer talkback2 = MediaPlayer.create(this, R.raw.exit);
				talkback2.start(); //plays a short beep when the exit menu is pressed
				// Sleeps on the UI thread for three seconds so the exit beep can play before the
				// process is killed.
				try { Thread.sleep(3000); }
				catch(Exception e) { }
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				return true;
			
			case R.id.light:
				try{
					// Pressing light while the torch is on makes Camera.open throw because the
					// camera is already held, and the catch then releases it. That way repeated
					// presses switch the torch on and off.
					camera = Camera.open();
					Camera.Parameters param = camera.getParameters();
					param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(param);
					camera.startPreview();
					Log.v("BSW torch", "Torch ON");
				}catch(Exception e){
					Log.w("BSW torch", "Camera is being used trying to turn Torch OFF");
					try {
						camera.release();
					} catch (Exception e1) {
						Log.e("BSF torch", "Error releasing camera");
					}
				}
				return true;
			
			case AE_APPS:
				close_video();
				// Blanks the old page first, so it doesn't stay on screen while the next page
				// loads.
				clear_webview();
				view.loadUrl(domain+"ae_apps.php");
				return true;
			
			case R.id.web:
				close_video();
				clear_webview();
				view.loadUrl(domain+"Web-App/Mobile Browser.html");
				return true;
			
			case DOCKBAR:
				LinearLayout Dock_Bar = (LinearLayout) findViewById(R.id.Dock_Bar);
				Dock_Bar.setVisibility(View.VISIBLE);
				return true;
			
			case MORE:
				LinearLayout Bottom_Bar = (LinearLayout) findViewById(R.id.Bottom_Bar);
				Bottom_Bar.setVisibility(View.VISIBLE);
				return true;
			
			case R.id.restart:
				close_video();
				clear_webview();
				view.loadUrl(domain+"Desktop Search Engine.html");
				// Restart plays the startup sound again with the player created in onCreate.
				startup1.start();
				return true;
			
			case R.id.back:
				close_video();
				view.goBack();
				return true;
			
			case R.id.refresh:
				view.clearCache(true);
				close_video();
				// Reloads through JavaScript once the cache has been cleared, so the page is
				// fetched again.
				view.loadUrl("javascript:window.location.reload( true )");
				MediaPlayer talkback1 = MediaPlayer.create(this, R.raw.reload);
				talkback1.start(); //plays a short beeps when the reload menu is pressed
				talkback1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release(); //free the player once the beep has played
					}
				});
				return true;
			
			case R.id.forward:
				close_video();
				view.goForward();
				return true;
			
			case R.id.callme:
				final ImageButton Call_End = (ImageButton) findViewById(R.id.CALL_END);
				// The end button's visibility acts as the call state: VISIBLE while ringing,
				// INVISIBLE while a call is pending, GONE when idle. Pressing while a call is
				// pending does nothing.
				if( Call_End.getVisibility()==View.VISIBLE){
					Call_End.setVisibility(View.GONE);
					Play_Ringtone.stop();
					Play_Ringtone.release();
				}else if (Call_End.getVisibility()==View.GONE){ //INVISIBLE: a call is already on its way
					close_video();
					Call_End.setVisibility(View.INVISIBLE);
					// After 9.5 seconds the end button appears and the default ringtone plays on a
					// loop.
					Call_End.postDelayed(new Runnable() {
						public void run() {
							Call_End.setVisibility(View.VISIBLE);
							try {
								Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
								Play_Ringtone = new MediaPlayer();
								Play_Ringtone.setDataSource(MainActivity.this, alert);
								final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
								// The ringtone plays only when the ring volume is above zero; the
								// vibration below runs either way.
								if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
									Play_Ringtone.setAudioStreamType(AudioManager.STREAM_RING);
									Play_Ringtone.setLooping(true);
									Play_Ringtone.prepare();
									Play_Ringtone.start();
								}
							}
							catch (Exception e) {
							}
							
							//vibrate +++++++++++++++++++++++++++++++++++++++++
							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							// The leading 0 starts at once; the nine values after it make five
							// one-second buzzes with one-second gaps, nine seconds in all, and -1
							// plays the pattern only once.
							v.vibrate(new long[] {0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, -1); //a second's buzz 5 times, a second apart
						}
					}, 9500); //delay before the simulated call
				}
				return true;
			case R.id.textme:
				final ImageButton Text_End = (ImageButton) findViewById(R.id.TEXT_END);
				if( Text_End.getVisibility()==View.VISIBLE){
					Text_End.setVisibility(View.GONE);
					textme.stop();
					textme.release();
				}else if (Text_End.getVisibility()==View.GONE){ //INVISIBLE: a text is already on its way
					close_video();
					Text_End.setVisibility(View.INVISIBLE);
					Text_End.postDelayed(new Runnable() {
						public void run() {
							Text_End.setVisibility(View.VISIBLE);
							// A new player is made each time because the end paths release the
							// previous one.
							textme = MediaPlayer.create(MainActivity.this, R.raw.textme);
							textme.start();
						}
					}, 9500); //delay before the simulated text
				}
				return true;
			
			case NETWORK:
				// Opens the system data roaming settings screen.
				Intent network = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
				startActivity(network);
				return true;
			
			case ALARM:
				// Toggles the alarm; the toast appears only when arming.
				if (Motion_Alarm=="OFF")
				{
					Motion_Alarm="ON";
					Toast.makeText(this, "Alarmed!", Toast.LENGTH_SHORT).show();
				}
				else
					Motion_Alarm="OFF";
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * While the player is showing, back reloads the page saved by Net_Player instead of stepping
	 * through history.
	 */
	@Override
	public void onBackPressed(){
		if (videoView.getVisibility()==View.VISIBLE){
			close_video(); //end the playing media file
			view.loadUrl(stored_url); //back to calling page
		}
		else {
			close_video();
			view.goBack();
		}
	}
	
	/**
	 * Loads every link in the same WebView.
	 */
	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url); //overide to let webview handle all links
			return true;
		}
		
	}
	
	/**
	 * Below Jelly Bean the window fullscreen flag is used; on later versions the decor view's
	 * fullscreen UI flag is set again on every resume.
	 */
	@SuppressLint("NewApi")
	// fullscreen functionality
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		super.onResume();
		// Re-registers the listener that onPause removed.
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onDestroy() {
		// Frees a camera held by the torch when the activity is destroyed.
		if (camera != null)
			camera.release(); //turns the torch off and frees the camera for other apps
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}
	
	/**
	 * Works on the length of the acceleration vector. At rest it is about 9.81, so the delta is
	 * about 0. A jolt that raises it to 11 gives a delta of 1.19, which pushes mAccel past 0.5 and
	 * calls MotionAlarm. The 0.9 factor makes earlier changes fade with each event.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent se) {
			
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			// Runs on every large enough change; MotionAlarm does nothing unless it is armed.
			if (mAccel > .50) {
				MotionAlarm();
			}
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	/**
	 * Creates a new startup player and plays it each time it is called.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		startup1 = MediaPlayer.create(this, R.raw.startup); //on sound
		startup1.start();
		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		startup1 = MediaPlayer.create(this, R.raw.startup); //on sound
		startup1.start();
	}
	
	
	
	/**
	 * Saves the current page into stored_url first, because the WebView is hidden and
	 * onBackPressed reloads that page.
	 */
	public void Net_Player(String mediaUrl){
		stored_url = view.getUrl();
		MediaController mc = new MediaController(this);
		videoView.setMediaController(mc);
		videoView.setVideoPath(mediaUrl);
		// Draws the video surface above the other views in the window.
		videoView.setZOrderOnTop(true); //bring videoView over webview
		view.setVisibility(View.GONE); //hide webview
		videoView.setVisibility(View.VISIBLE); //show videoView
		videoView.requestFocus();
		videoView.start();
	}
	
	/**
	 * Starts the intent, or shows a toast when no installed app can handle it.
	 */
	public void open_link(Intent intent){
		try {
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Each of the three checks acts only when its view is visible, and each one makes the WebView
	 * visible again.
	 */
	public void close_video(){
		if (videoView.getVisibility()==View.VISIBLE){
			videoView.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
		LinearLayout Bottom_Bar = (LinearLayout) findViewById(R.id.Bottom_Bar);
		if (Bottom_Bar.getVisibility()==View.VISIBLE){
			Bottom_Bar.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
		LinearLayout Dock_Bar = (LinearLayout) findViewById(R.id.Dock_Bar);
		if (Dock_Bar.getVisibility()==View.VISIBLE){
			Dock_Bar.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Below API 18 the old clearView is used; later versions blank the WebView by loading
	 * about:blank.
	 */
	public void clear_webview() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			view.clearView();
		}
		else
			view.loadUrl("about:blank");
	}
	
	//rotating the device also triggers the motion alarm
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both orientations call MotionAlarm, which does something only when it is armed.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
			MotionAlarm();
			}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			MotionAlarm();
		}
	}
	
	/**
	 * Schedules five runnables at 0, 2, 4, 6 and 8 seconds, each starting the alarm sound and a
	 * one-second buzz. A sixth runnable at 10 seconds shows a toast, stops the vibration and frees
	 * the player. The switch goes back to "OFF" right away, so further shakes or turns during
	 * those 10 seconds schedule nothing more.
	 */
	public void MotionAlarm(){
		if (Motion_Alarm=="ON"){
			final MediaPlayer RED_ALERT = MediaPlayer.create(this, R.raw.alarm);
			final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// x runs from 0 to 4, giving delays of 0, 2000, 4000, 6000 and 8000 ms.
			for (int x = 0; x <= 4; x++) {
				view.postDelayed(new Runnable() {
					public void run() {
						RED_ALERT.start();
						v.vibrate(1000);
					}
				}, 2000 * x); //every 2 seconds
			}
			view.postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(MainActivity.this, "DEVICE SECURITY ACTIVATED!", Toast.LENGTH_SHORT).show();
					v.cancel();
					RED_ALERT.stop();
					RED_ALERT.release();
				}
			}, 10000);
			Motion_Alarm = "OFF";
		}
	}

}
