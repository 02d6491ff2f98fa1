/*
 * Builds MainActivity under Robolectric on a phone with faked media, an accelerometer, a battery
 * broadcast and a ring volume, then plays user actions named as strings. step turns each name into
 * a page link, a battery broadcast, an install, waiting time, a back key, a sensor event, a
 * rotation, a view click or a menu selection, and idles the main looper afterwards. The Sound
 * shadow appends every start to the static heard list and the create listener collects every
 * player, which sounds() reads for what is playing now. play runs the steps given in a system
 * property, printing a report after each and optionally a PNG of the screen; main runs play
 * through JUnitCore.
 */
package net.weldatec.x_os;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone that MainActivity runs on here, under Robolectric: its media, accelerometer, battery,
 * page engine and apps, and a user's steps on the app. The tests share it; its main is the start:
 * mvn -q test-compile exec:exec -Dsteps="Dock >;BATTERY;back" [-Dshot=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
  /**
   * Kept so that later steps and tests can drive the lifecycle, such as a configuration change or
   * pausing through destroy.
   */
  final ActivityController<MainActivity> controller;
  public MainActivity activity;
  /**
   * The activity's own page engine, read from its view field, so every shadow check here sees what
   * the app loaded.
   */
  public WebView page;
  /**
   * A plain menu, since nothing inflates one under Robolectric; the constructor has the activity
   * fill it.
   */
  public final Menu menu = new RoboMenu();
  /** Every media player the app made, in order. */
  public final List<ShadowMediaPlayer> players = new ArrayList<>();
  /** The sounds set playing, in order: a raw sound's name or the uri played. */
  public static final List<String> heard = new ArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final SensorManager sensors = app.getSystemService(SensorManager.class);
  /**
   * How many entries of heard report has already printed, so each report shows only the newer
   * sounds.
   */
  private int told;

  /** The phone's media player (robolectric.properties): each start is heard. */
  @Implements(MediaPlayer.class)
  public static class Sound extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void start() {
      // Recorded before delegating, so the player reaches the STARTED state that sounds() looks
      // for.
      heard.add(name(this));
      super.start();
    }
  }

  static String name(ShadowMediaPlayer p) {
    int res = p.getSourceResId();
    return res != 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res) : String.valueOf(p.getSourceUri());
  }

  /** Starts MainActivity as the launcher does, on a phone with media, an accelerometer and a battery. */
  public Phone() {
    // heard is static and would otherwise keep the sounds of an earlier Phone.
    heard.clear();
    // Gives every source a 1000 ms duration and no preparation delay, so preparing any source
    // succeeds immediately.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    // Without a registered accelerometer, getDefaultSensor would find none and shake steps could
    // not reach the app.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // Sent sticky before the activity exists: 80%, 250 tenths meaning 25.0 degrees, discharging.
    battery(80, 250, BatteryManager.BATTERY_STATUS_DISCHARGING);
    // A nonzero ring volume lets a simulated call play its ringtone unless a test turns it down.
    app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Only created here, so the page callbacks below are set up before the activity starts.
    controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
    activity = controller.get();
    page = activity.view;
    // the page engine tells the page's client each time a page shows, the first one included
    shadowOf(page).performSuccessfulPageLoadClientCallbacks();
    shadowOf(page).getWebViewClient().onPageCommitVisible(page, page.getUrl());
    // Takes the activity the rest of the way to a visible, resumed state.
    controller.start().postCreate(null).resume().visible();
    activity.onCreateOptionsMenu(menu);
    // Runs whatever startup posted to the main thread, such as the startup sound, before any step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The id must name a view in the activity's layout, otherwise findViewById returns null and this
   * throws.
   */
  public boolean shows(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** Plays one step as a user, or the phone, does it. */
  public void step(String step) {
    String arg = step.substring(step.indexOf(':') + 1);
    if (step.startsWith("link:")) {
      if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, arg)) page.loadUrl(arg);
    } else if (step.startsWith("battery:")) {
      // Exactly three comma-separated integers are read in the order level, tenths, status; fewer
      // throws an index exception.
      String[] v = arg.split(",");
      battery(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
    } else if (step.startsWith("install:")) {
      install(arg);
    } else if (step.startsWith("wait:")) {
      // Moves the main looper clock forward by the given seconds, running every delayed task that
      // falls due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
    } else if (step.equals("back")) {
      // Both halves of a key press are sent, as a real back press delivers them.
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    } else if (step.equals("shake")) {
      // A vector of magnitude about 21.2 m/s², roughly twice gravity.
      Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder(accelerometer, new float[] {15f, 12f, 9f}).build());
    } else if (step.equals("rotate")) {
      // Flips the current orientation: portrait asks for landscape, anything else for portrait,
      // and the controller then applies the change.
      boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
      controller.configurationChange();
    } else {
      // getIdentifier returns 0 for names that are not view ids in the app, and those fall through
      // to a menu title lookup.
      int id = activity.getResources().getIdentifier(step, "id", app.getPackageName());
      if (id != 0) activity.findViewById(id).performClick();
      else activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(step));
    }
    // Idling after every step lets posted work finish before anything is checked.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the first item whose plain title text matches exactly.
   */
  public MenuItem item(String title) {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
    }
    // Unknown step names end up here through step's fallback to the menu.
    throw new IllegalArgumentException("no such step: " + title);
  }

  /** The sticky battery broadcast that the phone keeps: level in %, temperature in tenths of a degree. */
  public void battery(int level, int tenths, int status) {
    // A new sticky broadcast replaces the previous one, so later readers see only the latest
    // values.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
        .putExtra(BatteryManager.EXTRA_STATUS, status));
  }

  /** Installs an app with a launcher activity and a label. */
  public void install(String pkg) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    // The label is the last package segment, so "com.example.calculator" is labelled "calculator".
    info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
    shadowOf(app.getPackageManager()).installPackage(info);
    // The launcher activity is always the package name plus ".Main", with a MAIN and LAUNCHER
    // filter so queries for launchable apps find it.
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
  }

  /** The sounds that play now. */
  public List<String> sounds() {
    List<String> playing = new ArrayList<>();
    // Only players still in the STARTED state count; stopped, paused or released ones drop out.
    for (ShadowMediaPlayer p : players) {
      if (p.getState() == ShadowMediaPlayer.State.STARTED) playing.add(name(p));
    }
    return playing;
  }

  /** Tells what the screen and the phone show. */
  void report() {
    StringBuilder out = new StringBuilder();
    String url = page.getUrl();
    // An empty URL means the page last showed HTML data, so that HTML is printed instead.
    if (url.isEmpty()) url = "data " + shadowOf(page).getLastLoadDataWithBaseURL().data;
    out.append("page: ").append(url).append("\nshows:");
    for (String name : new String[] {"Dock_Bar", "Bottom_Bar", "CALL_END", "TEXT_END", "videoView", "webView", "simpleProgressBar"}) {
      if (shows(activity.getResources().getIdentifier(name, "id", app.getPackageName()))) out.append(' ').append(name);
    }
    if (shows(R.id.videoView)) out.append(" (video ").append(shadowOf(activity.videoView).getVideoPath()).append(')');
    // Drains every intent started since the last report, so each one is printed only once.
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      out.append("\nstarted: ").append(i.getAction()).append(' ').append(i.getData()).append(' ')
          .append(i.getType()).append(' ').append(i.getComponent());
    }
    if (ShadowToast.getTextOfLatestToast() != null) out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
    out.append("\nsounds set playing: ").append(heard.subList(told, heard.size())).append(", playing: ").append(sounds());
    // Advances the marker so the next report starts after the sounds printed now.
    told = heard.size();
    out.append("\nvibrated: ").append(shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds() > 0);
    // Resets the vibrator record, so the next report shows only new vibration.
    ShadowVibrator.reset();
    Camera camera = ReflectionHelpers.getField(activity, "camera");
    // Printed only once the activity holds a camera.
    if (camera != null) out.append("\ncamera flash: ").append(camera.getParameters().getFlashMode());
    System.out.println(out);
  }

  @Test
  public void play() throws Exception {
    // Bold is detected as any StyleSpan in a Spanned title.
    StringBuilder titles = new StringBuilder("menu:");
    for (int i = 0; i < menu.size(); i++) {
      CharSequence title = menu.getItem(i).getTitle();
      boolean bold = title instanceof Spanned
          && ((Spanned) title).getSpans(0, title.length(), StyleSpan.class).length > 0;
      titles.append(" [").append(title).append(bold ? "] bold" : "]");
    }
    System.out.println(titles + "\n== start");
    report();
    String steps = System.getProperty("steps", "");
    // An empty property means no steps; otherwise steps are separated by semicolons.
    for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
      System.out.println("== " + step);
      step(step);
      report();
    }
    String shot = System.getProperty("shot", "");
    if (!shot.isEmpty()) {
      View screen = activity.getWindow().getDecorView();
      // The bitmap matches the decor view's current size, and native graphics mode lets the draw
      // produce real pixels.
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new android.graphics.Canvas(bitmap));
      try (FileOutputStream file = new FileOutputStream(shot)) {
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
      }
    }
  }

  public static void main(String[] args) {
    // Exits with 0 only when every test in the class passed, after printing each failure's stack
    // trace.
    Result result = JUnitCore.runClasses(Phone.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
