/*
 * Keeps home-screen widgets in step with missed calls and incoming SMS. The provider turns
 * phone-state and SMS broadcasts into static notification flags on LiveWidgetEngine, then starts
 * the nested UpdateService, whose update() redraws the widgets from those flags. Settings live in
 * "app_prefs" with keys ending in "_" plus a widget id; the suffix "-1" holds settings that exist
 * while no widget is placed. Those are copied to the first widget on enable and copied back on
 * delete. Each widget click comes back as a broadcast to the service's receiver, which clears the
 * matching flag, may play a clip, opens a system screen and redraws.
 */
package com.cydaren.livewidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveWidgetProvider extends AppWidgetProvider {

	/**
	 * Shared across all provider instances and reassigned from the context at the start of each
	 * callback that uses them, so no callback depends on an earlier one having set them.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor editor;
	/**
	 * Together with isCallReceived this tracks one call across separate PHONE_STATE broadcasts;
	 * the fields are static so the state outlives the receiver object that handled the previous
	 * broadcast.
	 */
	static boolean isRinging = false;
	static boolean isCallReceived = false;
	/**
	 * Base URI that findThreadIdFromAddress extends with a recipient query parameter.
	 */
	private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

	/**
	 * Each construction overwrites the service's static reference, so it always points at the most
	 * recently created provider.
	 */
	public LiveWidgetProvider() {
		super();
		UpdateService.instanceOfOuter = this;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass routes the standard widget actions to onUpdate, onDeleted, onEnabled and
		// onDisabled; the two telephony actions below are handled only here.
		super.onReceive(context, intent);

		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (phoneState != null) {
				// Trace: RINGING then IDLE counts as missed; RINGING, OFFHOOK, IDLE does not,
				// because OFFHOOK sets isCallReceived before IDLE arrives.
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					isRinging = true;
				}
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					isCallReceived = true;
				}
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && isRinging && !isCallReceived) {

					// will show missed call notification
					
					LiveWidgetEngine.showNotificationMissedCall = true;
					// The implicit intent uses the package name as its action and is turned into
					// an explicit one; starting the service runs update(), which redraws the
					// widgets with the new flag.
					context.startService(createExplicitFromImplicitIntent(context, new Intent(context.getPackageName())));
				}
				// Back at IDLE the call is over, so the next call starts with both flags clear.
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					isRinging = isCallReceived = false;
				}
			}
		} else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			// will show SMS notification

			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			// One broadcast can carry several PDUs, for example the parts of a long message; all
			// are parsed, but only the first sender address is used below.
			SmsMessage[] msgs = new SmsMessage[pdus.length];
			for (int n = 0; n < pdus.length; n++)
				msgs[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);

			String address = msgs[0].getOriginatingAddress();
			// A null address, or one shorter than four characters, is replaced by the empty string
			// before the thread lookup.
			if (address == null || address.length() < 4) {
				address = "";
			}
			
			// The previous thread id is kept so a second conversation can be detected. Example: a
			// notification for thread 5 is showing and a message arrives in thread 9, so
			// moreThanOneSMS becomes true; another message in thread 5 leaves it as it was.
			long oldSmsThreadId = UpdateService.smsThreadId;
			UpdateService.smsThreadId = LiveWidgetProvider.findThreadIdFromAddress(context, address);
			
			if(LiveWidgetEngine.showNotificationSMS && oldSmsThreadId != UpdateService.smsThreadId) {
				UpdateService.moreThanOneSMS = true;
			}
			LiveWidgetEngine.showNotificationSMS = true;
			context.startService(createExplicitFromImplicitIntent(context, new Intent(context.getPackageName())));
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		// Runs when the last widget instance is removed. It stops the service and leaves a flag in
		// the preferences for other code to read.
		context.stopService(new Intent(context, UpdateService.class));
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("restart_main_activity", true);
		editor.commit();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		// Only the first deleted id is copied back to the "-1" keys, so its settings survive with
		// no widget placed. The copy is committed before the scan below, and the copied keys end
		// in "_-1", so they are not removed.
		copyPrefsFromNoInstanceToFirstInstanceOrViceVersa(context, appWidgetIds[0], false);
		
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		Map<String, ?> prefKeysToLookAt = prefs.getAll();
		Set<String> set = prefKeysToLookAt.keySet();
		// Keys are copied into an array first; the removals go through the editor and take effect
		// only at commit.
		String[] prefKeysToLookAtArray = set.toArray(new String[set.size()]);
		
		editor = prefs.edit();
		for (int i = 0; i < prefKeysToLookAtArray.length; i++) {
			for (int j = 0; j < appWidgetIds.length; j++) {
				// A key is removed when it ends in "_" followed by any deleted id.
				if(prefKeysToLookAtArray[i].endsWith("_"+appWidgetIds[j])) {
					editor.remove(prefKeysToLookAtArray[i]);
					break;
				}
			}
		}
		editor.commit();
		// The static helper loads the preferences itself when the service has not yet set them.
		UpdateService.deleteFromUsedWidgetIdsList(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		// Runs when the first instance is placed. The marker key tells the next onUpdate to copy
		// the "-1" settings to the new widget.
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("copy_prefs_from_no_widget_to_first_widget", true);
		editor.commit();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);		
		// Only the key's presence matters. It is removed after one copy, so later updates do not
		// overwrite edits the user made to that widget.
		if(prefs.contains("copy_prefs_from_no_widget_to_first_widget")) {
			copyPrefsFromNoInstanceToFirstInstanceOrViceVersa(context, appWidgetIds[0], true);	
			editor = prefs.edit();
			editor.remove("copy_prefs_from_no_widget_to_first_widget");
			editor.commit();
		}

		// Every update request starts the service; if it is already running, this only leads to
		// another onStartCommand and redraw.
		context.startService(createExplicitFromImplicitIntent(context, new Intent(context.getPackageName())));
	}
	
	/**
	 * Copies every key ending in "_" plus the source suffix to the same key with the target
	 * suffix. With true the copy goes from "-1" to the widget id; with false it goes from the id
	 * to "-1". Source keys stay in place. Only String, Integer, Float and Boolean values are
	 * copied; other stored types are skipped.
	 */
	public void copyPrefsFromNoInstanceToFirstInstanceOrViceVersa(Context context, int appWidgetId, boolean addWidgetIdToPrefKeys) {
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();

		String idSuffixToCopyFrom = "-1";
		String idSuffixToCopyTo = ""+appWidgetId;
		if(!addWidgetIdToPrefKeys) {
			String tmp = idSuffixToCopyFrom;
			idSuffixToCopyFrom = idSuffixToCopyTo;
			idSuffixToCopyTo = tmp;
		}
		
		Map<String, ?> prefKeysToLookAt = prefs.getAll();
		Set<String> set = prefKeysToLookAt.keySet();
		String[] prefKeysToLookAtArray = set.toArray(new String[set.size()]);
		
		for (int i = 0; i < prefKeysToLookAtArray.length; i++) {
			if(prefKeysToLookAtArray[i].endsWith("_"+idSuffixToCopyFrom)) {
				// Trace with id 12: key "A_-1" has lastIndexOf("-1") = 2, so substring(0, 2) gives
				// "A_", and appending "12" yields "A_12".
				String newPrefKey = prefKeysToLookAtArray[i].substring(0,prefKeysToLookAtArray[i].lastIndexOf(idSuffixToCopyFrom)) +idSuffixToCopyTo;
				Object prefObject = prefKeysToLookAt.get(prefKeysToLookAtArray[i]);
				
				if(prefObject instanceof String) {
					editor.putString(newPrefKey, (String)prefObject);
				} else if (prefObject instanceof Integer) {
					editor.putInt(newPrefKey, (Integer)prefObject);
				} else if (prefObject instanceof Float) {
					editor.putFloat(newPrefKey, (Float)prefObject);
				} else if (prefObject instanceof Boolean) {
					editor.putBoolean(newPrefKey, (Boolean)prefObject);
				}
			}
		}
		
		editor.commit();
	}
	
	/**
	 * Returns a copy of the intent bound to the one service that resolves it. It returns null when
	 * no service matches or when more than one does. Services must be started with explicit
	 * intents on current platform versions.
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
	    if (resolveInfo == null || resolveInfo.size() != 1) {
	        return null;
	    }
	    ResolveInfo serviceInfo = resolveInfo.get(0);
	    String packageName = serviceInfo.serviceInfo.packageName;
	    String className = serviceInfo.serviceInfo.name;
	    ComponentName component = new ComponentName(packageName, className);
	    Intent explicitIntent = new Intent(implicitIntent);
	    explicitIntent.setComponent(component);
	
	    return explicitIntent;
	}	

	/**
	 * Looks up the conversation id for a sender through the "mms-sms" thread-id provider. It
	 * returns the first row's "_id", or 0 for a null address or when no row comes back.
	 */
	public static long findThreadIdFromAddress(Context context, String address) {
		if (address == null) {
			return 0;
		}

		final String THREAD_RECIPIENT_QUERY = "recipient";

		Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
		uriBuilder.appendQueryParameter(THREAD_RECIPIENT_QUERY, address);
		Uri uri = uriBuilder.build();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			// The finally block also runs when the value is returned from inside the try block, so
			// the cursor is closed on every path.
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * A started, unbound service that owns the click receiver, the sound player and the redraw of
	 * every widget instance.
	 */
	public static final class UpdateService extends Service {

		/**
		 * These actions are set on the widget's pending intents and matched case-insensitively in
		 * mUpdateReceiver.
		 */
		public static final String ACTION_MISSED_CALL_CLICK = "com.cydaren.livewidget.LiveWidgetProvider.action.MISSED_CALL_CLICK";
		public static final String ACTION_SMS_CLICK = "com.cydaren.livewidget.LiveWidgetProvider.action.SMS_CLICK";
		public static final String ACTION_SETTINGS_CLICK = "com.cydaren.livewidget.LiveWidgetProvider.action.SETTINGS_CLICK";
		public static final String ACTION_ALARM_CLICK = "com.cydaren.livewidget.LiveWidgetProvider.action.ALARM_CLICK";

		/**
		 * Set in onCreate. createUsedWidgetIdsList uses it without a null check, so it runs only
		 * from update() after onCreate.
		 */
		static SharedPreferences prefs;
		static SharedPreferences.Editor editor;
		public static LiveWidgetProvider instanceOfOuter;
		/**
		 * A broadcast with this action matches none of the four click branches and falls through
		 * to update().
		 */
		public static String UPDATE = 
						UpdateService.class.getPackage().getName();
		/**
		 * Raw resource ids for the sound clips, found once per process. A stored clip index
		 * selects one entry.
		 */
		static int[] sound_ClipsResIds;
		/**
		 * The conversation opened by an SMS click; it is reset to -1 after each SMS click.
		 */
		static long smsThreadId = -1;
		static boolean moreThanOneSMS = false;

		LiveWidgetEngine engine;
		MediaPlayer mediaPlayer;
		AppWidgetManager manager;
		ComponentName widget;
		RemoteViews views;

		/**
		 * Filled in the static initializer, which runs at class load, before onCreate registers
		 * the receiver.
		 */
		static final IntentFilter sIntentFilter = new IntentFilter();

		private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {				
				// The flag is cleared before update() so the redraw no longer shows the
				// missed-call state. The call log is opened by MIME type.
				if (intent.getAction().equalsIgnoreCase(ACTION_MISSED_CALL_CLICK)) {
					LiveWidgetEngine.showNotificationMissedCall = false;
					// Both extras default to -1 when absent. The suffix then becomes "_-1" and
					// selects the settings kept for no placed widget.
					int animationIndex = intent.getIntExtra("clicked_animation_index", -1);
					int currWidgetId = intent.getIntExtra("clicked_animation_widget_id", -1);
					String currWidgetIdPrefixSuffix = "_"+String.valueOf(currWidgetId);
					maybePlaySound(animationIndex, currWidgetIdPrefixSuffix);
					Intent mIntent = new Intent(Intent.ACTION_VIEW);
					mIntent.setType("vnd.android.cursor.dir/calls");
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mIntent);
					update();
				} else if (intent.getAction().equalsIgnoreCase(ACTION_SMS_CLICK)) {
					LiveWidgetEngine.showNotificationSMS = false;
					int animationIndex = intent.getIntExtra("clicked_animation_index", -1);
					int currWidgetId = intent.getIntExtra("clicked_animation_widget_id", -1);
					String currWidgetIdPrefixSuffix = "_"+String.valueOf(currWidgetId);
					maybePlaySound(animationIndex, currWidgetIdPrefixSuffix);
					Intent mIntent = new Intent(Intent.ACTION_VIEW);
					// Several conversations open the general "sms:" view; otherwise the stored
					// thread is opened directly.
					if(moreThanOneSMS) {
						moreThanOneSMS = false;
						mIntent.setData(Uri.parse("sms:"));
					} else {
						mIntent.setData(Uri.parse("content://mms-sms/conversations/"+smsThreadId));
					}
					smsThreadId = -1;
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mIntent);
					update();
				} else if (intent.getAction().equalsIgnoreCase(ACTION_ALARM_CLICK)) {
					LiveWidgetEngine.showNotificationAlarm = false;
					int animationIndex = intent.getIntExtra("clicked_animation_index", -1);
					int currWidgetId = intent.getIntExtra("clicked_animation_widget_id", -1);
					String currWidgetIdPrefixSuffix = "_"+String.valueOf(currWidgetId);
					maybePlaySound(animationIndex, currWidgetIdPrefixSuffix);
					// Opens the system alarm list through its action string; the alarm flag is
					// cleared first, as above.
					Intent mIntent = new Intent("android.intent.action.SHOW_ALARMS");
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mIntent);
					update();
				} else if (intent.getAction().equalsIgnoreCase(ACTION_SETTINGS_CLICK)) {
					int animationIndex = intent.getIntExtra("clicked_animation_index", -1);
					int currWidgetId = intent.getIntExtra("clicked_animation_widget_id", -1);
					String currWidgetIdPrefixSuffix = "_"+String.valueOf(currWidgetId);
					maybePlaySound(animationIndex, currWidgetIdPrefixSuffix);
					Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
					mIntent.putExtra("clicked_animation_index", animationIndex);
					mIntent.putExtra("clicked_animation_widget_id", currWidgetId);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The intent's own URI, extras included, becomes its data, matching the form
					// built in createSettingsClickPendingIntent.
					mIntent.setData(Uri.parse(mIntent.toUri(Intent.URI_INTENT_SCHEME)));
					startActivity(mIntent);
				} else {
					update();
				}
			}
		};

		/**
		 * Animation indices 0 to 3 map to the "Animation_1" to "Animation_4" keys; any other
		 * index, such as -1 from the corner view, plays nothing. The enabled flag and the chosen
		 * clip are both stored per widget. An out-of-range clip index or a
		 * resource id of 0 stays silent.
		 */
		private void maybePlaySound(int animationIndex, String currWidgetIdPrefixSuffix) {
			// Stays 0 unless a branch finds a valid clip; the final check treats 0 as silence.
			int soundClipResId = 0;

			// When the keys are missing, sound is enabled by default and clip index 0 is used.
			if(animationIndex == 0 && prefs.getBoolean("Animation_1_SoundEnabled"+currWidgetIdPrefixSuffix, 
					true) && sound_ClipsResIds != null) {
				int soundClipIndex = prefs.getInt("Animation_1_SelectedSoundClip"+currWidgetIdPrefixSuffix, 
						0);
				if(soundClipIndex > -1 && soundClipIndex < sound_ClipsResIds.length) {
					soundClipResId = sound_ClipsResIds[soundClipIndex];
				}
			} else if (animationIndex == 1 && prefs.getBoolean("Animation_2_SoundEnabled"+currWidgetIdPrefixSuffix, 
					true) && sound_ClipsResIds != null) {
				int soundClipIndex = prefs.getInt("Animation_2_SelectedSoundClip"+currWidgetIdPrefixSuffix, 
						0);
				if(soundClipIndex > -1 && soundClipIndex < sound_ClipsResIds.length) {
					soundClipResId = sound_ClipsResIds[soundClipIndex];
				}
			} else if (animationIndex == 2 && prefs.getBoolean("Animation_3_SoundEnabled"+currWidgetIdPrefixSuffix, 
					true) && sound_ClipsResIds != null) {
				int soundClipIndex = prefs.getInt("Animation_3_SelectedSoundClip"+currWidgetIdPrefixSuffix, 
						0);
				if(soundClipIndex > -1 && soundClipIndex < sound_ClipsResIds.length) {
					soundClipResId = sound_ClipsResIds[soundClipIndex];
				}
			} else if (animationIndex == 3 && prefs.getBoolean("Animation_4_SoundEnabled"+currWidgetIdPrefixSuffix, 
					true) && sound_ClipsResIds != null) {
				int soundClipIndex = prefs.getInt("Animation_4_SelectedSoundClip"+currWidgetIdPrefixSuffix, 
						0);
				if(soundClipIndex > -1 && soundClipIndex < sound_ClipsResIds.length) {
					soundClipResId = sound_ClipsResIds[soundClipIndex];
				}
			}		
			if(soundClipResId > 0) {
				playSound(soundClipResId);
			}
		}

		private void playSound(int soundClipResId) {
			// The previous player is released before a new one is created, so only one clip plays
			// at a time.
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			mediaPlayer = MediaPlayer.create(getApplicationContext(), soundClipResId);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();			
		}

		@Override
		public void onCreate() {
			super.onCreate();

			// Static, so a recreated service reuses the ids found earlier in the same process.
			if(sound_ClipsResIds == null) {
				sound_ClipsResIds = getAnimationSoundClipsResIds();
			}
			
			// Registered for the whole life of the service and unregistered in onDestroy.
			registerReceiver(mUpdateReceiver, sIntentFilter);
			prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
			// The engine is initialised here because onStartCommand, and with it update(), runs
			// after onCreate.
			engine = new LiveWidgetEngine();
			engine.init(UpdateService.this);
		}
		
		/**
		 * Trace: with sound_1 to sound_3 present, the do-loop asks for 1, 2 and 3, which are
		 * found, then 4, for which getIdentifier returns 0. soundsFound is 4, the decrement makes
		 * it 3, and the second loop fills in the ids for 1 to 3.
		 */
		private int[] getAnimationSoundClipsResIds() {
			int soundClipsResIds[];
			int soundsFound = 0;
			int soundClipResId = 1;
			// count raw resources named sound_1, sound_2, ... until one is missing
			do {
				soundClipResId = UpdateService.this.getResources().getIdentifier("sound_"+String.valueOf(++soundsFound), "raw", UpdateService.this.getPackageName());
			} while (soundClipResId > 0);
			soundsFound--;
			soundClipsResIds = new int[soundsFound];
			
			for (int i = 0; i < soundsFound; i++) {
				soundClipsResIds[i] = UpdateService.this.getResources().getIdentifier("sound_"+String.valueOf(i+1), "raw", UpdateService.this.getPackageName());
			}			
			
			return soundClipsResIds;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Unregisters the receiver from onCreate and frees the player, if any.
			unregisterReceiver(mUpdateReceiver);
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);

			update();
			// START_STICKY lets the system recreate the service after it is killed. update() does
			// not read the intent, so a null restart intent is handled the same way.
			return Service.START_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Joins the ids with commas, so {3, 7, 12} becomes "3,7,12"; an empty array stores "".
		 */
		public static void createUsedWidgetIdsList(int[] appWidgetIds) {
			StringBuilder usedWidgetIdsList = new StringBuilder("");
			for (int i = 0; i < appWidgetIds.length; i++) {
				if(usedWidgetIdsList.length()>0) {
					usedWidgetIdsList.append(",");
				}
				usedWidgetIdsList.append(appWidgetIds[i]);
			}
			editor = prefs.edit();
			editor.putString("used_widget_ids", usedWidgetIdsList.toString());
			editor.commit();
		}	

		public static void deleteFromUsedWidgetIdsList(Context context, int[] appWidgetIds) {
			if(prefs == null) {
				prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
				
			}
			String usedWidgetIdsList = prefs.getString("used_widget_ids", "");
			StringBuilder usedWidgetIdsListSb = new StringBuilder(usedWidgetIdsList);
			if(usedWidgetIdsList.length() >0) {
				for (int i = 0; i < appWidgetIds.length; i++) {
					String strVal = String.valueOf(appWidgetIds[i]);
					// Example: "3,7,12" with 7 removed becomes "3,,12", then the doubled comma is
					// collapsed to "3,12". Removing the first or last id leaves a comma at that
					// end, which the next two checks strip. Only a whole entry matches, so removing 1
					// leaves the 1 inside 12.
					int widgetIdIndex = ("," + usedWidgetIdsListSb + ",").indexOf("," + strVal + ",");
					// The padded string starts with one extra comma, so the match index points at
					// the id itself in the unpadded builder. Example: ",7," in ",3,7,12," is at 2,
					// and index 2 in "3,7,12" is the "7".
					if(widgetIdIndex>=0) {
						usedWidgetIdsListSb.delete(widgetIdIndex, widgetIdIndex+strVal.length());
						// Only the first doubled comma is collapsed. After one deletion there is
						// at most one, left where the id was.
						widgetIdIndex = usedWidgetIdsListSb.indexOf(",,");
						if(widgetIdIndex>=0) {
							usedWidgetIdsListSb.delete(widgetIdIndex, widgetIdIndex+1);
						}
						if(usedWidgetIdsListSb.length()>0 && usedWidgetIdsListSb.charAt(usedWidgetIdsListSb.length()-1) == ',') {
							usedWidgetIdsListSb.delete(usedWidgetIdsListSb.length()-1, usedWidgetIdsListSb.length());
						}
						if(usedWidgetIdsListSb.length()>0 && usedWidgetIdsListSb.charAt(0) == ',') {
							usedWidgetIdsListSb.delete(0, 1);
						}
					}
				}
			}
			editor = prefs.edit();
			editor.putString("used_widget_ids", usedWidgetIdsListSb.toString());
			editor.commit();
		}
		
		private void update() {
			if (manager == null) {
				manager = AppWidgetManager.getInstance(this);
			}
			if (widget == null) {
				widget = new ComponentName(this, LiveWidgetProvider.class);
			}
			int[] appWidgetIds = manager.getAppWidgetIds(widget);
			// With no widgets the service stops itself, the loop below runs zero times, and the id
			// list is stored as "".
			if (manager.getAppWidgetIds(widget).length == 0) {
				stopSelf();
			}
			createUsedWidgetIdsList(appWidgetIds);
			
			// Zero or above: only that widget is redrawn, and the key is removed when it is found.
			// -1: every widget is redrawn.
			int widgetIdForUpdate = prefs.getInt("widget_id_for_update", -1);
			
			for (int i = 0; i < appWidgetIds.length;  i++) {
				
				if(widgetIdForUpdate < 0 || widgetIdForUpdate == appWidgetIds[i]) {
					editor = prefs.edit();
					editor.remove("widget_id_for_update");
					editor.commit();
					
					// A fresh RemoteViews is built for each widget and kept in the field, because
					// updatePendingIntents fills in the same object.
					views = new RemoteViews(getPackageName(), R.layout.layout_widget);	
					views.setInt(R.id.layout_widget, "setBackgroundColor", Color.TRANSPARENT);
					engine.initDefaults(appWidgetIds[i]); // must be inside loop!
					engine.cleanAnimations(views);
					engine.setAnimations(views, appWidgetIds[i]);
					// Click targets are set after the engine calls for the same widget, so they
					// use the view ids and usages in place for that widget.
					updatePendingIntents(appWidgetIds[i]);
					manager.updateAppWidget(appWidgetIds[i], views);
				}		
			}
		}

		/**
		 * The corner view always opens settings with index -1. Each animation view with a positive
		 * id gets one click target. The order is missed call, then SMS, then alarm, and settings
		 * when none of these is active for that view. Indices 0 to 3 match maybePlaySound.
		 */
		private void updatePendingIntents(int appWidgetId) {
			views.setOnClickPendingIntent(LiveWidgetEngine.corner_viewId, createSettingsClickPendingIntent(-1, appWidgetId));

            if (LiveWidgetEngine.animation1_viewId > 0) {
            	if(LiveWidgetEngine.showNotificationMissedCall && LiveWidgetEngine.animation1_usage == AnimationOneFragment.ANIMATION_USAGE_MISSED_CALL){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation1_viewId, createMissedCallClickPendingIntent(0, appWidgetId)); 
            	} else if (LiveWidgetEngine.showNotificationSMS && LiveWidgetEngine.animation1_usage == AnimationOneFragment.ANIMATION_USAGE_SMS){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation1_viewId, createSmsClickPendingIntent(0, appWidgetId));
            	} else if (LiveWidgetEngine.showNotificationAlarm && LiveWidgetEngine.animation1_usage == AnimationOneFragment.ANIMATION_USAGE_ALARM){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation1_viewId, createAlarmClickPendingIntent(0, appWidgetId));
            	} else{
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation1_viewId, createSettingsClickPendingIntent(0, appWidgetId));
            	}
            }

            if (LiveWidgetEngine.animation2_viewId > 0) {
            	if(LiveWidgetEngine.showNotificationMissedCall && LiveWidgetEngine.animation2_usage == AnimationOneFragment.ANIMATION_USAGE_MISSED_CALL){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation2_viewId, createMissedCallClickPendingIntent(1, appWidgetId));
            	} else if (LiveWidgetEngine.showNotificationSMS && LiveWidgetEngine.animation2_usage == AnimationOneFragment.ANIMATION_USAGE_SMS){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation2_viewId, createSmsClickPendingIntent(1, appWidgetId));
            	} else if (LiveWidgetEngine.showNotificationAlarm && LiveWidgetEngine.animation2_usage == AnimationOneFragment.ANIMATION_USAGE_ALARM){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation2_viewId, createAlarmClickPendingIntent(1, appWidgetId));
            	} else{
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation2_viewId, createSettingsClickPendingIntent(1, appWidgetId));
            	}
            }

            if (LiveWidgetEngine.animation3_viewId > 0) {
            	if(LiveWidgetEngine.showNotificationMissedCall && LiveWidgetEngine.animation3_usage == AnimationOneFragment.ANIMATION_USAGE_MISSED_CALL){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation3_viewId, createMissedCallClickPendingIntent(2, appWidgetId));
            	} else if (LiveWidgetEngine.showNotificationSMS && LiveWidgetEngine.animation3_usage == AnimationOneFragment.ANIMATION_USAGE_SMS){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation3_viewId, createSmsClickPendingIntent(2, appWidgetId));
            	} else if (LiveWidgetEngine.showNotificationAlarm && LiveWidgetEngine.animation3_usage == AnimationOneFragment.ANIMATION_USAGE_ALARM){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation3_viewId, createAlarmClickPendingIntent(2, appWidgetId));
            	} else{
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation3_viewId, createSettingsClickPendingIntent(2, appWidgetId));
            	}
            }
            
            if (LiveWidgetEngine.animation4_viewId > 0) {
            	if(LiveWidgetEngine.showNotificationMissedCall && LiveWidgetEngine.animation4_usage == AnimationOneFragment.ANIMATION_USAGE_MISSED_CALL){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation4_viewId, createMissedCallClickPendingIntent(3, appWidgetId));
            	} else if (LiveWidgetEngine.showNotificationSMS && LiveWidgetEngine.animation4_usage == AnimationOneFragment.ANIMATION_USAGE_SMS){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation4_viewId, createSmsClickPendingIntent(3, appWidgetId));
            	} else if (LiveWidgetEngine.showNotificationAlarm && LiveWidgetEngine.animation4_usage == AnimationOneFragment.ANIMATION_USAGE_ALARM){
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation4_viewId, createAlarmClickPendingIntent(3, appWidgetId));
            	} else{
            		views.setOnClickPendingIntent(LiveWidgetEngine.animation4_viewId, createSettingsClickPendingIntent(3, appWidgetId));
            	}
            }
		}

		private PendingIntent createMissedCallClickPendingIntent(int animationIndex, int currWidgetId) {
			Intent mCallClickIntent = new Intent(ACTION_MISSED_CALL_CLICK);
			mCallClickIntent.putExtra("clicked_animation_index", animationIndex);
			mCallClickIntent.putExtra("clicked_animation_widget_id", currWidgetId);
			// The widget id is the request code, so different widgets get separate broadcasts.
			// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
			// exists.
			return PendingIntent.getBroadcast(getApplicationContext(), currWidgetId, mCallClickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		}

		private PendingIntent createAlarmClickPendingIntent(int animationIndex, int currWidgetId) {
			Intent alarmClickIntent = new Intent(ACTION_ALARM_CLICK);
			alarmClickIntent.putExtra("clicked_animation_index", animationIndex);
			alarmClickIntent.putExtra("clicked_animation_widget_id", currWidgetId);
			return PendingIntent.getBroadcast(getApplicationContext(), currWidgetId, alarmClickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		}

		private PendingIntent createSmsClickPendingIntent(int animationIndex, int currWidgetId) {
			Intent smsClickIntent = new Intent(ACTION_SMS_CLICK);
			smsClickIntent.putExtra("clicked_animation_index", animationIndex);
			smsClickIntent.putExtra("clicked_animation_widget_id", currWidgetId);
			return PendingIntent.getBroadcast(getApplicationContext(), currWidgetId, smsClickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		}

		private PendingIntent createSettingsClickPendingIntent(int animationIndex, int currWidgetId) {
			Intent settingsClickIntent = new Intent(getApplicationContext(), MainActivity.class);
			settingsClickIntent.putExtra("clicked_animation_index", animationIndex);
			settingsClickIntent.putExtra("clicked_animation_widget_id", currWidgetId);
			settingsClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extras are part of the data URI, so for one widget, say 12, the intents for
			// index 0 and index 1 differ in their data, not only in extras, and stay separate
			// pending intents.
			settingsClickIntent.setData(Uri.parse(settingsClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			return PendingIntent.getActivity(getApplicationContext(), currWidgetId, settingsClickIntent,						
						0);
		}

		static {
			// All five actions go to the one receiver registered in onCreate.
			sIntentFilter.addAction(UPDATE);
			sIntentFilter.addAction(ACTION_MISSED_CALL_CLICK);
			sIntentFilter.addAction(ACTION_SMS_CLICK);
			sIntentFilter.addAction(ACTION_SETTINGS_CLICK);
			sIntentFilter.addAction(ACTION_ALARM_CLICK);
		}
	}
}
