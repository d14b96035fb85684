/*
 * Drives MainActivity under Robolectric against the real app_prefs store. Each test stores some
 * widget ids or builds a widget-tap intent, starts the activity, and idles the main looper so
 * posted work runs. It then clicks tab views, dialog rows and buttons, and checks the stored keys,
 * the applied widget preview and the dialogs shown. Keys follow
 * Animation_<slot>_<setting>_<widgetId>, where widget id -1 holds settings made while no widget is
 * placed. The helpers idle after each action, so every step sees the results of the one before.
 */
package com.cydaren.livewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.security.Permission;

/**
 * The settings screen: MainActivity, its AnimationOneFragment tabs and their dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	SharedPreferences prefs;

	@Before
	public void setUp() {
		// This is the preference file LiveWidgetEngine and the activity read, so values written
		// here are what the screen and preview see.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// These flags are static and outlive a test. Clearing them keeps the SMS and missed-call
		// slots hidden unless a test raises them.
		LiveWidgetEngine.showNotificationMissedCall = LiveWidgetEngine.showNotificationSMS = false;
		// Every clip the shadow MediaPlayer loads reports a length of 400 ms and no preparation
		// delay, so sounds can be played without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	/**
	 * Runs the tasks queued on the main looper, so work the activity posts has finished before the
	 * next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	MainActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume to visible. Idling
		// afterwards lets posted steps finish, such as opening the explanation or the
		// widget-choice dialog.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** The settings of widget 7, the one widget placed. */
	MainActivity startForWidget7() {
		// With a single stored id, MainActivity opens that widget's settings directly. commit()
		// writes synchronously, before the activity reads the value.
		prefs.edit().putString("used_widget_ids", "7").commit();
		return start(new Intent());
	}

	static AnimationOneFragment tab(MainActivity activity, int tabNum) {
		// Switching the pager creates the tab's fragment if needed.
		activity.mViewPager.setCurrentItem(tabNum);
		idle();
		// The fragment is found by its thisTabNum, because the manager's list order need not match
		// tab order. Every fragment is cast, so the activity must host only AnimationOneFragments.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (((AnimationOneFragment) fragment).thisTabNum == tabNum) return (AnimationOneFragment) fragment;
		throw new AssertionError("no tab " + tabNum);
	}

	static void click(AnimationOneFragment tab, int viewId) {
		// Searches the tab's own root view, so an id repeated in every tab resolves to this tab's
		// view.
		tab.rootView.findViewById(viewId).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clickRow(AlertDialog dialog, String tag) {
		// Finds a dialog row by tag rather than by position. The tests pass the value the row
		// stands for, such as a widget id, usage or clip index.
		dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle();
	}

	static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static View preview(MainActivity activity, int viewId) {
		// Searches inside the preview container, where the engine adds the applied RemoteViews.
		return activity.findViewById(R.id.widget_preview_core).findViewById(viewId);
	}

	@Test
	public void withNoWidgetTheExplanationOpensThenTheNoWidgetSettings() {
		MainActivity main = start(new Intent());
		// The shadow records the start for result instead of launching it, so the test builds the
		// explanation from the recorded intent.
		ShadowActivity.IntentForResult explanation = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ExplanationActivity.class.getName(), explanation.intent.getComponent().getClassName());
		assertEquals(MainActivity.noWidgetsExpReqCode, explanation.requestCode);

		ExplanationActivity shown = Robolectric.buildActivity(ExplanationActivity.class, explanation.intent).setup().get();
		shown.findViewById(R.id.explanationOkBtn).performClick();
		assertTrue(shown.isFinishing());

		// Returning from the explanation with no result and no widget placed opens the settings
		// for id -1 with all four tabs. Defaults are already stored and slot 1 is drawn in the
		// preview.
		shadowOf(main).receiveResult(explanation.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(-1, main.currWidgetId);
		assertEquals(4, main.mViewPager.getAdapter().getCount());
		assertTrue(prefs.getBoolean("Animation_1_Enabled_-1", false));
		assertEquals(View.VISIBLE, preview(main, R.id.slot_1).getVisibility());
	}

	@Test
	public void withOneWidgetItsSettingsAndPreviewOpen() {
		MainActivity main = startForWidget7();
		assertEquals(7, main.currWidgetId);
		assertEquals(4, main.mViewPager.getAdapter().getCount());
		assertEquals("SMS", main.mViewPager.getAdapter().getPageTitle(1));
		assertEquals(View.VISIBLE, preview(main, R.id.slot_1).getVisibility());
		// Three frame views: slot 1's default clip is animated by default, so every one of its
		// frames is added to the flipper.
		assertEquals(3, ((ViewFlipper) preview(main, R.id.animation_1)).getChildCount());
		// Slot 2 defaults to the SMS usage, and with no SMS pending it stays hidden.
		assertEquals(View.GONE, preview(main, R.id.slot_2).getVisibility());
		// initDefaults stores the first letter of the slot's allowed clip list minus 'a'. So 1
		// means that list for the SMS slot begins with 'b'.
		assertEquals(1, prefs.getInt("Animation_2_SelectedClip_7", -1));
	}

	@Test
	public void widgetTapOpensThatSlotsTabAndPlaysItsSound() {
		// These are the extras a widget tap carries. Slot index 2 selects the third tab, and that
		// tab creates a player for its sound.
		MainActivity main = start(new Intent().putExtra("clicked_animation_index", 2).putExtra("clicked_animation_widget_id", 7));
		assertEquals(7, main.currWidgetId);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertNotNull(tab(main, 2).mediaPlayer);
	}

	@Test
	public void withSeveralWidgetsTheChosenOneIsSet() {
		// Two comma-separated ids make the activity ask which widget to set up.
		prefs.edit().putString("used_widget_ids", "3,5").commit();
		MainActivity main = start(new Intent());
		AlertDialog selection = dialog();
		assertTrue(selection.isShowing());

		// Rows are tagged with widget ids. Picking 5 and confirming sets up widget 5.
		clickRow(selection, "5");
		clickOk(selection);
		assertEquals(5, main.currWidgetId);
		assertEquals(4, main.mViewPager.getAdapter().getCount());
	}

	@Test
	public void togglesStoreTheirValuesAndRedrawThePreview() {
		MainActivity main = startForWidget7();
		AnimationOneFragment mainTab = tab(main, 0);

		// Turning live animation off leaves a single frame, because the engine adds only the first
		// frame of a still clip.
		click(mainTab, R.id.toggleLiveAnimation1_Container);
		assertFalse(prefs.getBoolean("Animation_1_Animated_7", true));
		assertEquals(1, ((ViewFlipper) preview(main, R.id.animation_1)).getChildCount());

		// Muting also hides the sound-clip chooser in the tab.
		click(mainTab, R.id.toggleSoundAnimation1_Container);
		assertFalse(prefs.getBoolean("Animation_1_SoundEnabled_7", true));
		assertEquals(View.GONE, mainTab.rootView.findViewById(R.id.soundClipAnimation1_Container).getVisibility());

		// With the other slots waiting for events, disabling slot 1 empties the preview and brings
		// up the invisible-widget warning.
		click(mainTab, R.id.toggleAnimation1_Container);
		assertFalse(prefs.getBoolean("Animation_1_Enabled_7", true));
		assertEquals(View.GONE, preview(main, R.id.slot_1).getVisibility());
		assertEquals(main.getString(R.string.alert_message_invisible_widget), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void usageDialogStoresAUsageButNotAnEventStraightFromAlwaysOn() {
		MainActivity main = startForWidget7();
		AnimationOneFragment smsTab = tab(main, 1);
		// The SMS tab edits slot 2. Its usage row opens a dialog whose rows are tagged with usage
		// values.
		click(smsTab, R.id.selectAnimationUsageAnimation1_Layout);
		AlertDialog usage = dialog();

		// Tag 0 is stored at once, and slot 2 appears in the preview without any SMS.
		clickRow(usage, "0");
		assertEquals(0, prefs.getInt("Animation_2_SelectedUsage_7", -1));
		assertEquals(View.VISIBLE, preview(main, R.id.slot_2).getVisibility());
		assertTrue(smsTab.usageAlwaysOnScreen_selectionRb.isChecked());

		// Picking tag 2 straight after the always-on choice leaves the stored usage at 0.
		clickRow(usage, "2");
		assertEquals(0, prefs.getInt("Animation_2_SelectedUsage_7", -1));

		// The row tagged -1 stores usage 1, which the tab labels with the missed-calls name. The
		// slot hides again because no missed call is pending.
		clickRow(usage, "-1");
		assertEquals(1, prefs.getInt("Animation_2_SelectedUsage_7", -1));
		assertEquals(main.getString(R.string.animation_usage_name_notification_for_missed_calls),
				((TextView) smsTab.rootView.findViewById(R.id.selectAnimationUsageAnimation1Preview)).getText().toString());
		assertEquals(View.GONE, preview(main, R.id.slot_2).getVisibility());

		// Confirming with an event usage leaves the widget blank, so the invisible-widget warning
		// follows.
		clickOk(usage);
		assertEquals(main.getString(R.string.alert_message_invisible_widget), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void clipDialogListsTheTabsClipsAndStoresTheChosenOne() {
		MainActivity main = startForWidget7();
		AnimationOneFragment smsTab = tab(main, 1);
		click(smsTab, R.id.selectClipAnimation1_Layout);
		// The rows' parent holds only the clips this tab allows: two of them, the second tagged 3.
		ViewGroup rows = (ViewGroup) ((ViewGroup) smsTab.clipSelectionRows[1].getParent());
		assertEquals(2, rows.getChildCount());
		assertEquals("3", rows.getChildAt(1).getTag());

		// Clip 3 is the fourth letter, so choosing it stores 3, checks its radio button and
		// previews d_0.
		clickRow(dialog(), "3");
		assertEquals(3, prefs.getInt("Animation_2_SelectedClip_7", -1));
		assertTrue(smsTab.clipSelectionRbs[3].isChecked());
		ImageView shown = (ImageView) smsTab.rootView.findViewById(R.id.selectClipAnimation1_Preview);
		assertEquals(R.drawable.d_0, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void soundClipDialogListsTheTabsSoundsStoresAndPlaysTheChosenOne() {
		MainActivity main = startForWidget7();
		AnimationOneFragment smsTab = tab(main, 1);
		click(smsTab, R.id.soundClipAnimation1_Container);
		AlertDialog sounds = dialog();
		// Rows for sounds this tab does not offer are never attached to the dialog, so their
		// parent is null.
		assertNull(smsTab.soundClipSelectionRows[0].getParent());
		assertNotNull(smsTab.soundClipSelectionRows[1].getParent());

		// Sound index 2 is stored and labelled "Sound 3", since names count from one. The tab then
		// plays that entry of MainActivity.sound_ClipsResIds.
		clickRow(sounds, "2");
		assertEquals(2, prefs.getInt("Animation_2_SelectedSoundClip_7", -1));
		assertEquals("Sound 3", ((TextView) smsTab.rootView.findViewById(R.id.soundClipAnimation1Preview)).getText().toString());
		assertEquals(MainActivity.sound_ClipsResIds[2], smsTab.soundResId);
		assertTrue(smsTab.mediaPlayer.isPlaying());

		// Closing the dialog with OK drops the tab's player.
		clickOk(sounds);
		assertNull(smsTab.mediaPlayer);
	}

	@Test
	public void volumeIsStoredOnOk() {
		MainActivity main = startForWidget7();
		AnimationOneFragment mainTab = tab(main, 0);
		click(mainTab, R.id.volumeAnimation1_Container);
		AlertDialog volume = dialog();
		SeekBar bar = (SeekBar) volume.findViewById(R.id.volumeSeekBar);
		// The bar opens at its maximum, matching the stored default volume of 1.
		assertEquals(bar.getMax(), bar.getProgress());

		// Kept aside so its state can be checked after the bar moves.
		MediaPlayer opened = mainTab.mediaPlayer;
		bar.setProgress(40);
		// Moving the bar ends the player opened with the dialog (END is the state after release),
		// but nothing is stored before OK.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(opened).getState());
		assertEquals(1f, prefs.getFloat("Animation_1_SoundVolume_7", 1f), 0f);
		clickOk(volume);
		// Progress 40 becomes 0.4, that is, progress divided by a maximum of 100.
		assertEquals(0.4f, prefs.getFloat("Animation_1_SoundVolume_7", 1f), 0.001f);
	}

	@Test
	public void slotsThatOverlapOrLeaveTheGridMoveToTheFirstFreePlace() {
		// Slot 2 starts disabled and stored at position 0, on top of slot 1.
		prefs.edit().putBoolean("Animation_2_Enabled_7", false).putInt("Animation_2_Position_7", 0).commit();
		MainActivity main = startForWidget7();
		// Enabling slot 2 re-places the slots. Slot 1 keeps field 0, while slot 2, being 2 x 2,
		// overlaps there and at 1, and first fits at 2 (columns 2-3 of rows 0-1).
		click(tab(main, 1), R.id.toggleAnimation1_Container);
		assertTrue(prefs.getBoolean("Animation_2_Enabled_7", false));
		assertEquals(2, prefs.getInt("Animation_2_Position_7", -1));

		// Slot 4 at the right edge is 2 fields wide, one too many; slot 3 switched off frees its place.
		prefs.edit().putBoolean("Animation_3_Enabled_7", false).putInt("Animation_4_Position_7", 14).commit();
		// The fragment is used without being attached, so its grid and prefs are filled in
		// directly. The grid has 20 fields, 5 columns by 4 rows.
		SizeAndPositionFragment places = SizeAndPositionFragment.newInstance(7);
		places.fieldsOccupation = new int[20];
		places.prefs = prefs;
		// Slots 1 and 2 cover columns 0-3 of rows 0-1. Position 14 is column 4, and 4 + 2 > 5, so
		// the scan runs from 0. Positions 0-9 overlap or leave the grid, and 10 (row 2, column 0)
		// is free.
		places.setNewPositionsForNewEnabledAnimations("_7");
		assertEquals(10, prefs.getInt("Animation_4_Position_7", -1));
	}

	/** Stands in for the device's media store. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The last values inserted, read back to see which of the ringtone or notification flags
		 * were set.
		 */
		static ContentValues inserted;
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// Every insert gets id 41 appended, so a default set from the returned Uri is
			// recognised by its last path segment.
			return ContentUris.withAppendedId(uri, 41);
		}
		@Override public String getType(Uri uri) { return "audio/ogg"; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void chosenSoundBecomesRingtoneOrSmsSoundAfterYes() {
		// Registering under MediaStore's authority routes the activity's media inserts to this
		// test provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Sound index 1 corresponds to the raw clip sound_2, hence the file name sound_2.ogg
		// checked below.
		prefs.edit().putInt("Animation_1_SelectedSoundClip_7", 1).commit();
		MainActivity main = startForWidget7();
		AnimationOneFragment mainTab = tab(main, 0);

		// After the Yes dialog, the clip is copied to the public Ringtones folder, inserted with
		// IS_RINGTONE and made the default ringtone.
		click(mainTab, R.id.setSoundAsRingtone_Container);
		clickOk(dialog());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
		assertEquals("41", ringtone.getLastPathSegment());
		assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "sound_2.ogg").length() > 0);

		// The SMS sound goes through the same steps with the Notifications folder and flag. The
		// provider returns the same Uri, so both defaults compare equal.
		click(mainTab, R.id.setSoundForSMS_Container);
		clickOk(dialog());
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "sound_2.ogg").length() > 0);
	}

	@Test
	public void doneWithNoWidgetPlacedAsksToAddOne() {
		MainActivity main = startForWidget7();
		// Only the id list names widget 7; no widget exists in the AppWidgetManager, and Done asks
		// the user to add one.
		main.findViewById(R.id.setAllBtn).performClick();
		assertEquals(main.getString(R.string.alert_extended_message_add_widget), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void backLeavesTheApp() {
		MainActivity main = startForWidget7();
		// The activity leaves through System.exit. A security manager that refuses exit turns the
		// call into a catchable exception carrying the status, and it allows every other
		// permission check.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			main.onBackPressed();
			fail("no exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
			assertTrue(main.isFinishing());
		} finally {
			// Removed in finally, so later tests run without the refusing manager.
			System.setSecurityManager(null);
		}
	}
}
