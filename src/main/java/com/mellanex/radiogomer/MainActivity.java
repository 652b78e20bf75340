/*
 * Runs the single screen of a streaming radio app. A play/stop button builds a stream URL from the
 * saved bitrate and passes it to RadioPlayer, and other buttons open a website, an email composer
 * and chat or social pages. On create the activity applies the saved theme and language and binds
 * to MediaPlaybackService. It then mirrors that service's media session onto the play button
 * through mediaCallback. Call-state listeners stop playback while a call rings or is active and
 * resume it afterwards. The flag playing is shared by the click, session and call handlers and
 * records whether local playback is running.
 */
package com.mellanex.radiogomer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Handles the clicks of every button on the screen itself, so onClick tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
	private RadioPlayer player;
	private Button playButton;
	private TextView titleText;
	private TextView currentTrackText;
	private Button siteButton;

	private ImageButton emailButton, facebookButton;
	private ImageButton telegramButton, telegram2Button;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Bitrate suffix such as "128", "96" or "64", loaded from preferences in onCreate and changed
	 * from the options menu; onClick appends it to the stream URL.
	 */
	private String quality;
	private Activity activity;
	/**
	 * Set on each play click and reused when playback resumes after a call; pausedByCall is only
	 * set while playing, so by then a play click has set this URL.
	 */
	private String streamUrl;

	private MediaControllerCompat mediaController;
	private MediaPlaybackService.PlaybackBinder serviceBinder;
	private ServiceConnection serviceConnection;
	private Context context;
	
	private PermissionHelper permissionHelper = null;

	private static final boolean belowMarshmallow =
		(Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

	/**
	 * Style resource ids that are saved under the "THEME" preference and compared against
	 * currentThemeId to decide which menu item is checked.
	 */
	private static  int lightThemeId = R.style.AppTheme_Light;
	private static  int darkThemeId = R.style.Base_Theme_AppCompat;

	/**
	 * True only while playback is stopped because a call began; it tells the call listener to
	 * restart the stream once the phone is idle.
	 */
	private boolean pausedByCall = false;
	/**
	 * Guards unbindService, so teardown in both onBackPressed and onDestroy unbinds only while a
	 * binding is recorded; each path clears the flag afterwards.
	 */
	private boolean serviceBound = false;
	/**
	 * Mirrors whether the local player is streaming; the play button toggles on it, and the
	 * session and call handlers compare against it before acting.
	 */
	private boolean playing = false;

	private String defaultLanguage = null;
	private String language;

	private Menu optionsMenu;
	private int currentThemeId;

	/**
	 * Opens the URL with an ACTION_VIEW intent, probing in turn for the two package names in the
	 * code. If either is installed its branch returns early, and if neither is found the last call
	 * opens the URL the same way.
	 */
	private void openLink(Context context, String url)
	{
		try
		{
			context.getPackageManager().getPackageInfo("org.telegram.messenger", 0);
			startActivity(new Intent("android.intent.action.VIEW",
									 Uri.parse(url)));
			return;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{}

		try
		{
			context.getPackageManager().getPackageInfo("org.thunderdog.challegram", 0);
			startActivity(new Intent("android.intent.action.VIEW",
									 Uri.parse(url)));
			return;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{}
		startActivity(new Intent("android.intent.action.VIEW",
								 Uri.parse(url)));
	}

	/**
	 * Builds a mailto composer that is addressed to the given email, with the device model and
	 * Android release appended to localized labels in the body. It returns false only when
	 * starting the activity throws, so an empty address returns true without opening anything.
	 */
	private boolean sendFeedbackEmail(String email)
	{
		String body = "\n" + getString(R.string.info_devices) + " " + Build.MODEL + "\n" + getString(R.string.info_android) + " " + Build.VERSION.RELEASE;
		Intent emailApp = new Intent();

		Intent sendIntent = new Intent("android.intent.action.SENDTO");
		sendIntent.setData(Uri.fromParts("mailto", "", null));
		// Asks which activity handles a plain mailto by default; a result from the "android"
		// package is the system chooser, not a mail app, so it is not targeted directly.
		ResolveInfo ri = context.getPackageManager().resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean bSendToDefMailClient = false;
		if (ri != null && ri.activityInfo != null && !ri.activityInfo.packageName.equalsIgnoreCase("android"))
		{
			bSendToDefMailClient = true;
		}

		if (bSendToDefMailClient)
		{
			emailApp.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		}		
		
		
		emailApp.setAction(Intent.ACTION_SENDTO);
		emailApp.setType("plain/text");
		emailApp.setData(Uri.fromParts("mailto", "", null));
		
		
		emailApp.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		emailApp.putExtra(Intent.EXTRA_SUBJECT, "");
		emailApp.putExtra(Intent.EXTRA_TEXT, body);
		emailApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		
		try
		{
			if (!email.isEmpty())
			{
				context.startActivity(emailApp);
			}
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Encodes the string as UTF-8 bytes and decodes them again with the platform default charset,
	 * returning the input as it is if the encoding lookup throws.
	 */
	private static String toUtf8(String s)
	{
		try
		{
			byte[] bytes = s.getBytes("UTF-8");
			return new String(bytes);
		} catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}

	/**
	 * Returns the versionName of the given package, or null when the lookup throws for any reason.
	 */
	private String getVersionName(String packageName)
	{
		try
		{
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			return pinfo.versionName;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Replaces the locale in this activity's resource configuration, so later getString calls and
	 * inflated layouts use the chosen language.
	 */
	private void setLocale(String lang)
	{
		Locale myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Records the "doze_ignoring_active" flag whatever the resultCode was; other request
			// codes are ignored.
			case 111:
			{
				if (prefs != null)
				{
					prefs.edit().putBoolean("doze_ignoring_active", true).apply();
				}
				break;
			}
		}
	}

	/**
	 * Stops local playback and resets the button, then drops the session callback, unbinds and
	 * stops the service before the default back handling finishes the activity. Clearing
	 * serviceBound here keeps onDestroy from unbinding a second time.
	 */
	@Override
	public void onBackPressed()
	{
		if (playing)
		{
			player.stop();
			playButton.setText(getString(R.string.play_button));
			playButton.setBackgroundColor(getResources().getColor(R.color.greenColor));
			playing = false;
			currentTrackText.setText(null);
		}
		serviceBinder = null;
		if (mediaController != null)
		{
			mediaController.unregisterCallback(mediaCallback);
		}
		mediaController = null;
		if (serviceBound)
		{
			context.unbindService(serviceConnection);
		}
		serviceBound = false;

		if (AppUtils.isServiceRunning(context))
		{
			MediaPlaybackService.stopPlayback(context);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.buttonPlay:
				// Rebuilt on every press so a bitrate chosen in the menu applies to the next
				// start; for example quality "96" gives ".../live96.aac".
				streamUrl = "https://stream.example/listen/station/live" + quality + ".aac";
				if (!playing)
				{
					player.play(streamUrl);
					currentTrackText.setVisibility(View.VISIBLE);
					playButton.setText(getString(R.string.stop_button));
					playing = true;
					playButton.setBackgroundColor(getResources().getColor(R.color.redColor));
				}
				else
				{
					player.stop();
					playButton.setText(getString(R.string.play_button));
					playButton.setBackgroundColor(getResources().getColor(R.color.greenColor));
					playing = false;
					currentTrackText.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.btnSayt:
				Intent siteIntent = new Intent(Intent.ACTION_VIEW);
				siteIntent.setData(Uri.parse("https://www.station.example"));
				startActivity(siteIntent);
				break;
			case R.id.btnEmail:
				sendFeedbackEmail("contact@mail.example");
				break;
			case R.id.btnTelegram:
				openLink(context, "https://t.me/example_channel");
				break;
			case R.id.btnTelegram2:
				openLink(context, "https://t.me/example_chat");
				break;
			case R.id.btnFacebook:
				Intent facebookIntent;
				try
				{
					// The versionCode of the installed package picks the URI form: 3002850 or
					// higher gets the web address wrapped in a facewebmodal URI, lower gets the
					// page URI. When the package is missing, NameNotFoundException falls back to
					// the plain web address.
					int code = this.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
					if (code >= 3002850)
					{
						String facebookUrl = "https://www.facebook.com/examplestation";
						String facebookUri = "fb://facewebmodal/f?href=" + facebookUrl;
						facebookIntent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(facebookUri));
						startActivity(facebookIntent);
					}
					else
					{
						facebookIntent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("fb://page/stationpage"));
						startActivity(facebookIntent);
					}
				}
				catch (PackageManager.NameNotFoundException ex)
				{
					String facebookUrl = "https://www.facebook.com/examplestation";
					facebookIntent = new Intent(Intent.ACTION_VIEW,
												Uri.parse(facebookUrl));
					startActivity(facebookIntent);
				}
				break;
			default: break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView, so it is read from preferences first; with
		// no saved value the light theme is used.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		currentThemeId = prefs.getInt("THEME", lightThemeId);
		setTheme(currentThemeId);
		
		// The device language is the fallback when no language has been saved; setLocale runs
		// before the layout is inflated so its strings come out in the chosen language.
		defaultLanguage = Locale.getDefault().getLanguage();

		language = prefs.getString("language", defaultLanguage);

		setLocale(language);

		setContentView(R.layout.activity_main);
		context = this;
		activity = this;

		 prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 quality = prefs.getString("quality", "128");

		 titleText = findViewById(R.id.textView);
		 currentTrackText = findViewById(R.id.textCurrentTrack);
		 currentTrackText.setVisibility(View.INVISIBLE);
		 playButton = findViewById(R.id.buttonPlay);
		 siteButton = findViewById(R.id.btnSayt);
		 emailButton = findViewById(R.id.btnEmail);
		 facebookButton = findViewById(R.id.btnFacebook);
		 telegramButton = findViewById(R.id.btnTelegram);
		 telegram2Button = findViewById(R.id.btnTelegram2);

		 playButton.setOnClickListener(this);
		 siteButton.setOnClickListener(this);
		 emailButton.setOnClickListener(this);
		 facebookButton.setOnClickListener(this);
		 telegramButton.setOnClickListener(this);
		 telegram2Button.setOnClickListener(this);

		 player = new RadioPlayer(context);
		 // Each track title reported by the player is shown through the current_track format
		 // string.
		 player.listener = title -> currentTrackText.setText(getString(R.string.current_track, toUtf8(title)));

		serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder)
			{
				serviceBinder = (MediaPlaybackService.PlaybackBinder) iBinder;
				try
				{
					mediaController = new MediaControllerCompat(context,
																serviceBinder.getService().mediaSession.getSessionToken());
					// Register the callback on a handler of this thread
					Handler handler = new Handler();
					mediaController.registerCallback(mediaCallback, handler);
					mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
					
					// bindService sets serviceBound, so onDestroy unbinds even when this throws;
					// this sets it again after a reconnect. An exception leaves the controller null.
					serviceBound = true;
				}
				catch (Exception e)
				{
					mediaController = null;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				serviceBinder = null;
				serviceBound = false;
				if (mediaController != null)
				{
					mediaController.unregisterCallback(mediaCallback);
					mediaController = null;
				}
			}
		};
		// Starts the playback service only when it is not already running, then binds to it;
		// bindService returns whether the binding was made, which seeds serviceBound for teardown.
		if (!AppUtils.isServiceRunning(context))
		{
			MediaPlaybackService.startPlayback(context);
		}

		serviceBound = context.bindService(new Intent(context,
									   MediaPlaybackService.class), serviceConnection, Context.BIND_IMPORTANT);
		
		// From API 31 (S) a TelephonyCallback is registered only when READ_PHONE_STATE is granted;
		// older versions use PhoneStateListener.listen without that check. telephonyRegistered
		// records which registration happened so onDestroy undoes it.
		if (!telephonyRegistered)
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
				{
					telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
					telephonyRegistered = true;
				}
			} else {
				telephonyManager.listen(legacyPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				telephonyRegistered = true;
			}
		}


	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Kept so the menu can be reached later; the checks below mark the saved bitrate and
		// theme, and a value outside the listed ones leaves its group unchecked.
		optionsMenu = menu;

		if ("128".equals(quality))
		{
			menu.findItem(R.id.bit128).setChecked(true);
		}
		else if ("96".equals(quality))
		{
			menu.findItem(R.id.bit96).setChecked(true);
		}
		else if ("64".equals(quality))
				{
					menu.findItem(R.id.bit64).setChecked(true);
				}

		if (currentThemeId == lightThemeId)
		{
			menu.findItem(R.id.lightTheme).setChecked(true);
		}
		else if (currentThemeId == darkThemeId)
			 {
				 menu.findItem(R.id.darkTheme).setChecked(true);
			 }

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs the same teardown as onBackPressed, and also unregisters the call listener with the API
	 * that registered it; the guards on serviceBound and telephonyRegistered skip steps already
	 * done.
	 */
	@Override
	public void onDestroy()
	{
		player.stop();
		serviceBinder = null;
		if (mediaController != null)
		{
			mediaController.unregisterCallback(mediaCallback);
		}
		mediaController = null;
		if (serviceBound)
		{
			context.unbindService(serviceConnection);
		}
		serviceBound = false;
		if (telephonyRegistered)
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				telephonyManager.unregisterTelephonyCallback(telephonyCallback);
			} else {
				telephonyManager.listen(legacyPhoneListener, PhoneStateListener.LISTEN_NONE);
			}
			telephonyRegistered = false;
		}
				
		if (AppUtils.isServiceRunning(context))
		{
			MediaPlaybackService.stopPlayback(context);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// PermissionHelper's dialog is an inner fragment that the system can't re-create, so it is
		// closed before the fragments are saved; onResume asks again.
		DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(PermissionHelper.PermissionDialogFragment.class.getName());
		if (dialog != null)
		{
			dialog.dismissAllowingStateLoss();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Bitrate choices only update the field and preference; a stream that is already
			// playing keeps its URL until the next play click.
			case R.id.bit128:
			{
				item.setChecked(true);
				quality = "128";
				prefsEditor = prefs.edit();
				prefsEditor.putString("quality", quality).apply();
				break;
			}
			case R.id.bit96:
			{
				item.setChecked(true);
				quality = "96";
				prefsEditor = prefs.edit();
				prefsEditor.putString("quality", quality).apply();
				break;
			}
			case R.id.bit64:
			{
				item.setChecked(true);
				quality = "64";
				prefsEditor = prefs.edit();
				prefsEditor.putString("quality", quality).apply();
				break;
			}
			case R.id.menu_about:
			{
				// Shows the installed version name of this app's own package after the
				// version_text label.
				AppUtils.showMessage(context, getString(R.string.version_text) + getVersionName(activity.getPackageName()));
				return true;
			}
			case R.id.lightTheme:
			{
				// Stops playback first because recreate rebuilds the activity, and playing starts
				// out false again. commit writes the theme synchronously before recreate, and
				// onCreate then reads it back.
				player.stop();
				item.setChecked(true);
				currentThemeId = lightThemeId;
				prefsEditor = prefs.edit();
				prefsEditor.putInt("THEME", currentThemeId).commit();
				setTheme(currentThemeId);
				recreate();
				return true;
			}
			case R.id.darkTheme:
			{
				player.stop();
				item.setChecked(true);
				currentThemeId = darkThemeId;
				prefsEditor = prefs.edit();
				prefsEditor.putInt("THEME", currentThemeId).commit();
				setTheme(currentThemeId);
				recreate();
				return true;
			}
			// Each language item stops playback, applies the locale at once, saves the code under
			// "language" and recreates the activity; onCreate then reads that code and applies it
			// again.
			case R.id.german_language:
			{
				player.stop();
				language = "de";
				setLocale(language);
				prefsEditor = prefs.edit();
				prefsEditor.putString("language", language).apply();
				activity.recreate();
				return true;
			}
			case R.id.english_language:
			{
				player.stop();
				language = "en";
				setLocale(language);
				prefsEditor = prefs.edit();
				prefsEditor.putString("language", language).apply();
				activity.recreate();
				return true;
			}
			case R.id.uk_language:
			{
				player.stop();
				language = "ru";
				setLocale(language);
				prefsEditor = prefs.edit();
				prefsEditor.putString("language", language).apply();
				activity.recreate();
				return true;
			}
			case R.id.ukraine_language:
			{
				player.stop();
				language = "uk";
				setLocale(language);
				prefsEditor = prefs.edit();
				prefsEditor.putString("language", language).apply();
				activity.recreate();
				return true;
			}
			case R.id.slovak_language:
			{
				player.stop();
				language = "sk";
				setLocale(language);
				prefsEditor = prefs.edit();
				prefsEditor.putString("language", language).apply();
				activity.recreate();
				return true;
			}
			case R.id.polish_language:
			{
				player.stop();
				language = "pl";
				setLocale(language);
				prefsEditor = prefs.edit();
				prefsEditor.putString("language", language).apply();
				activity.recreate();
				return true;
			}
			case R.id.czech_language:
			{
				player.stop();
				language = "cs";
				setLocale(language);
				prefsEditor = prefs.edit();
				prefsEditor.putString("language", language).apply();
				activity.recreate();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Grant results are only checked once onResume has created the helper.
		if (permissionHelper == null)
		{
			return;
		}

		// Counts as granted only if the request code matches and no result was denied; a matching
		// request with an empty result array therefore counts as granted. If the request was
		// denied and no rationale should be shown, the dialog opens with true.
		boolean granted = requestCode == permissionHelper.requestCode;
		for (int res : grantResults)
		{
			if (res != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
				break;
			}
		}
		if (!granted)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionHelper.shouldShowRequestPermissionRationale())
			{
				permissionHelper.showPermissionDialog(true);
			}
		}
	}

	/**
	 * From API 23 (M) onward, each resume rebuilds the missing list from scratch. It adds
	 * READ_PHONE_STATE when the helper lists it among all permissions and asks again only if one
	 * of those is not granted, using request code 123. The request goes through the rationale
	 * dialog when the helper says one should be shown, and straight to the request otherwise.
	 */
	@Override
	public void onResume()
	{

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permissionHelper == null) {
				permissionHelper = new PermissionHelper(activity);
			} else {
				permissionHelper.missingPermissions.clear();
			}
			if (permissionHelper.allPermissions.contains("android.permission.READ_PHONE_STATE")) {
				permissionHelper.missingPermissions.add("android.permission.READ_PHONE_STATE");
			}
			boolean hasAllPermissions = true;
			for (String permission : permissionHelper.missingPermissions) {
				if (permissionHelper.activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					hasAllPermissions = false;
					break;
				}
			}
			if (!hasAllPermissions) {
				permissionHelper.requestCode = 123;
				if (permissionHelper.shouldShowRequestPermissionRationale()) {
					permissionHelper.showPermissionDialog(false);
				} else {
					permissionHelper.requestMissingPermissions();
				}
			}
		}

		super.onResume();
	}

	/**
	 * Created when the activity is constructed, so it exists before onServiceConnected registers
	 * it. It reads state from mediaController, not from its argument, so it relies on the
	 * controller being non-null while it is registered.
	 */
	private final MediaControllerCompat.Callback mediaCallback =
		new MediaControllerCompat.Callback()
		{
			@Override
			public void onPlaybackStateChanged(PlaybackStateCompat playbackState)
			{
				// A playing state presses the play button while stopped and a paused state while
				// playing, so onClick brings local playback in step. Other states are ignored.
				int state = mediaController.getPlaybackState().getState();
						if (state == PlaybackState.STATE_PLAYING && !playing)
						{
							playButton.callOnClick();
						}
						else if (state == PlaybackState.STATE_PAUSED && playing)
						{
							playButton.callOnClick();
						}
			}
		};

	/**
	 * Shared call-state logic that both API-specific listeners below forward to. RINGING or
	 * OFFHOOK stops an active stream and sets pausedByCall, and IDLE restarts streamUrl only when
	 * pausedByCall is set and nothing is playing.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				if (playing)
				{
					player.stop();
					playButton.setText(getString(R.string.play_button));
					playButton.setBackgroundColor(getResources().getColor(R.color.greenColor));
					playing = false;
					currentTrackText.setVisibility(View.INVISIBLE);
					pausedByCall = true;
				}
			}
			else if(state == TelephonyManager.CALL_STATE_IDLE || state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				if ( pausedByCall && !playing)
				{
					player.play(streamUrl);
					currentTrackText.setVisibility(View.VISIBLE);
					playButton.setText(getString(R.string.stop_button));
					playing = true;
					playButton.setBackgroundColor(getResources().getColor(R.color.redColor));
					pausedByCall = false;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Declared after onCreate in the source, but as an instance field it is initialized at
	 * construction, before onCreate reads it.
	 */
	private boolean telephonyRegistered = false;

	/**
	 * Combines TelephonyCallback with its CallStateListener interface so a single anonymous
	 * instance can be passed to registerTelephonyCallback.
	 */
	abstract static class PhoneCallbackHolder extends TelephonyCallback implements TelephonyCallback.CallStateListener {}

	/**
	 * Built only on API 31 (S) and above, and null on older versions; it forwards each call state
	 * with no phone number.
	 */
	private PhoneCallbackHolder telephonyCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new PhoneCallbackHolder() {
		@Override public void onCallStateChanged(int state) { phoneStateListener.onCallStateChanged(state, null); }
	} : null;

	/**
	 * Built only below API 31 (S), matching the listen branch in onCreate, and forwards the state
	 * and number unchanged.
	 */
	private PhoneStateListener legacyPhoneListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener() {
		@Override public void onCallStateChanged(int state, String phoneNumber) { phoneStateListener.onCallStateChanged(state, phoneNumber); }
	} : null;
}
