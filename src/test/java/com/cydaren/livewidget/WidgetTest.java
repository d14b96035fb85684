/*
 * Exercises the home-screen widget end to end under Robolectric. Widgets are created through the
 * shadow AppWidgetManager, and broadcasts go to LiveWidgetProvider after a check that the manifest
 * routes them there. Service starts the provider requests are run by hand, so UpdateService
 * redraws through LiveWidgetEngine. Assertions read the views the shadow applied for each widget:
 * slot visibility, padding that places a slot on the 5 x 4 grid, and the frames in each
 * ViewFlipper. The engine, provider and service keep static state that survives between tests, so
 * setUp resets it first.
 */
package com.cydaren.livewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.cydaren.livewidget.LiveWidgetProvider.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The home-screen widget: LiveWidgetProvider's broadcasts, UpdateService and the engine's drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	// SMS-DELIVER PDUs from +31641600986 and +31641600886.
	static final String SMS_PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
	/**
	 * Made by replacing part of the sender field, so the two PDUs differ only in who sent them.
	 */
	static final String OTHER_SMS_PDU = SMS_PDU.replace("0089F6", "0088F6");

	Application app;
	ShadowAppWidgetManager widgets;
	SharedPreferences prefs;
	ServiceController<UpdateService> service;
	/**
	 * One grid field in pixels, computed as LiveWidgetEngine computes fieldSize, so padding checks
	 * compare exactly.
	 */
	int field;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		field = (int) (60 * app.getResources().getDisplayMetrics().density);
		LiveWidgetEngine.showNotificationMissedCall = LiveWidgetEngine.showNotificationSMS = false;
		// Call, SMS and preference state live in statics. Resetting them keeps one test's events
		// from leaking into the next.
		LiveWidgetProvider.isRinging = LiveWidgetProvider.isCallReceived = false;
		UpdateService.prefs = null;
		UpdateService.smsThreadId = -1;
		UpdateService.moreThanOneSMS = false;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	/** As the system does: the receiver that the manifest names for the intent gets it. */
	void deliver(Intent intent) {
		// queryBroadcastReceivers consults the manifest, so this fails unless the intent's action
		// is declared for LiveWidgetProvider.
		assertEquals(LiveWidgetProvider.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
		new LiveWidgetProvider().onReceive(app, intent);
	}

	/** Runs the service start that the provider asked for. */
	void runStartedService() {
		// Takes the next service start the shadow recorded. The service is created once per test
		// and later starts reuse it, as with a running service.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		if (service == null) service = Robolectric.buildService(UpdateService.class, started).create();
		// startCommand(0, 1) means no flags and start id 1.
		service.withIntent(started).startCommand(0, 1);
	}

	int addWidget() {
		// Creating the widget runs the provider's update, which requests the service start that
		// draws it.
		int id = widgets.createWidget(LiveWidgetProvider.class, R.layout.layout_widget);
		runStartedService();
		return id;
	}

	View slot(int widgetId, int slotId) {
		return widgets.getViewFor(widgetId).findViewById(slotId);
	}

	static int frame(View flipper, int index) {
		// Reads which drawable resource filled the frame's ImageView, from the shadow drawable's
		// record of its source id.
		return shadowOf(((ImageView) ((ViewFlipper) flipper).getChildAt(index)).getDrawable()).getCreatedFromResId();
	}

	void click(int widgetId, int viewId) {
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		// Idles so the work the click posts has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent phoneState(String state) {
		return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	Intent sms(String pdu) {
		byte[] bytes = new byte[pdu.length() / 2];
		// Each pair of hex digits becomes one byte, since the pdus extra carries raw PDU bytes.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
		// The extra is an array of PDUs with one element per message part.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {bytes});
	}

	@Test
	public void newWidgetShowsItsAlwaysOnSlotCyclingItsClipAtItsPlace() {
		int id = addWidget();

		// The new id is recorded as the only used widget.
		assertEquals(String.valueOf(id), prefs.getString("used_widget_ids", ""));
		View slot1 = slot(id, R.id.slot_1);
		assertEquals(View.VISIBLE, slot1.getVisibility());
		// Default position 0 with size 1 means column 0, row 0 and 2 fields wide. Right padding is
		// 5 - 0 - 2 = 3 fields and bottom padding is 4 - 0 - 2 = 2 fields.
		assertEquals(0, slot1.getPaddingLeft());
		assertEquals(0, slot1.getPaddingTop());
		assertEquals(3 * field, slot1.getPaddingRight());
		assertEquals(2 * field, slot1.getPaddingBottom());
		ViewFlipper flipper = (ViewFlipper) slot(id, R.id.animation_1);
		// The flipper starts cycling its frames by itself, with no redraw per frame.
		assertTrue(flipper.isAutoStart());
		assertEquals(3, flipper.getChildCount());
		assertEquals(R.drawable.a_0, frame(flipper, 0));
		assertEquals(R.drawable.a_2, frame(flipper, 2));
		// The SMS, missed-call and alarm slots wait for their events.
		assertEquals(View.GONE, slot(id, R.id.slot_2).getVisibility());
		assertEquals(View.GONE, slot(id, R.id.slot_3).getVisibility());
		assertEquals(View.GONE, slot(id, R.id.slot_4).getVisibility());
	}

	@Test
	public void stillSlotShowsFirstFrameOfItsClipWhereItIsStored() {
		int id = addWidget();
		// Position 13 is row 2, column 3. Size 0 covers one field.
		prefs.edit().putBoolean("Animation_1_Animated_" + id, false).putInt("Animation_1_SelectedClip_" + id, 1)
				.putInt("Animation_1_Position_" + id, 13).putInt("Animation_1_Size_" + id, 0).commit();

		// The service's UPDATE broadcast makes it redraw from the changed settings.
		app.sendBroadcast(new Intent(UpdateService.UPDATE));
		shadowOf(Looper.getMainLooper()).idle();

		View slot1 = slot(id, R.id.slot_1);
		// Padding is left 3 fields and top 2, with right 5 - 3 - 1 = 1 and bottom 4 - 2 - 1 = 1.
		assertEquals(3 * field, slot1.getPaddingLeft());
		assertEquals(2 * field, slot1.getPaddingTop());
		assertEquals(field, slot1.getPaddingRight());
		assertEquals(field, slot1.getPaddingBottom());
		View flipper = slot(id, R.id.animation_1);
		assertEquals(1, ((ViewFlipper) flipper).getChildCount());
		// A still clip 1 shows only b_0, the first frame of the second clip.
		assertEquals(R.drawable.b_0, frame(flipper, 0));
	}

	@Test
	public void missedCallShowsItsSlotUntilTappedAndAnsweredCallDoesNot() {
		int id = addWidget();
		// Ringing, off-hook and then idle is an answered call, so there is no missed-call flag and
		// no service start.
		deliver(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		deliver(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		deliver(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		assertFalse(LiveWidgetEngine.showNotificationMissedCall);
		assertNull(shadowOf(app).getNextStartedService());

		// Ringing straight to idle counts as missed and starts the service, which draws slot 3.
		deliver(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		deliver(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		runStartedService();
		assertEquals(View.VISIBLE, slot(id, R.id.slot_3).getVisibility());
		assertEquals(R.drawable.c_0, frame(slot(id, R.id.animation_3), 0));

		// Tapping the missed-call slot opens the call log, creates a player for the slot's sound
		// and hides the slot again.
		click(id, R.id.animation_3);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("vnd.android.cursor.dir/calls", opened.getType());
		assertNotNull(service.get().mediaPlayer);
		assertEquals(View.GONE, slot(id, R.id.slot_3).getVisibility());
	}

	/** Stands in for the phone's message store: one thread per sender. */
	public static class ThreadsProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
			// The thread id is the recipient query parameter after its first six characters, so
			// each sender gets its own thread.
			cursor.addRow(new Object[] {Long.parseLong(uri.getQueryParameter("recipient").substring(6))});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void smsShowsItsSlotAndTapOpensThatConversation() {
		// Thread lookups are served by the test provider under the mms-sms authority.
		Robolectric.setupContentProvider(ThreadsProvider.class, "mms-sms");
		int id = addWidget();
		deliver(sms(SMS_PDU));
		runStartedService();
		assertEquals(View.VISIBLE, slot(id, R.id.slot_2).getVisibility());
		assertEquals(R.drawable.b_0, frame(slot(id, R.id.animation_2), 0));

		click(id, R.id.animation_2);
		// With one SMS, the tap opens that sender's conversation by thread id and clears both the
		// SMS flag and the slot.
		assertEquals(Uri.parse("content://mms-sms/conversations/600986"), shadowOf(app).getNextStartedActivity().getData());
		assertFalse(LiveWidgetEngine.showNotificationSMS);
		assertEquals(View.GONE, slot(id, R.id.slot_2).getVisibility());
	}

	@Test
	public void smsFromTwoSendersOpensTheMessageList() {
		Robolectric.setupContentProvider(ThreadsProvider.class, "mms-sms");
		int id = addWidget();
		deliver(sms(SMS_PDU));
		deliver(sms(OTHER_SMS_PDU));
		runStartedService();

		click(id, R.id.animation_2);
		// Messages from two senders have no single thread, so the tap opens the plain sms: view
		// instead.
		assertEquals(Uri.parse("sms:"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void tapOnSlotOrCornerOpensTheSettingsAtThatSlot() {
		int id = addWidget();
		click(id, R.id.corner);
		// The corner carries slot index -1 rather than a slot number.
		assertEquals(-1, shadowOf(app).getNextStartedActivity().getIntExtra("clicked_animation_index", 0));

		click(id, R.id.animation_1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// Slot taps carry the slot index counted from 0, along with the widget id.
		assertEquals(0, opened.getIntExtra("clicked_animation_index", -1));
		assertEquals(id, opened.getIntExtra("clicked_animation_widget_id", -1));
	}

	@Test
	public void tapStaysSilentWhereThatWidgetsSoundIsOff() {
		int id = addWidget();
		deliver(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		deliver(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		runStartedService();
		// With sound off for this widget's slot 3, the tap still opens the call log but creates no
		// player.
		prefs.edit().putBoolean("Animation_3_SoundEnabled_" + id, false).commit();

		click(id, R.id.animation_3);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(service.get().mediaPlayer);
	}

	@Test
	public void deletingAWidgetKeepsTheOthersSettingsAndItsOwnForTheNext() {
		int first = addWidget();
		// The second widget's start request runs on the service already created for the first.
		int second = widgets.createWidget(LiveWidgetProvider.class, R.layout.layout_widget);
		runStartedService();
		prefs.edit().putInt("Animation_1_SelectedClip_" + first, 2).putInt("Animation_1_SelectedClip_" + second, 3).commit();

		// Deleting the first widget drops its keys and its id from the list but keeps its settings
		// under id -1 for the next widget. The second widget's keys are left alone.
		new LiveWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));

		assertFalse(prefs.contains("Animation_1_SelectedClip_" + first));
		assertEquals(3, prefs.getInt("Animation_1_SelectedClip_" + second, -1));
		assertTrue(prefs.getBoolean("Animation_1_Enabled_" + second, false));
		assertEquals(2, prefs.getInt("Animation_1_SelectedClip_-1", -1));
		assertEquals(String.valueOf(second), prefs.getString("used_widget_ids", ""));
	}

	@Test
	public void deletingAWidgetRemovesOnlyItsWholeIdFromTheList() {
		// Removal matches whole ids, so deleting 1 leaves 12 and 21 intact.
		prefs.edit().putString("used_widget_ids", "12,1,21").commit();
		new LiveWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		assertEquals("12,21", prefs.getString("used_widget_ids", ""));
	}

	@Test
	public void settingsMadeWithNoWidgetGoToTheFirstWidget() {
		// A setting stored for id -1 before any widget exists is taken over by the first widget
		// added after ENABLED, so clip 3 draws d_0.
		prefs.edit().putInt("Animation_1_SelectedClip_-1", 3).commit();
		new LiveWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

		int id = addWidget();
		assertEquals(3, prefs.getInt("Animation_1_SelectedClip_" + id, -1));
		assertEquals(R.drawable.d_0, frame(slot(id, R.id.animation_1), 0));
	}

	@Test
	public void removingTheLastWidgetStopsTheServiceAndRestartsTheOpenSettings() {
		prefs.edit().putString("used_widget_ids", "7").commit();
		ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity before = settings.get();
		// DISABLED stops UpdateService.
		new LiveWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Pausing and resuming the open settings screen recreates it as a new instance and removes
		// the restart flag.
		settings.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, MainActivity.instance);
		assertFalse(prefs.contains("restart_main_activity"));
	}

	@Test
	public void settingsChangeRedrawsTheRunningWidget() {
		int id = addWidget();
		MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The settings screen opens on the single placed widget.
		assertEquals(id, settings.currWidgetId);

		// Turning off live animation in the settings also redraws the running widget, leaving one
		// frame.
		SettingsTest.tab(settings, 0).rootView.findViewById(R.id.toggleLiveAnimation1_Container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewFlipper) slot(id, R.id.animation_1)).getChildCount());
	}
}
