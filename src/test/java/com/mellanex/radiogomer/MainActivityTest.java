/*
 * Robolectric tests that drive MainActivity against a real MediaPlaybackService object and check
 * what each user action leaves behind: started, bound or stopped services, the foreground
 * notification, stored preferences, permission requests, started intents and the Play button's
 * text. Every test goes through launch(), which creates the service first and registers its
 * binder, so the activity's bind connects to the very object the tests inspect. The shared service
 * and controller fields let the helpers reach both sides. Robolectric's main looper runs posted
 * work only when told to, so it is idled by hand after each step that posts work.
 */
package com.mellanex.radiogomer;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

/** The main screen and the playback service: start, menus, links, permissions, media keys, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric gives each test a fresh application, so the preferences below start empty in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences the activity reads and writes: tests seed quality before launch, or
     * read quality, THEME, language and doze_ignoring_active after a menu or result.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by launch(); pressMediaKey and sessionState reach the media session through it, so they
     * need launch() to have run first.
     */
    private MediaPlaybackService service;
    /**
     * Set by launch(); after a recreate, get() returns the new activity, which is why helpers read
     * controller.get() rather than keep the first instance.
     */
    private ActivityController<MainActivity> controller;

    /** Starts MainActivity with the real service bound to it, the system's part done by hand. */
    private MainActivity launch() {
        // setupService builds the service and runs its onCreate outside the system, so the
        // activity's own start and bind requests do not create a second one.
        service = Robolectric.setupService(MediaPlaybackService.class);
        // Maps the service's component to this instance's binder, so the connection the activity
        // receives leads to the same object the tests read.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        // setup() runs create, start, postCreate, resume and visible in turn, so the activity's
        // start and bind requests happen here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivers the posted service connection and any other work the activity queued while
        // starting.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Stops the activity's player, so that no stream outlives its test. */
    @After
    public void destroy() {
        // A test may already have destroyed the activity; only a live one is driven through pause,
        // stop and destroy.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private Menu menu(MainActivity activity) {
        // A PopupMenu supplies a real Menu without an action bar; onCreateOptionsMenu fills it and
        // sets the checked items, so each call gives a fresh menu that reflects the preferences at
        // that moment.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private String playText() {
        // Reads from controller.get(), so after a theme or language change it follows the
        // recreated activity.
        return ((Button) controller.get().findViewById(R.id.buttonPlay)).getText().toString();
    }

    @Test
    public void startShowsScreenStartsForegroundServiceAndAsksForPhoneState() throws Exception {
        MainActivity activity = launch();
        // Each of these views must come from the inflated layout; a missing id gives null.
        for (int id : new int[]{R.id.buttonPlay, R.id.textCurrentTrack, R.id.btnSayt, R.id.btnEmail,
                R.id.btnFacebook, R.id.btnTelegram, R.id.btnTelegram2}) {
            assertNotNull(activity.findViewById(id));
        }
        // The activity both starts and binds the service: the start is the next started service,
        // the bind is the one bound connection.
        assertEquals(MediaPlaybackService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must use tts_channel_id, and that channel must also be
        // registered with NotificationManager.
        assertEquals("tts_channel_id", notification.getChannelId());
        assertEquals("Radio Gomer", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("tts_channel_id"));
        // Without READ_PHONE_STATE granted, starting the screen requests it at once.
        assertArrayEquals(new String[]{READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A bind with the media-browser interface action must get the browser binder, not the
        // local binder that launch() registered.
        IBinder browser = service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        assertEquals("android.service.media.IMediaBrowserService", browser.getInterfaceDescriptor());
    }

    @Test
    public void bitrateMenuStoresAndChecksQuality() {
        // The stored quality decides the checked item when the menu is built, so a value other
        // than 128, 96 and 64 must leave all three unchecked.
        prefs.edit().putString("quality", "320").commit();
        MainActivity activity = launch();
        Menu menu = menu(activity);
        assertFalse(menu.findItem(R.id.bit128).isChecked() || menu.findItem(R.id.bit96).isChecked()
                || menu.findItem(R.id.bit64).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.bit64));
        assertTrue(menu.findItem(R.id.bit64).isChecked());
        assertEquals("64", prefs.getString("quality", null));
        // A menu built anew after the selection proves the check is read back from the stored
        // "64", not only set on the live item.
        assertTrue(menu(activity).findItem(R.id.bit64).isChecked());
    }

    @Test
    public void themeMenuStoresThemeAndRecreatesScreen() {
        MainActivity activity = launch();
        // With no THEME stored, the light item is the checked default.
        assertTrue(menu(activity).findItem(R.id.lightTheme).isChecked());
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.darkTheme));
        // The recreation is posted, so the looper must run before controller.get() returns the new
        // activity.
        shadowOf(getMainLooper()).idle();
        // The dark choice is stored as the style resource id itself, so 0 here would mean nothing
        // was stored.
        assertEquals(R.style.Base_Theme_AppCompat, prefs.getInt("THEME", 0));
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertTrue(menu(recreated).findItem(R.id.darkTheme).isChecked());
    }

    @Test
    public void languageMenuRecreatesScreenInThatLanguage() {
        MainActivity activity = launch();
        assertEquals("Play", playText());
        // Selecting uk_language is expected to store "ru"; the recreated screen then takes its
        // Play text from that locale's resources.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.uk_language));
        shadowOf(getMainLooper()).idle();
        assertEquals("ru", prefs.getString("language", null));
        assertNotSame(activity, controller.get());
        assertEquals("Слушать", playText());
    }

    @Test
    public void aboutShowsVersionName() {
        MainActivity activity = launch();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_about));
        // ShadowToast keeps only the latest toast's text, so no other toast may follow the About
        // one in this test.
        assertEquals("Version 1.0", ShadowToast.getTextOfLatestToast());
    }

    private Intent click(int id) {
        // getNextStartedActivity consumes the intent, so each click's intent can be read once, and
        // a click that started nothing gives null.
        controller.get().findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linkButtonsStartTheirIntents() {
        launch();
        assertEquals("https://www.station.example", click(R.id.btnSayt).getDataString());
        Intent email = click(R.id.btnEmail);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"contact@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body is only checked to begin with a newline and the Device: label, since the
        // device details after it vary.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("\nDevice: "));
        assertEquals("https://t.me/example_channel", click(R.id.btnTelegram).getDataString());
        assertEquals("https://t.me/example_chat", click(R.id.btnTelegram2).getDataString());
        // With no com.facebook.katana package installed, the button opens the page as a plain web
        // link.
        assertEquals("https://www.facebook.com/examplestation", click(R.id.btnFacebook).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        // Once that package is installed, the same click is expected to open the page through the
        // fb scheme, with the web address passed as href.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplestation",
                click(R.id.btnFacebook).getDataString());
    }

    @Test
    public void resultForRequest111StoresDozeFlag() {
        // Even a result code of 0 (RESULT_CANCELED) with null data sets the flag for request 111.
        launch().onActivityResult(111, 0, null);
        assertTrue(prefs.getBoolean("doze_ignoring_active", false));
    }

    @Test
    public void permissionRationaleAndPermanentDenialShowDialogs() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        launch();
        // The recreated activity has a new shadow with no request recorded, so the null check
        // below shows that its start, with a rationale due, showed the dialog instead of
        // requesting.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("phone state"));
        // Confirming the rationale dialog is what finally requests READ_PHONE_STATE.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial with no rationale due is how Android reports that the user chose not to be
        // asked again, so the activity is expected to offer a dialog that leads to this app's
        // settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        activity.onRequestPermissionsResult(123, new String[]{READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data names this app's package with the package: scheme.
        assertEquals("package:com.mellanex.radiogomer", settings.getDataString());
    }

    /** Hands a media key to the session's callback, as the system's media-session service does. */
    private void pressMediaKey(int keyCode) {
        // The compat session wraps a framework MediaSession; its hidden dispatchMediaButton is
        // called by reflection with a caller from package android and uid 1000, the system uid, so
        // the callback sees the key as if the system routed it.
        MediaSession session = (MediaSession) service.mediaSession.getMediaSession();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("android", 0, 1000)),
                ClassParameter.from(Intent.class, intent));
        // The session's callback runs on a handler, so the looper must run before the published
        // state changes.
        shadowOf(getMainLooper()).idle();
    }

    private int sessionState() {
        // Reads the state the service last published; if none was ever set, getPlaybackState gives
        // null and this throws.
        return service.mediaSession.getController().getPlaybackState().getState();
    }

    @Test
    public void mediaKeysPublishStatesThatPressPlay() {
        launch();
        // A MEDIA_BUTTON start with no key event in it must leave the session at STATE_NONE.
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_NONE, sessionState());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals("Stop", playText());
        // A second play while playing keeps Stop, so play does not toggle.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("Stop", playText());

        // Clearing every notification first shows that the one found after the pause was posted by
        // the pause itself.
        app.getSystemService(NotificationManager.class).cancelAll();
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertEquals("Play", playText());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ServiceNotification.NOTIFICATION_ID));
        // Pausing leaves the foreground but keeps the notification posted under NOTIFICATION_ID; a
        // plain start command later brings the service back to the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals("Play", playText());
        service.onStartCommand(new Intent(app, MediaPlaybackService.class), 0, 2);
        assertFalse(shadowOf(service).isForegroundStopped());

        // Next and previous only publish their skipping states here; stop publishes STATE_STOPPED
        // and deactivates the session.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, sessionState());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, sessionState());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertFalse(service.mediaSession.isActive());
    }

    @Test
    public void backAndDestroyStopPlaybackUnbindAndStopService() {
        // Seeds the shadow ActivityManager's running services with MediaPlaybackService, the class
        // AppUtils.isServiceRunning looks for, so a check for the running service gives true.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MediaPlaybackService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals("Stop", playText());
        // Back must stop playback, unbind the one connection and stop the service.
        activity.onBackPressed();
        assertEquals("Play", playText());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(MediaPlaybackService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After back, a play key must not turn the button to Stop again.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("Play", playText());

        // A second launch builds a new service and activity; destroying it without back must
        // unbind as well, giving two unbound connections in all, and stop the service again.
        launch();
        controller.destroy();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
