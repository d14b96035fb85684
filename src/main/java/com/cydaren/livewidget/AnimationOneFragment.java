/*
 * Builds and drives one settings tab of a pager for a single animation slot of one widget, storing
 * every choice in the "app_prefs" shared preferences under per-slot, per-widget keys. onCreateView
 * picks the key set and the allowed clip lists from the tab number, inflates the layout, wires
 * every row to onClick and paints the current state from preferences. Each click either flips a
 * stored flag or opens a dialog whose rows write the new choice at once. The dialogs are pinned
 * just below the pager's tab strip. After a change, MainActivity.instance.restartAnimations() is
 * called so the widget picks it up. One shared MediaPlayer field previews sounds and is released
 * before each new preview.
 */
package com.cydaren.livewidget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Serves as the click listener for every row in the tab and as the dismiss listener for all four
 * dialogs it builds, so onDismiss runs whichever dialog closes.
 */
public class AnimationOneFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * Argument bundle keys read back in onCreateView; the tab number selects the Animation_1 to
	 * Animation_4 key set.
	 */
	public static final String ANIMATION_NUM_KEY = "AnimationNumKey";
	public static final String WIDGET_ID_KEY = "WidgetIdKey";

	/**
	 * Usage codes stored as ints under animationUsageKey. Their values matter: commitUsageChange
	 * compares against 0 and treats any value above 0 as a notification usage.
	 */
	public static final int ANIMATION_USAGE_ALWAYS_ON_SCREEN = 0;
	public static final int ANIMATION_USAGE_MISSED_CALL = 1;
	public static final int ANIMATION_USAGE_SMS = 2;
	public static final int ANIMATION_USAGE_ALARM = 3;

	/**
	 * Static, so shared by every instance of this fragment; each onCreateView reloads them from
	 * resources before any view is painted with them.
	 */
	static int menuItemEnabledColor;
	static int menuSubitemEnabledColor;
	static int menuItemDisabledColor;
	static int menuSubitemDisabledColor;
	
	static int selectedValueEnabledColor;
	static int selectedValueDisabledColor;

	/**
	 * Holds the stored usage after onCreateView and decides whether the alarm row or the live
	 * toggle is shown.
	 */
	int selectedAnimationUsage;
	boolean isAnimationEnabled = true;
	boolean isAnimationLive = true;
	boolean isSoundEnabled = true;
	/**
	 * Set by the usage dialog's OK button and consumed and cleared by onDismiss, which then shows
	 * the invisible-widget notice once.
	 */
	boolean showInvisibilityAlert = false;

	int thisTabNum;

    int currWidgetId;
    /**
     * "_" plus the widget id, appended to every key so each widget keeps its own settings; for
     * widget 17 it is "_17".
     */
    String currWidgetIdSuffix;

    /**
     * Comma-separated lists from string resources chosen per tab: animation clips are given as
     * letters ('a' is clip 0), sound clips as 1-based numbers.
     */
    String allowedAnimationClips;
    String allowedSoundClips;

	/**
	 * Defaults without the widget suffix; onCreateView replaces all of them for tab numbers 0 to
	 * 3.
	 */
	String animationEnabledKey = "Animation_1_Enabled";
	String animationAnimatedKey = "Animation_1_Animated";
	String animationClipKey = "Animation_1_SelectedClip";
	String animationUsageKey = "Animation_1_SelectedUsage";
	String animationPositionKey = "Animation_1_Position";
	String animationSizeKey = "Animation_1_Size";
	
	String soundEnabledKey = "Animation_1_SoundEnabled";
	String soundVolumeKey = "Animation_1_SoundVolume";
	String soundClipKey = "Animation_1_SelectedSoundClip";

	SharedPreferences.Editor editor;
	SharedPreferences prefs;

	AlertDialog usageSelectionDialog;
	AlertDialog clipSelectionDialog;
	AlertDialog soundClipSelectionDialog;
	AlertDialog volumeSelectionDialog;

	TextView usageForMissedCall_selectionText;
	TextView usageForSMS_selectionText;

	RadioButton usageAlwaysOnScreen_selectionRb;
	RadioButton usageAsANotification_selectionRb;
	RadioButton usageForMissedCall_selectionRb;
	RadioButton usageForSMS_selectionRb;

	/**
	 * Indexed by clip number for every clip in MainActivity, including rows that the allowed list
	 * keeps out of the dialog.
	 */
	RadioButton[] soundClipSelectionRbs;
	LinearLayout[] soundClipSelectionRows;

	RadioButton[] clipSelectionRbs;
	LinearLayout[] clipSelectionRows;
	
	View rootView;
	
    /**
     * The single preview player for this fragment; every path that builds a new one first releases
     * or checks this field so only one plays at a time.
     */
    MediaPlayer mediaPlayer;
    /**
     * Volume from 0 to 1, used for both MediaPlayer channels and saved under soundVolumeKey.
     */
    float volume;
    /**
     * Raw resource played by the previews; starts as the tab's default sound and is replaced when
     * a sound clip row is clicked.
     */
    int soundResId;
    SeekBar volumeSeekBar;
    
	/**
	 * Puts the tab number and widget id into the arguments bundle, which the Fragment keeps across
	 * recreation, so onCreateView can read them back.
	 */
	public static final AnimationOneFragment newInstance(int animationNum, int widgetId) {
		AnimationOneFragment fragment = new AnimationOneFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ANIMATION_NUM_KEY, animationNum);
		bundle.putInt(WIDGET_ID_KEY, widgetId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Called from onCreateView when MainActivity reports a clicked animation; it plays this tab's
	 * stored sound clip for the given widget.
	 */
	private void maybePlaySound(int animationIndex, String widgetSuffix){
		int soundClipResId = 0;
		// Tab indices 0 to 3 map to the Animation_1 to Animation_4 keys. Sound counts as enabled
		// and clip 0 is chosen when nothing is stored. A missing clip array, an out-of-range index
		// or an unknown tab leaves soundClipResId at 0, and then nothing plays.
		if(animationIndex == 0 &&
				prefs.getBoolean("Animation_1_SoundEnabled"+widgetSuffix, true) &&
				MainActivity.sound_ClipsResIds != null){
			int soundClipIndex = prefs.getInt("Animation_1_SelectedSoundClip"+widgetSuffix, 0);
			if(soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length){
				soundClipResId = MainActivity.sound_ClipsResIds[soundClipIndex];}
		}else if(animationIndex == 1 &&
				prefs.getBoolean("Animation_2_SoundEnabled"+widgetSuffix, true) &&
				MainActivity.sound_ClipsResIds != null){
			int soundClipIndex = prefs.getInt("Animation_2_SelectedSoundClip"+widgetSuffix, 0);
			if(soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length){
				soundClipResId = MainActivity.sound_ClipsResIds[soundClipIndex];}
		}else if(animationIndex == 2 &&
				prefs.getBoolean("Animation_3_SoundEnabled"+widgetSuffix, true) &&
				MainActivity.sound_ClipsResIds != null){
			int soundClipIndex = prefs.getInt("Animation_3_SelectedSoundClip"+widgetSuffix, 0);
			if(soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length){
				soundClipResId = MainActivity.sound_ClipsResIds[soundClipIndex];}
		}else if(animationIndex == 3 &&
				prefs.getBoolean("Animation_4_SoundEnabled"+widgetSuffix, true) &&
				MainActivity.sound_ClipsResIds != null){
			int soundClipIndex = prefs.getInt("Animation_4_SelectedSoundClip"+widgetSuffix, 0);
			if(soundClipIndex > -1 && soundClipIndex < MainActivity.sound_ClipsResIds.length){
				soundClipResId = MainActivity.sound_ClipsResIds[soundClipIndex];}
		}

		// A resource id of 0 means no clip was found, so only a real id reaches playSound.
		if(soundClipResId > 0){
			this.playSound(soundClipResId);
		}
	}
	
    /**
     * Releases any previous player before creating a new one, so repeated calls never leave two
     * clips playing from this fragment.
     */
    private void playSound(int soundClipResId){
    	 if (mediaPlayer != null) {
             mediaPlayer.reset();
             mediaPlayer.release();
             mediaPlayer = null;
    	 }
		mediaPlayer = MediaPlayer.create(getActivity(), soundClipResId);
        mediaPlayer.setLooping(false);
        mediaPlayer.start();
   }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both values come from newInstance; the suffix built from the widget id keys every
        // preference read below.
        Bundle args = getArguments();
        currWidgetId = args.getInt(WIDGET_ID_KEY);
        currWidgetIdSuffix = "_" + String.valueOf(currWidgetId);

        thisTabNum = args.getInt(ANIMATION_NUM_KEY);
        prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    	
        // The shared index is reset to -1 first, so only the first tab created after a click plays
        // a sound; the sound played is this tab's, chosen by thisTabNum.
        if(MainActivity.clickedAnimationIndex >= 0){
        	MainActivity.clickedAnimationIndex = -1;
        	maybePlaySound(thisTabNum, currWidgetIdSuffix);}

		// Each case binds the nine preference keys to one slot and widget, picks the default
		// preview sound and loads the allowed clip lists. For tab 1 and widget 17 the enabled key
		// becomes "Animation_2_Enabled_17".
		switch (thisTabNum) {
		case 0:
			animationEnabledKey = "Animation_1_Enabled"+currWidgetIdSuffix;
			animationAnimatedKey = "Animation_1_Animated"+currWidgetIdSuffix;
			animationClipKey = "Animation_1_SelectedClip"+currWidgetIdSuffix;
			animationUsageKey = "Animation_1_SelectedUsage"+currWidgetIdSuffix;
			animationPositionKey = "Animation_1_Position"+currWidgetIdSuffix;
			animationSizeKey = "Animation_1_Size"+currWidgetIdSuffix;

			soundEnabledKey = "Animation_1_SoundEnabled"+currWidgetIdSuffix;
			soundVolumeKey = "Animation_1_SoundVolume"+currWidgetIdSuffix;
			soundClipKey = "Animation_1_SelectedSoundClip"+currWidgetIdSuffix;
			soundResId = R.raw.sound_1;

	        allowedAnimationClips = getResources().getString(R.string.animationClipsMain);
	        allowedSoundClips = getResources().getString(R.string.soundClipsMain);

			break;
		case 1:
			animationEnabledKey = "Animation_2_Enabled"+currWidgetIdSuffix;
			animationAnimatedKey = "Animation_2_Animated"+currWidgetIdSuffix;
			animationClipKey = "Animation_2_SelectedClip"+currWidgetIdSuffix;
			animationUsageKey = "Animation_2_SelectedUsage"+currWidgetIdSuffix;
			animationPositionKey = "Animation_2_Position"+currWidgetIdSuffix;
			animationSizeKey = "Animation_2_Size"+currWidgetIdSuffix;

			soundEnabledKey = "Animation_2_SoundEnabled"+currWidgetIdSuffix;
			soundVolumeKey = "Animation_2_SoundVolume"+currWidgetIdSuffix;
			soundClipKey = "Animation_2_SelectedSoundClip"+currWidgetIdSuffix;
			soundResId = R.raw.sound_2;

	        allowedAnimationClips = getResources().getString(R.string.animationClipsSMS);
	        allowedSoundClips = getResources().getString(R.string.soundClipsSMS);

			break;
		case 2:
			animationEnabledKey = "Animation_3_Enabled"+currWidgetIdSuffix;
			animationAnimatedKey = "Animation_3_Animated"+currWidgetIdSuffix;
			animationClipKey = "Animation_3_SelectedClip"+currWidgetIdSuffix;
			animationUsageKey = "Animation_3_SelectedUsage"+currWidgetIdSuffix;
			animationPositionKey = "Animation_3_Position"+currWidgetIdSuffix;
			animationSizeKey = "Animation_3_Size"+currWidgetIdSuffix;

			soundEnabledKey = "Animation_3_SoundEnabled"+currWidgetIdSuffix;
			soundVolumeKey = "Animation_3_SoundVolume"+currWidgetIdSuffix;
			soundClipKey = "Animation_3_SelectedSoundClip"+currWidgetIdSuffix;
			soundResId = R.raw.sound_3;

	        allowedAnimationClips = getResources().getString(R.string.animationClipsMissedCalls);
	        allowedSoundClips = getResources().getString(R.string.soundClipsMissedCalls);

			break;
		case 3:
			animationEnabledKey = "Animation_4_Enabled"+currWidgetIdSuffix;
			animationAnimatedKey = "Animation_4_Animated"+currWidgetIdSuffix;
			animationClipKey = "Animation_4_SelectedClip"+currWidgetIdSuffix;
			animationUsageKey = "Animation_4_SelectedUsage"+currWidgetIdSuffix;
			animationPositionKey = "Animation_4_Position"+currWidgetIdSuffix;
			animationSizeKey = "Animation_4_Size"+currWidgetIdSuffix;

			soundEnabledKey = "Animation_4_SoundEnabled"+currWidgetIdSuffix;
			soundVolumeKey = "Animation_4_SoundVolume"+currWidgetIdSuffix;
			soundClipKey = "Animation_4_SelectedSoundClip"+currWidgetIdSuffix;
			soundResId = R.raw.sound_3;

			allowedAnimationClips = getResources().getString(R.string.animationClipsAlarm);
			allowedSoundClips = getResources().getString(R.string.soundClipsAlarm);

			break;
		}
		
		// Wraps the list in commas so each entry can be matched as ",n,". "1,12" becomes ",1,12,",
		// which contains ",12," but not ",2,", so clip 2 is not mistaken for part of 12.
		if(!allowedSoundClips.startsWith(","))allowedSoundClips = "," + allowedSoundClips;
		if(!allowedSoundClips.endsWith(","))allowedSoundClips = allowedSoundClips + ",";
		
	    // Loaded here, before any update method below paints text with them.
	    menuItemEnabledColor = getResources().getColor(R.color.menu_item_enabled_color);
	    menuSubitemEnabledColor = getResources().getColor(R.color.menu_subitem_enabled_color);
	    menuItemDisabledColor = getResources().getColor(R.color.menu_item_disabled_color);
	    menuSubitemDisabledColor = getResources().getColor(R.color.menu_subitem_disabled_color);
	    selectedValueEnabledColor = getResources().getColor(R.color.selected_value_enabled_color);
	    selectedValueDisabledColor = getResources().getColor(R.color.selected_value_disabled_color);
	    
		rootView = inflater.inflate(R.layout.fragment_animation_1, container, false);

		// Every listed container routes to onClick, which switches on the view id.
		rootView.findViewById(R.id.toggleAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.selectAnimationUsageAnimation1_Layout).setOnClickListener(this);
		rootView.findViewById(R.id.toggleLiveAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.toggleSoundAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.selectClipAnimation1_Layout).setOnClickListener(this);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.volumeAnimation1_Container).setOnClickListener(this);
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setOnClickListener(this);
		rootView.findViewById(R.id.setSoundForSMS_Container).setOnClickListener(this);

		// When the version resource reads "ONLY_ONE" in any letter case, the row that turns this
		// animation on or off is hidden.
		if("ONLY_ONE".equalsIgnoreCase(getResources().getString(R.string.version))){
			rootView.findViewById(R.id.toggleAnimation1_Container).setVisibility(View.GONE);
		}

		// Needs rootView and soundClipKey, so it must run after the inflate and the key switch.
		updateSound();

		if(thisTabNum == 0)selectedAnimationUsage = ANIMATION_USAGE_ALWAYS_ON_SCREEN;
		else if(thisTabNum == 1)selectedAnimationUsage = ANIMATION_USAGE_SMS;
		else if(thisTabNum == 2)selectedAnimationUsage = ANIMATION_USAGE_MISSED_CALL;
		else if(thisTabNum == 3)selectedAnimationUsage = ANIMATION_USAGE_ALARM;
		// The stored usage is read with 0 (always on screen) as the default when nothing is saved.
		selectedAnimationUsage = prefs.getInt(animationUsageKey, 0);

		isAnimationEnabled = prefs.getBoolean(animationEnabledKey, true);
		CheckBox toggleAnimationCb = (CheckBox) rootView.findViewById(R.id.toggleAnimation1_cb);
		toggleAnimationCb.setChecked(isAnimationEnabled);

		isAnimationLive = prefs.getBoolean(animationAnimatedKey, true);
		CheckBox toggleAnimationLiveCb = (CheckBox) rootView.findViewById(R.id.toggleLiveAnimation1_cb);
		toggleAnimationLiveCb.setChecked(isAnimationLive);

		// Alarm usage shows the alarm row and hides the live-animation toggle; every other usage
		// does the reverse.
		if(selectedAnimationUsage == ANIMATION_USAGE_ALARM){
		rootView.findViewById(R.id.setAlarm_Container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.toggleLiveAnimation1_Container).setVisibility(View.GONE);
		}else{
			rootView.findViewById(R.id.setAlarm_Container).setVisibility(View.GONE);
			rootView.findViewById(R.id.toggleLiveAnimation1_Container).setVisibility(View.VISIBLE);
		}
		
		// These read the stored values directly, so the colors, clickability, clip preview and
		// usage text reflect preferences, not the fields set above.
		updateToggleAnimationContainer();
		updateSelectedClipSelectionPreview();
		updateSelectedUsagePreview();

		return rootView;
	}

	private void updateSetAsRingtone()
	{
		switch(prefs.getInt(animationUsageKey, 0))
		{
			case ANIMATION_USAGE_ALWAYS_ON_SCREEN:
				rootView.findViewById(R.id.setSoundAsRingtone).setVisibility(View.GONE);
				break;
			case ANIMATION_USAGE_MISSED_CALL:
				((TextView)rootView.findViewById(R.id.setSoundAsRingtone)).setText(getResources().getString(R.string.set_as_ringtone));
				break;
			case ANIMATION_USAGE_SMS:
				((TextView)rootView.findViewById(R.id.setSoundAsRingtone)).setText(getResources().getString(R.string.set_as_sms_sound));
				break;
			case ANIMATION_USAGE_ALARM:
				((TextView)rootView.findViewById(R.id.setSoundAsRingtone)).setText(getResources().getString(R.string.set_as_alarm_sound));
				break;
		}
	}
	/**
	 * Asks for confirmation, then hands the stored sound clip index to
	 * MainActivity.ringtoneSettings. The index is read when Yes is pressed, so a clip chosen after
	 * the dialog opened is the one used.
	 */
	private void setAsRingtone(int ringtoneType)
	{
		//Show alert to ask if want to set the ringtone
		String ringtoneConfirmMessage;
		DialogInterface.OnClickListener confirmListener;
		// Type 0 passes 0 to setRingtone with the ringtone wording; any other value passes 1 with
		// the SMS wording.
		if(ringtoneType == 0) {
			ringtoneConfirmMessage = getString(R.string.alert_message_confirm_set_ringtone);
			confirmListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MainActivity.ringtoneSettings.setRingtone(getActivity(), prefs.getInt(soundClipKey, 0), 0);
				}
			};
		}else{
			ringtoneConfirmMessage = getString(R.string.alert_message_confirm_set_sms_sound);
			confirmListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MainActivity.ringtoneSettings.setRingtone(getActivity(), prefs.getInt(soundClipKey, 0), 1);
				}
			};
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.alert_title_notice))
				.setMessage(ringtoneConfirmMessage)
				.setPositiveButton(android.R.string.yes, confirmListener)
				.setNegativeButton(android.R.string.no, null)
				.setCancelable(true)
				.show();
	}

	/**
	 * Shows the stored clip as "Sound n" with a 1-based number (index 2 shows "Sound 3"), syncs
	 * the sound checkbox, and shows or hides the sound sub-rows.
	 */
	private void updateSound(){
		int selectedSoundClipIndex = prefs.getInt(soundClipKey, 0);
		String selectedSoundText = getResources().getString(R.string.sound) + " " + (selectedSoundClipIndex + 1);
		((TextView) rootView.findViewById(R.id.soundClipAnimation1Preview)).setText(selectedSoundText);
		
		isSoundEnabled = prefs.getBoolean(soundEnabledKey, true);
		((CheckBox) rootView.findViewById(R.id.toggleSoundAnimation1_cb)).setChecked(isSoundEnabled);
	
		if(isSoundEnabled)enableSoundMenu();
		else disableSoundMenu();
	}

	/**
	 * Makes the four sound sub-rows visible and clickable and gives their labels the enabled
	 * sub-item color.
	 */
	private void enableSoundMenu(){
		
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(true);
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(true);
		rootView.findViewById(R.id.setSoundForSMS_Container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(true);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(true);
		rootView.findViewById(R.id.volumeAnimation1_Container).setVisibility(View.VISIBLE);
		
		((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemEnabledColor);
		((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemEnabledColor);
		((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemEnabledColor);
		((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemEnabledColor);

	}
	
	/**
	 * Hides the four sound sub-rows with GONE, so they also take no space, turns off their clicks
	 * and gives their labels the disabled color.
	 */
	private void disableSoundMenu(){

		rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(false);
		rootView.findViewById(R.id.setSoundAsRingtone_Container).setVisibility(View.GONE);
		rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(false);
		rootView.findViewById(R.id.setSoundForSMS_Container).setVisibility(View.GONE);
		rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(false);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(false);
		rootView.findViewById(R.id.soundClipAnimation1_Container).setVisibility(View.GONE);
		rootView.findViewById(R.id.volumeAnimation1_Container).setVisibility(View.GONE);
		
		((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemDisabledColor);
		((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemDisabledColor);
		((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemDisabledColor);
		((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemDisabledColor);
	
	}
	
	/**
	 * Dispatches on the clicked view's id; an id not listed does nothing here but still reaches
	 * the ad call below.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.toggleAnimation1_Container:
			toggleAnimation();
			break;
		case R.id.setAlarm_Container:
			activateSetAlarmDialog();
			break;			
		case R.id.selectAnimationUsageAnimation1_Layout:
			activateUsageSelectionDialog();
			break;
		case R.id.selectClipAnimation1_Layout:
			activateClipSelectionDialog();
			break;
		case R.id.toggleLiveAnimation1_Container:
			toggleLive();
			break;
		case R.id.toggleSoundAnimation1_Container:
			toggleSound();
			break;
		case R.id.soundClipAnimation1_Container:
			activateSoundClipSelectionDialog();
			break;
		case R.id.volumeAnimation1_Container:
			activateVolumeDialog();
			break;
		case R.id.setSoundAsRingtone_Container:
				setAsRingtone(0);
			break;
		case R.id.setSoundForSMS_Container:
				setAsRingtone(1);
			break;
		}
	
		// Runs after every click handled here, whichever branch was taken.
		AdHelper.getInstance(getActivity()).showInterstitalForActionName("TakeMeThere");
	
	}

	private void activateSetAlarmDialog() {
	}

	/**
	 * Opens a seek bar dialog for the slot's volume and starts a preview of soundResId at the
	 * stored volume. Moving the bar changes the preview; only the OK button saves.
	 */
	private void activateVolumeDialog(){

		LinearLayout volumeSelection = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_volume_dialog, null);

		volume = prefs.getFloat(soundVolumeKey, 1f);
		volumeSeekBar = (SeekBar)volumeSelection.findViewById(R.id.volumeSeekBar);
		// Maps the stored 0 to 1 volume to bar steps: volume 0.5 with a maximum of 100 gives
		// progress 50.
		volumeSeekBar.setProgress((int)(volume*volumeSeekBar.getMax()));
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				volume = (float)progress/seekBar.getMax();
				// A preview replays only when a player already exists. The old player is released
				// and rebuilt from soundResId at the new volume.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) mediaPlayer.stop();
					releaseMediaPlayer();
					mediaPlayer = MediaPlayer.create(getActivity(),
							soundResId);

					mediaPlayer.setVolume(volume, volume);
					mediaPlayer.start();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar){

			}

			public void onStopTrackingTouch(SeekBar seekBar){

			}

		});

		// set volumeSelection in Alert Dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(volumeSelection);
		volumeSelectionDialog = alert.create();
		volumeSelectionDialog.setOnDismissListener(AnimationOneFragment.this);
		volumeSelectionDialog.setTitle(R.string.volume_selection);
		// Recomputes the volume from the bar rather than from the field, so 50 of 100 saves 0.5.
		// Dismissing the dialog any other way saves nothing.
		volumeSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){

				float volume = (float)volumeSeekBar.getProgress()/volumeSeekBar.getMax();

				editor = prefs.edit();
				editor.putFloat(soundVolumeKey, volume);
				editor.commit();

				volumeSelectionDialog.dismiss();}
			}
		);
		// Turns off the dim layer so the settings behind the dialog stay fully visible.
		volumeSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		volumeSelectionDialog.show();

		// Places the dialog's top half a tab-strip height (integer halving, then divided by
		// MainActivity.scale) below the strip's top edge and stretches it to the screen bottom. A
		// strip at y 200, 96 high, with scale 2 gives y 224 and height screenHeight minus 224.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(); 
		wmlp.copyFrom(volumeSelectionDialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP;
		int[] tmpLocation = new int[2];
		PagerTabStrip tabStrip = (PagerTabStrip)getActivity().findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(tmpLocation);
		wmlp.y = tmpLocation[1] + (int)(tabStripHeight/2/MainActivity.scale);
		wmlp.height = MainActivity.screenHeight - wmlp.y;
		volumeSelectionDialog.getWindow().setAttributes(wmlp);
		
		// With no player, a new one is built at the stored volume; an existing player is started
		// again with the volume applied.
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(getActivity(),
					soundResId);

			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
		}else{
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.start();
		}
	
	}
	
	/**
	 * Flips the checkbox, saves the new state with commit(), which writes before returning, shows
	 * or hides the sound sub-rows and then asks MainActivity to restart the animations.
	 */
	private void toggleSound(){
		CheckBox cb = (CheckBox)rootView.findViewById(R.id.toggleSoundAnimation1_cb);
		cb.setChecked(!cb.isChecked());
		isSoundEnabled = cb.isChecked();
		editor = prefs.edit();
		editor.putBoolean(soundEnabledKey, isSoundEnabled);
		editor.commit();
		
		if(isSoundEnabled)enableSoundMenu();
		else disableSoundMenu();

		MainActivity.instance.restartAnimations();
	}
	
	/**
	 * Flips and saves the enabled flag, repaints the tab and restarts the animations. Enabling
	 * asks SizeAndPositionFragment to place the newly enabled animations. Disabling on tab 0 shows
	 * the invisible-widget notice.
	 */
	private void toggleAnimation()
	{
		CheckBox cb = (CheckBox)rootView.findViewById(R.id.toggleAnimation1_cb);
		cb.setChecked(!cb.isChecked());
		isAnimationEnabled = cb.isChecked();
		editor = prefs.edit();
		editor.putBoolean(animationEnabledKey, isAnimationEnabled);
		editor.commit();
		
		if(isAnimationEnabled){
			// This fragment is not added to any manager here, so its occupation grid and
			// preferences are set directly before the placement call uses them.
			SizeAndPositionFragment spf = SizeAndPositionFragment.newInstance(currWidgetId);
			
			spf.fieldsOccupation = new int[20];
			spf.prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
			spf.setNewPositionsForNewEnabledAnimations(currWidgetIdSuffix);
		}
		else if(thisTabNum == 0)showInvisibleWidgetAlert();
		
		updateToggleAnimationContainer();
		MainActivity.instance.restartAnimations();
	
	}

	/**
	 * Reads the enabled flag from preferences and, in one pass, sets clickability, checkbox and
	 * preview visibility, and label colors for every row on the tab. The sound sub-rows are turned
	 * clickable here whatever the sound setting is.
	 */
	public void updateToggleAnimationContainer()
	{
		if(prefs.getBoolean(animationEnabledKey, true)){

			rootView.findViewById(R.id.selectAnimationUsageAnimation1_Layout).setClickable(true);
			rootView.findViewById(R.id.setAlarm_Container).setClickable(true);
			rootView.findViewById(R.id.toggleLiveAnimation1_Container).setClickable(true);
			rootView.findViewById(R.id.toggleSoundAnimation1_Container).setClickable(true);
			rootView.findViewById(R.id.selectClipAnimation1_Layout).setClickable(true);
			
			rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(true);
			rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(true);
			rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(true);
			rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(true);

			rootView.findViewById(R.id.selectClipAnimation1_Preview).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.toggleLiveAnimation1_cb).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.toggleSoundAnimation1_cb).setVisibility(View.VISIBLE);

			((TextView) rootView.findViewById(R.id.toggleLiveAnimation1)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.setAlarm)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.toggleSoundAnimation1)).setTextColor(menuItemEnabledColor);
			
			((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1Preview)).setTextColor(menuSubitemEnabledColor);
			((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemEnabledColor);
		
			((TextView) rootView.findViewById(R.id.selectAnimationForAnimation1)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1)).setTextColor(menuItemEnabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1Preview)).setTextColor(selectedValueEnabledColor);
		}
		else
		{
			rootView.findViewById(R.id.selectAnimationUsageAnimation1_Layout).setClickable(false);
			rootView.findViewById(R.id.setAlarm_Container).setClickable(false);
			rootView.findViewById(R.id.toggleLiveAnimation1_Container).setClickable(false);
			rootView.findViewById(R.id.toggleSoundAnimation1_Container).setClickable(false);
			rootView.findViewById(R.id.selectClipAnimation1_Layout).setClickable(false);
			
			rootView.findViewById(R.id.soundClipAnimation1_Container).setClickable(false);
			rootView.findViewById(R.id.volumeAnimation1_Container).setClickable(false);
			
			rootView.findViewById(R.id.setSoundAsRingtone_Container).setClickable(false);
			rootView.findViewById(R.id.setSoundForSMS_Container).setClickable(false);
			
			rootView.findViewById(R.id.selectClipAnimation1_Preview).setVisibility(View.GONE);
			rootView.findViewById(R.id.toggleLiveAnimation1_cb).setVisibility(View.GONE);
			rootView.findViewById(R.id.toggleSoundAnimation1_cb).setVisibility(View.GONE);
			
			((TextView) rootView.findViewById(R.id.toggleLiveAnimation1)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.setAlarm)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.toggleSoundAnimation1)).setTextColor(menuItemDisabledColor);
			
			((TextView) rootView.findViewById(R.id.setSoundAsRingtone)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.setSoundForSMS)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.soundClipAnimation1Preview)).setTextColor(menuSubitemDisabledColor);
			((TextView) rootView.findViewById(R.id.volumeAnimation1)).setTextColor(menuSubitemDisabledColor);
		
			((TextView) rootView.findViewById(R.id.selectAnimationForAnimation1)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1)).setTextColor(menuItemDisabledColor);
			((TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1Preview)).setTextColor(selectedValueDisabledColor);
		}
	
	}

	/**
	 * Flips the live checkbox, saves it and restarts the animations so the new setting takes
	 * effect.
	 */
	private void toggleLive(){
		CheckBox cb = (CheckBox)rootView.findViewById(R.id.toggleLiveAnimation1_cb);
		cb.setChecked(!cb.isChecked());
		isAnimationLive = cb.isChecked();
		editor = prefs.edit();
		editor.putBoolean(animationAnimatedKey, isAnimationLive);
		editor.commit();
		MainActivity.instance.restartAnimations();
	}
	
	/**
	 * Builds a scrolling list with one row per sound clip in MainActivity, shows only the rows
	 * whose 1-based number is in allowedSoundClips, and checks the stored clip. A row click saves
	 * the clip at once and plays it.
	 */
	public void activateSoundClipSelectionDialog() {

		int numOfSoundClips = MainActivity.sound_ClipsResIds.length;
		ScrollView sv = new ScrollView(getActivity());
		ViewGroup.LayoutParams svParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sv.setLayoutParams(svParams);
		// Set sound clip selection in layout
		LinearLayout soundClipSelection = new LinearLayout(getActivity());
		soundClipSelection.setOrientation(LinearLayout.VERTICAL);
		soundClipSelection.setWeightSum(numOfSoundClips);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		soundClipSelection.setLayoutParams(params);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		soundClipSelectionRows = new LinearLayout[numOfSoundClips];
		soundClipSelectionRbs = new RadioButton[numOfSoundClips];
		
		// The clip is committed before the preview, so soundResId already points at the clicked
		// clip when trySound plays it.
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				commitSoundClipChange(v);

				trySound(v);
			}
		};

		for (int i = 0; i < numOfSoundClips; i++) {
			soundClipSelectionRows[i] = (LinearLayout) inflater.inflate(R.layout.layout_sound_clip_selection_dialog_row, null);
			// set sound clip row variables
			soundClipSelectionRbs[i] = (RadioButton) soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_rb);

			soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_container).setOnClickListener(clickListener);
			// The row index is kept as a string tag; commitSoundClipChange parses it back into the
			// clip number.
			soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_container).setTag("" + i);

			// set sound clip text
			((TextView) soundClipSelectionRows[i].findViewById(R.id.sound_clip_selection_text)).setText(getActivity().getResources().getString(R.string.sound) + " "
					+ (i + 1));

			//skip sound clips not allowed for the current type
			if(!(allowedSoundClips.contains("," + (i+1) + ",")))continue;

			// Rows left out by the check above are still created and kept in the arrays, so array
			// positions always match clip numbers.
			soundClipSelection.addView(soundClipSelectionRows[i]);

		}

		sv.addView(soundClipSelection);
		// Must run after the loop fills soundClipSelectionRbs, since it clears and checks the
		// buttons by index.
		updateSoundClipSelectionDialog();

		// set soundClipSelection in Alert Dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(sv);
		soundClipSelectionDialog = alert.create();
		soundClipSelectionDialog.setOnDismissListener(AnimationOneFragment.this);
		soundClipSelectionDialog.setTitle(R.string.sound_clip_selection);
		soundClipSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					// The clip is saved as soon as it is clicked; here only the preview stops
					public void onClick(DialogInterface dialog, int which) {
						
						releaseMediaPlayer();
						
						soundClipSelectionDialog.dismiss();
					}
				});
		
		soundClipSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		soundClipSelectionDialog.show();

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(); 
		wmlp.copyFrom(soundClipSelectionDialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP;
		int[] tmpLocation = new int[2];
		PagerTabStrip tabStrip = (PagerTabStrip)getActivity().findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(tmpLocation);
		wmlp.y = tmpLocation[1] + (int)(tabStripHeight/2/MainActivity.scale);
		wmlp.height = MainActivity.screenHeight - wmlp.y;
		soundClipSelectionDialog.getWindow().setAttributes(wmlp);
	}
	
	/**
	 * Stops any current preview and plays soundResId at the stored volume; the clicked view is not
	 * used.
	 */
	public void trySound(View view) {
		releaseMediaPlayer();
		startMediaPlayer();
	}
	
	
	/**
	 * Reads the saved volume, not the volume field, so a preview started here uses the last value
	 * saved with the volume dialog's OK.
	 */
	void startMediaPlayer() {

		volume = prefs.getFloat(soundVolumeKey, 1f);
		mediaPlayer = MediaPlayer.create(getActivity(),
				soundResId);

		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.setLooping(false);
		mediaPlayer.start();
	}

	/**
	 * Resets and releases the player and clears the field, so later null checks build a new one.
	 * Does nothing when no player exists.
	 */
	void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}	
	
	/**
	 * Clears every radio button and then checks the one at the stored clip index, 0 when nothing
	 * is stored.
	 */
	private void updateSoundClipSelectionDialog() {
		for (int i = 0; i < soundClipSelectionRbs.length; i++) {
			// reset all
			soundClipSelectionRbs[i].setChecked(false);
		}
		// check the selected one
		soundClipSelectionRbs[prefs.getInt(soundClipKey, 0)].setChecked(true);
	}

	/**
	 * Parses the row's tag into the clip number, falling back to 0 if parsing fails, and makes
	 * that clip the preview sound. Saving and the repaint happen only when the number differs from
	 * the stored one.
	 */
	private void commitSoundClipChange(View view) {
		int clipNumber = 0;
		try {
			clipNumber = Integer.parseInt((String) view.getTag());
		} catch (Exception e) {
		}
		

		// Set before the change check, so clicking the already selected row still previews it.
		soundResId = MainActivity.sound_ClipsResIds[clipNumber];

		// The -1 default makes the first click save even clip 0 when nothing has been stored yet.
		if (prefs.getInt(soundClipKey, -1) != clipNumber) {
			editor = prefs.edit();
			editor.putInt(soundClipKey, clipNumber);
			editor.commit();
			updateSoundClipSelectionDialog();

			updateSelectedSoundClipSelectionPreview();
			MainActivity.instance.restartAnimations();
		}
	}

	/**
	 * Shows the stored clip as "Sound n" with a 1-based number; with nothing stored it shows
	 * "Sound 1".
	 */
	public void updateSelectedSoundClipSelectionPreview() {
		TextView selectedSoundClip = (TextView) rootView.findViewById(R.id.soundClipAnimation1Preview);
		selectedSoundClip.setText(getActivity().getResources().getString(R.string.sound) + " " + (prefs.getInt(soundClipKey, 0) + 1));
	}
	
	/**
	 * Builds a row with an image for every clip in MainActivity, adds only the allowed ones in the
	 * order the list gives, checks the stored clip and shows the dialog pinned under the tab
	 * strip. A row click saves the clip at once.
	 */
	public void activateClipSelectionDialog() {

		int numOfClips = MainActivity.animation_ClipsResIds.length;
		ScrollView sv = new ScrollView(getActivity());
		ViewGroup.LayoutParams svParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sv.setLayoutParams(svParams);
		// Set clip selection in layout
		LinearLayout clipSelection = new LinearLayout(getActivity());
		clipSelection.setOrientation(LinearLayout.VERTICAL);
		clipSelection.setWeightSum(numOfClips);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		clipSelection.setLayoutParams(params);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		clipSelectionRows = new LinearLayout[numOfClips];
		clipSelectionRbs = new RadioButton[numOfClips];
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				commitClipChange(v);
			}
		};

		for (int i = 0; i < numOfClips; i++) {
			clipSelectionRows[i] = (LinearLayout) inflater.inflate(R.layout.layout_clip_selection_dialog_row, null);
			// set clip row variables
			clipSelectionRbs[i] = (RadioButton) clipSelectionRows[i].findViewById(R.id.clip_selection_rb);

			clipSelectionRows[i].findViewById(R.id.clip_selection_container).setOnClickListener(clickListener);
			clipSelectionRows[i].findViewById(R.id.clip_selection_container).setTag("" + i);

			// set clip image
			((ImageView) clipSelectionRows[i].findViewById(R.id.clip_selection_image)).setImageResource(MainActivity.animation_ClipsResIds[i]);
		}
		
		// allowed clips are listed as letters, 'a' being the first clip
		String [] allowedAnimationClipsLetters = allowedAnimationClips.split(",");
		
		int numOfAllowedAnimationClips = allowedAnimationClipsLetters.length;
		for (int i = 0; i < numOfAllowedAnimationClips; i++) {

			// Converts the first character of each entry to a clip index by subtracting 97, the
			// code of 'a': "b,d" adds rows 1 and 3, in that order.
			int letterIndex = allowedAnimationClipsLetters[i].charAt(0)-97;
			
			clipSelection.addView(clipSelectionRows[letterIndex]);
			
		}

		sv.addView(clipSelection);
		// Runs after all rows exist, since it indexes clipSelectionRbs by the stored clip number.
		updateClipSelectionDialog();

		// set clipSelection in Alert Dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(sv);
		clipSelectionDialog = alert.create();
		clipSelectionDialog.setOnDismissListener(AnimationOneFragment.this);
		clipSelectionDialog.setTitle(R.string.animation_clip_selection);
		clipSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					// Do nothing – the clip is saved as soon as you click
					public void onClick(DialogInterface dialog, int which){
						clipSelectionDialog.dismiss();
					}
				});

		clipSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		clipSelectionDialog.show();

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(); 
		wmlp.copyFrom(clipSelectionDialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP;
		int[] tmpLocation = new int[2];
		PagerTabStrip tabStrip = (PagerTabStrip)getActivity().findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(tmpLocation);
		wmlp.y = tmpLocation[1] + (int)(tabStripHeight/2/MainActivity.scale);
		wmlp.height = MainActivity.screenHeight - wmlp.y;
		clipSelectionDialog.getWindow().setAttributes(wmlp);
	}
	
	
	/**
	 * Clears every clip radio button and checks the one at the stored index, with 0 as the
	 * default.
	 */
	private void updateClipSelectionDialog() {
		for (int i = 0; i < clipSelectionRbs.length; i++) {
			// reset all
			clipSelectionRbs[i].setChecked(false);
		}
		// check the selected one
		clipSelectionRbs[prefs.getInt(animationClipKey, 0)].setChecked(true);
	}

	/**
	 * Parses the row's string tag into a clip index, using 0 if parsing fails. Saving, repainting
	 * the check marks and preview, and restarting the animations happen only when the index
	 * differs from the stored one.
	 */
	private void commitClipChange(View view) {
		int clipNumber = 0;
		try {
			clipNumber = Integer.parseInt((String) view.getTag());
		} catch (Exception e) {
		}

		// A default of -1 can never equal a row index, so the first click always saves.
		if (prefs.getInt(animationClipKey, -1) != clipNumber) {
			editor = prefs.edit();
			editor.putInt(animationClipKey, clipNumber);
			editor.commit();
			updateClipSelectionDialog();

			updateSelectedClipSelectionPreview();
			MainActivity.instance.restartAnimations();
		}
	}
	
	
	/**
	 * Uses the first allowed letter as the default clip: a list starting with "c" gives index 2
	 * when nothing is stored. The image is set only when the view and the clip table exist and the
	 * index is below the table's length.
	 */
	public void updateSelectedClipSelectionPreview() {
		ImageView selectedClipForAnimation = (ImageView) rootView.findViewById(R.id.selectClipAnimation1_Preview);

		String [] allowedAnimationClipsLetters = allowedAnimationClips.split(",");
		char letter = allowedAnimationClipsLetters[0].charAt(0);
		int letterIndex = letter-97;  
		if (selectedClipForAnimation != null && MainActivity.animation_ClipsResIds != null &&
				prefs.getInt(animationClipKey, letterIndex) < MainActivity.animation_ClipsResIds.length){
			selectedClipForAnimation.setImageResource(MainActivity.animation_ClipsResIds[prefs.getInt(animationClipKey, letterIndex)]);}
	}
	
	/**
	 * Inflates the usage layout, keeps its radio buttons and sub-item labels in fields for
	 * updateUsageSelectionDialog, routes the four rows to commitUsageChange and shows the dialog
	 * pinned under the tab strip.
	 */
	public void activateUsageSelectionDialog() {

		// Set usage selection in layout
		LinearLayout usageSelection = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_usage_selection_dialog, null);

		usageForMissedCall_selectionText = (TextView) usageSelection.findViewById(R.id.notification_for_missed_calls_selection_text);
		usageForSMS_selectionText = (TextView) usageSelection.findViewById(R.id.notification_for_sms_selection_text);
		usageAlwaysOnScreen_selectionRb = (RadioButton) usageSelection.findViewById(R.id.animation_usage_always_on_screen_rb);
		usageAsANotification_selectionRb = (RadioButton) usageSelection.findViewById(R.id.animation_usage_as_a_notification_rb);
		usageForMissedCall_selectionRb = (RadioButton) usageSelection.findViewById(R.id.notification_for_missed_calls_rb);
		usageForSMS_selectionRb = (RadioButton) usageSelection.findViewById(R.id.notification_for_sms_rb);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				commitUsageChange(v);
			}
		};
		// Each row's tag is set in the layout file; commitUsageChange parses it and uses 0 when it
		// is missing or not a number.
		usageSelection.findViewById(R.id.animation_usage_always_on_screen_selection).setOnClickListener(clickListener);
		usageSelection.findViewById(R.id.animation_usage_as_a_notification_selection).setOnClickListener(clickListener);
		usageSelection.findViewById(R.id.notification_for_missed_calls_selection).setOnClickListener(clickListener);
		usageSelection.findViewById(R.id.notification_for_sms_selection).setOnClickListener(clickListener);

		updateUsageSelectionDialog();

		// set usageSelection in Alert Dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(usageSelection);
		usageSelectionDialog = alert.create();
		usageSelectionDialog.setOnDismissListener(AnimationOneFragment.this);
		usageSelectionDialog.setTitle(R.string.menu_select_usage);
		usageSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					// The usage is saved as soon as you click; here only the alert is scheduled
					public void onClick(DialogInterface dialog, int which) {


						// Leaves the flag for onDismiss, which runs after the dismiss below and
						// shows the notice.
						if (prefs.getInt(animationUsageKey, 0) != ANIMATION_USAGE_ALWAYS_ON_SCREEN)
							showInvisibilityAlert = true;
						
						usageSelectionDialog.dismiss();}
				});

		usageSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		usageSelectionDialog.show();

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(); 
		wmlp.copyFrom(usageSelectionDialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP;
		int[] tmpLocation = new int[2];
		PagerTabStrip tabStrip = (PagerTabStrip)getActivity().findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(tmpLocation);
		wmlp.y = tmpLocation[1] + (int)(tabStripHeight/2/MainActivity.scale);
		wmlp.height = MainActivity.screenHeight - wmlp.y;
		usageSelectionDialog.getWindow().setAttributes(wmlp);
	}

	/**
	 * Clears all four buttons and then checks the ones for the stored usage. Any notification
	 * usage also checks the general notification button and gives the missed-call and SMS labels
	 * the enabled color; always on screen gives them the disabled color.
	 */
	private void updateUsageSelectionDialog() {
		// reset all
		usageAlwaysOnScreen_selectionRb.setChecked(false);
		usageAsANotification_selectionRb.setChecked(false);
		usageForMissedCall_selectionRb.setChecked(false);
		usageForSMS_selectionRb.setChecked(false);

		// check the selected others
		switch (prefs.getInt(animationUsageKey, 0)) 
		{
			case ANIMATION_USAGE_ALWAYS_ON_SCREEN:
				usageAlwaysOnScreen_selectionRb.setChecked(true);
				usageForMissedCall_selectionText.setTextColor(menuSubitemDisabledColor);
				usageForSMS_selectionText.setTextColor(menuSubitemDisabledColor);
				break;
			case ANIMATION_USAGE_MISSED_CALL:
				usageAsANotification_selectionRb.setChecked(true);
				usageForMissedCall_selectionRb.setChecked(true);
				usageForMissedCall_selectionText.setTextColor(menuSubitemEnabledColor);
				usageForSMS_selectionText.setTextColor(menuSubitemEnabledColor);
				break;
			case ANIMATION_USAGE_SMS:
				usageAsANotification_selectionRb.setChecked(true);
				usageForSMS_selectionRb.setChecked(true);
				usageForMissedCall_selectionText.setTextColor(menuSubitemEnabledColor);
				usageForSMS_selectionText.setTextColor(menuSubitemEnabledColor);
				break;
			case ANIMATION_USAGE_ALARM:
				usageAsANotification_selectionRb.setChecked(true);
				usageForMissedCall_selectionText.setTextColor(menuSubitemEnabledColor);
				usageForSMS_selectionText.setTextColor(menuSubitemEnabledColor);
				break;
		}


	}
	/**
	 * Parses the clicked row's tag into a usage code, with 0 when parsing fails. Saving,
	 * repainting the dialog and preview, and restarting the animations happen only when the checks
	 * below let the change through.
	 */
	private void commitUsageChange(View view) {
		int newUsage = 0;
		try {
			newUsage = Integer.parseInt((String) view.getTag());
		} catch (Exception e) {}
		
		int previousAnimationUsage = prefs.getInt(animationUsageKey, 0); 
		
		// Returns on a repeat click, and whenever the stored usage is always on screen (0) and the
		// new code is above 0: stored 0 with new 2 returns early, while stored 2 with new 0 is
		// saved.
		if (previousAnimationUsage == newUsage || (previousAnimationUsage == ANIMATION_USAGE_ALWAYS_ON_SCREEN && newUsage > 0))
			return;

		// A tag of -1 is stored as the missed-call code.
		if(newUsage == -1)newUsage = ANIMATION_USAGE_MISSED_CALL;
		
		editor = prefs.edit();
		editor.putInt(animationUsageKey, newUsage);
		editor.commit();
		updateUsageSelectionDialog();

		updateSelectedUsagePreview();
		MainActivity.instance.restartAnimations();

	}
	
	/**
	 * Sets the usage text from the stored code; a code that matches no case leaves the text
	 * unchanged.
	 */
	public void updateSelectedUsagePreview() {
		TextView selectedActionForAnimation = (TextView) rootView.findViewById(R.id.selectAnimationUsageAnimation1Preview);
		switch (prefs.getInt(animationUsageKey, 0)) {
		case ANIMATION_USAGE_ALWAYS_ON_SCREEN:
			selectedActionForAnimation.setText(getActivity().getResources().getString(R.string.animation_usage_name_always_on_screen));
			break;
		case ANIMATION_USAGE_MISSED_CALL:
			selectedActionForAnimation.setText(getActivity().getResources().getString(R.string.animation_usage_name_notification_for_missed_calls));
			break;
		case ANIMATION_USAGE_SMS:
			selectedActionForAnimation.setText(getActivity().getResources().getString(R.string.animation_usage_name_notification_for_sms));
			break;
		case ANIMATION_USAGE_ALARM:
			selectedActionForAnimation.setText(getActivity().getResources().getString(R.string.animation_usage_name_notification_for_alarm));
			break;
		}
	}

	/**
	 * Shared by all four dialogs; only the usage dialog's OK sets the flag, which is cleared
	 * before the notice opens so it shows once.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (showInvisibilityAlert) {
			showInvisibilityAlert = false;
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.alert_title_notice))
					.setMessage(getString(R.string.alert_message_invisible_widget))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setBackground(View tv, Drawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			tv.setBackgroundDrawable(drawable);
		else
			tv.setBackground(drawable);
	}

	/**
	 * Shows the invisible-widget notice with a single button whose handler does nothing, so the
	 * dialog just closes when it is pressed.
	 */
	private void showInvisibleWidgetAlert() {
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_title_notice))
		.setMessage(getString(R.string.alert_message_invisible_widget))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}})
		.show();
	}
}
