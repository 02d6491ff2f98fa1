/*
 * Checks MainActivity's behaviour through a Phone that each test gets new, since JUnit builds a
 * fresh instance of this class for every test method and Phone's constructor clears the shared
 * heard list. Each test plays named steps through Phone.step and then reads the results off
 * Robolectric shadows: the next started intent, the last URL or HTML put into the page, which
 * views are visible, the sounds started, vibration and toasts. started() takes intents off a
 * queue, so each call sees the next one, and null once none are left.
 */
package net.weldatec.x_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.WindowManager;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Phone phone = new Phone();
  /**
   * The space is kept as is, because assertions compare this string exactly with the URL the page
   * last loaded.
   */
  private final String home = "http://www.webportal.example/Desktop Search Engine.html";

  private void steps(String... steps) {
    for (String step : steps) phone.step(step);
  }

  /**
   * Consumes the intent it returns, so a second call after one launch returns null; the FOLDER
   * check relies on this to prove a single launch.
   */
  private Intent started() {
    return shadowOf(phone.activity).getNextStartedActivity();
  }

  /**
   * Only loadUrl calls count here; HTML loaded with a base URL is read through data() instead.
   */
  private String page() {
    return shadowOf(phone.page).getLastLoadedUrl();
  }

  private String data() {
    return shadowOf(phone.page).getLastLoadDataWithBaseURL().data;
  }

  /**
   * True once any vibration with a positive duration has been recorded on the activity's vibrator.
   */
  private boolean vibrated() {
    return shadowOf(phone.activity.getSystemService(Vibrator.class)).getMilliseconds() > 0;
  }

  @Test
  public void startShowsTheHomePageFullScreenWithTheStartupSound() {
    assertTrue((phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(List.of("startup"), Phone.heard);
    // Both bars, the two end-of-call buttons, the video and the progress bar are all expected
    // hidden until a step shows them.
    for (int id : new int[] {R.id.Dock_Bar, R.id.Bottom_Bar, R.id.CALL_END, R.id.TEXT_END, R.id.videoView, R.id.simpleProgressBar}) {
      assertFalse(phone.shows(id));
    }
    assertTrue(phone.page.getSettings().getJavaScriptEnabled() && phone.page.getSettings().getDomStorageEnabled());
    assertEquals(home, page());
    // Fourteen titles, and the size check ensures the menu holds nothing else; each title must
    // carry exactly one StyleSpan, which is how bold text is marked.
    String[] titles = {"Dock >", "Phone >", "Network", "Applications", "Motion Alarm", "Exit", "Light", "Web", "Restart", "Back", "Refresh", "Forward", "Call me", "Text me"};
    assertEquals(titles.length, phone.menu.size());
    for (String title : titles) {
      Spanned bold = (Spanned) phone.item(title).getTitle();
      assertEquals(1, bold.getSpans(0, bold.length(), StyleSpan.class).length);
    }
  }

  @Test
  public void pageLinks() {
    // A link step goes first to the page client's shouldOverrideUrlLoading, and Phone loads the
    // URL itself only when the client declines it.
    steps("link:tel:5551234");
    assertEquals("tel:5551234", started().getDataString());
    steps("link:mailto:me@x.example");
    Intent mail = started();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:me@x.example", mail.getDataString());
    // A link ending in .m3u is expected to go to the portal's M3U.php with the link as its URL
    // parameter; the next link contains .m3u but ends in .html and is expected to load unchanged.
    steps("link:http://x.example/radio.m3u");
    assertEquals("http://www.webportal.example/M3U.php?URL=http://x.example/radio.m3u", page());
    steps("link:http://x.example/Player.html?list.m3u");
    assertEquals("http://x.example/Player.html?list.m3u", page());
    steps("link:http://x.example/about.html");
    assertEquals("http://x.example/about.html", page());
    // A PDF is handed to another app with ACTION_VIEW while the page stays on the last HTML link.
    steps("link:http://x.example/get.pdf");
    assertEquals(Intent.ACTION_VIEW, started().getAction());
    assertEquals("http://x.example/about.html", page());
    // Media links swap the page for the video view and play the link directly.
    steps("link:http://x.example/song.mp3");
    assertTrue(phone.shows(R.id.videoView) && !phone.shows(R.id.webView));
    assertEquals("http://x.example/song.mp3", shadowOf(phone.activity.videoView).getVideoPath());
  }

  @Test
  public void backClosesTheVideoOrGoesBackInThePage() {
    // Going back is made possible so that the first back can be shown not to use it while a video
    // is open.
    shadowOf(phone.page).setCanGoBack(true);
    steps("link:http://x.example/about.html", "link:http://x.example/clip.mp4");
    // Loads a blank page so that finding about.html afterwards proves the back step reloaded it.
    phone.page.loadUrl("about:blank");
    steps("back");
    assertTrue(phone.shows(R.id.webView) && !phone.shows(R.id.videoView));
    assertEquals("http://x.example/about.html", page());
    assertEquals(0, shadowOf(phone.page).getGoBackInvocations());
    steps("back");
    assertEquals(1, shadowOf(phone.page).getGoBackInvocations());
  }

  @Test
  public void pageMenu() {
    steps("Applications");
    assertEquals("http://www.webportal.example/ae_apps.php", page());
    steps("Web");
    assertEquals("http://www.webportal.example/Web-App/Mobile Browser.html", page());
    steps("Restart");
    assertEquals(home, page());
    assertEquals(List.of("startup", "startup"), Phone.heard);
    // Two history entries give Back and Forward somewhere to go; the step order then checks one
    // call of each.
    shadowOf(phone.page).pushEntryToHistory(home);
    shadowOf(phone.page).pushEntryToHistory(home + "#next");
    steps("Back", "Forward", "Refresh");
    assertEquals(1, shadowOf(phone.page).getGoBackInvocations());
    assertEquals(1, shadowOf(phone.page).getGoForwardInvocations());
    assertTrue(shadowOf(phone.page).didClearCacheIncludeDiskFiles());
    // Refresh is expected to wipe the cache including disk files, reload through JavaScript and
    // play "reload" as the third sound, after the two startups.
    assertEquals("javascript:window.location.reload( true )", page());
    assertEquals("reload", Phone.heard.get(2));
  }

  @Test
  public void dockBar() {
    steps("Dock >", "CLOCK");
    assertTrue(phone.shows(R.id.Dock_Bar));
    assertEquals("android.intent.action.SET_ALARM", started().getAction());
    steps("CAL");
    // The calculator button starts nothing until an app with a launcher activity is installed.
    assertNull(started());
    phone.install("com.example.calculator");
    steps("CAL");
    assertEquals(new ComponentName("com.example.calculator", "com.example.calculator.Main"), started().getComponent());
    steps("CALENDAR");
    assertEquals("content://com.android.calendar/time/0", started().getDataString());
    steps("FOLDER");
    assertEquals(Intent.ACTION_GET_CONTENT, started().getAction());
    // The folder button must start exactly one intent, so the queue is empty right after it.
    assertNull(started());
    steps("BATTERY");
    // Built from the constructor's battery: 80%, 250 tenths of a degree shown as 25.0, and a
    // discharging status shown as "Not Charging".
    assertEquals("<center><h1>My Battery Info</h1></center><big>Temperature: 25.0*C<br><br>Battery Remaining: 80%<br><br>Not Charging</big>", data());
    // Status 2 is BatteryManager.BATTERY_STATUS_CHARGING, and 312 tenths is shown as 31.2.
    steps("battery:45,312,2", "BATTERY");
    assertTrue(data().contains("31.2*C") && data().contains("45%") && data().endsWith("<br><br>Charging</big>"));
    steps("CLOSE_DOCK");
    assertFalse(phone.shows(R.id.Dock_Bar));
  }

  @Test
  public void nothingToOpenItWith() {
    // With activity checks on, Robolectric throws ActivityNotFoundException when no activity
    // matches an intent, which the app must turn into these toasts.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    steps("FOLDER");
    assertEquals("Please install a File Manager.", ShadowToast.getTextOfLatestToast());
    steps("link:mailto:me@x.example");
    assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    // Clears the earlier toast, since the zip link expects the same text and could otherwise pass
    // on the mailto toast.
    ShadowToast.reset();
    steps("link:http://x.example/get.zip");
    assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void phoneBar() {
    steps("Phone >", "CALL");
    assertTrue(phone.shows(R.id.Bottom_Bar));
    assertEquals("tel:", started().getDataString());
    steps("TEXT");
    assertEquals("sms:", started().getDataString());
    steps("CONTACTS");
    assertEquals("vnd.android.cursor.dir/contact", started().getType());
    steps("CLOSE_FOOTER");
    assertFalse(phone.shows(R.id.Bottom_Bar));
  }

  @Test
  public void simulatedCallRingsAndVibratesUntilEnded() {
    // A second press while the call is still waiting neither cancels it nor starts a second
    // ringtone; nothing rings until ten seconds of main-looper time pass.
    steps("Call me", "Call me");
    assertFalse(phone.shows(R.id.CALL_END) || vibrated());
    steps("wait:10");
    assertTrue(phone.shows(R.id.CALL_END) && vibrated());
    assertEquals(List.of("content://settings/system/ringtone"), phone.sounds());
    steps("CALL_END");
    assertFalse(phone.shows(R.id.CALL_END));
    assertEquals(List.of(), phone.sounds());
  }

  @Test
  public void silentRingerStillVibrates() {
    // Ring volume 0 must leave vibration on but start no ringtone, and "Call me" during the call
    // ends it.
    phone.activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    steps("Call me", "wait:10");
    assertTrue(phone.shows(R.id.CALL_END) && vibrated());
    assertEquals(List.of(), phone.sounds());
    steps("Call me");
    assertFalse(phone.shows(R.id.CALL_END));
  }

  @Test
  public void simulatedTextEndsByMenuOrButton() {
    steps("Text me");
    assertFalse(phone.shows(R.id.TEXT_END));
    steps("wait:10");
    assertTrue(phone.shows(R.id.TEXT_END));
    assertEquals(List.of("textme"), phone.sounds());
    // During a shown text, "Text me" ends it; the later run ends it with the TEXT_END button
    // instead.
    steps("Text me");
    assertFalse(phone.shows(R.id.TEXT_END));
    assertEquals(List.of(), phone.sounds());
    steps("Text me", "wait:10", "TEXT_END");
    assertFalse(phone.shows(R.id.TEXT_END));
    assertEquals(List.of(), phone.sounds());
  }

  @Test
  public void motionAlarm() {
    // Before the alarm is armed, movement plays nothing beyond the startup sound.
    steps("shake", "rotate");
    assertEquals(List.of("startup"), Phone.heard);
    steps("Motion Alarm");
    assertEquals("Alarmed!", ShadowToast.getTextOfLatestToast());
    steps("shake");
    assertEquals(Arrays.asList("startup", "alarm"), Phone.heard);
    steps("wait:10");
    // Ten seconds after the first alarm sound, four more are expected, five in all, plus vibration
    // and the security toast.
    assertEquals(Arrays.asList("startup", "alarm", "alarm", "alarm", "alarm", "alarm"), Phone.heard);
    assertTrue(vibrated());
    assertEquals("DEVICE SECURITY ACTIVATED!", ShadowToast.getTextOfLatestToast());
    steps("shake", "Motion Alarm", "rotate", "wait:10");
    // heard is cleared only when Phone is built, so these counts are cumulative over the whole
    // test.
    assertEquals(11, Phone.heard.size());
    // Toggling the alarm twice, then rotating and waiting, must add no sound to the eleven already
    // heard.
    steps("Motion Alarm", "Motion Alarm", "rotate", "wait:10");
    assertEquals(11, Phone.heard.size());
  }

  @Test
  public void torchAndNetwork() {
    steps("Light");
    // The camera is a private field of the activity, so it is read by reflection.
    android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(phone.activity, "camera");
    assertEquals("torch", camera.getParameters().getFlashMode());
    // Taking the activity from pause to destroy must release the camera held for the torch.
    phone.controller.pause().stop().destroy();
    assertTrue(shadowOf(camera).isReleased());
    steps("Network");
    assertEquals("android.settings.DATA_ROAMING_SETTINGS", started().getAction());
  }

  @Test
  public void exitBeepsThenEndsTheProcess() {
    SecurityManager before = System.getSecurityManager();
    // Turns System.exit into a SecurityException carrying the status, so the test survives the
    // exit; checkPermission is left empty so every other check passes, including restoring the old
    // manager.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {}

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      steps("Exit");
      // Reached only if Exit never called System.exit.
      fail();
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(before);
    }
    // "exit" follows the startup sound, and the app must also kill its own process, which
    // ShadowProcess records.
    assertEquals("exit", Phone.heard.get(1));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
