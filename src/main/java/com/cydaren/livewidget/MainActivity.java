/*
 * Runs the configuration screen for the live home-screen widget, one widget instance at a time.
 * onCreate loads the "app_prefs" preferences, reads the variant string, measures the screen, adds
 * the ad banner and calls initWorks. initWorks works out which widget id to edit, from the launch
 * intent, a stored choice, the single stored id, a selection dialog or an explanation screen, and
 * then finishLoading builds the tabs and the preview engine. Per-widget settings are preference
 * keys ending in currWidgetIdSuffix, and static fields such as scale, instance and the clip arrays
 * are shared with other classes. Changes reach the widget through UPDATE broadcasts sent on
 * restartAnimations and onPause.
 */
package com.cydaren.livewidget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

//______________________________________________________________________________________________________________
public class MainActivity extends FragmentActivity {
	//______________________________________________________________________________________________________________

	public static float scale;
	/**
	 * Pixel size of the display, set in onCreate from the display metrics.
	 */
	public static int screenWidth,screenHeight;
	public static MainActivity instance;
	FragmentPagerAdapter sectionsPagerAdapter;
	ViewPager mViewPager;
	ViewGroup preview;
	/**
	 * -1 means no widget instance has been resolved yet; initWorks replaces it when it can.
	 */
	public int currWidgetId = -1;
	/**
	 * Appended to widget-specific preference keys, e.g. widget 42 gives "_42"; if no id is found
	 * it becomes "_-1".
	 */
	public String currWidgetIdSuffix = "";
	static final boolean printLog = false;
	
	
	final static String testDeviceID = "FEA3FDAABFB87801BA485C5D348288AD";
	final static String testDeviceID_Re = "6FAE83011594A5B1F6D1CB75C9F24E6D";
	
	
	static int[] animation_ClipsResIds;
	static String[] sound_ClipsFileNames;
	static int[] sound_ClipsResIds;
	static int clickedAnimationIndex = -1;
	/**
	 * Request codes that onActivityResult uses to tell the explanation screen's results apart.
	 */
	static int noWidgetsExpReqCode = 231, expReqCode=233;
	public static ArrayList<String> testDevices = new ArrayList<String>();
	
	static {
		testDevices.add(testDeviceID);
		testDevices.add(testDeviceID_Re);
	}
	
	
	/**
	 * Counts raw resources named sound_1, sound_2, … up to the first missing one, returns their
	 * ids in order and fills sound_ClipsFileNames at the same indexes. For example, with sound_1
	 * to sound_3 present, the probe for sound_4 returns 0 and numberOfSounds is 3.
	 */
	private int[] getAnimationSoundClipsResIds(){
		int i=0;
		
		while( getResources().getIdentifier( "sound_" + (++i), "raw", getPackageName()) > 0 );
		// The loop stops one past the last existing sound, so i is stepped back.
		int numberOfSounds = --i;
		
		int[] animationSoundClipsResIds = new int[numberOfSounds];
		sound_ClipsFileNames = new String[numberOfSounds];
				for(int j =0; j < numberOfSounds ; j++){
						animationSoundClipsResIds[j] = getResources().getIdentifier( "sound_" + (j+1), "raw", getPackageName() );
						TypedValue value = new TypedValue();
						// Resolving a raw resource gives its file path as the string; only the
						// part after the last separator is kept, e.g. "res/raw/sound_1.mp3"
						// becomes "sound_1.mp3".
						getResources().getValue(animationSoundClipsResIds[j], value, true);
			             
			            String str = value.string.toString();  
						sound_ClipsFileNames[j] = str.substring(str.lastIndexOf(File.separator) + 1);
					
		}
		
		return animationSoundClipsResIds;
	}
	
	public void printPrefs()
	{
	}

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	LiveWidgetEngine engine;
	static RingtoneSettings ringtoneSettings;
	@Override
	protected void onResume() {
		
		super.onResume();
		// The flag is removed before restarting, so the restarted activity does not restart again.
		if(prefs.contains("restart_main_activity")){
		    editor = prefs.edit();
		    editor.remove("restart_main_activity");
		    editor.commit();
		    
		    // recreate() exists only from API 11; older versions finish and relaunch with the same
		    // intent.
		    if (Build.VERSION.SDK_INT >= 11) {
		        recreate();
		    } else {
		        Intent intent = getIntent();
		        finish();
		        startActivity(intent);
		    }
		}else{
			
			// Reloads both clip lists on every resume. ringtoneSettings is created at the end of
			// onCreate, so this depends on onCreate running before onResume.
			printPrefs();
			animation_ClipsResIds = getAnimationClipsResIds();
			sound_ClipsResIds = getAnimationSoundClipsResIds();
			ringtoneSettings.initMelodies(sound_ClipsFileNames);
		
		}
		AdHelper.getInstance(this).onResume();
	}
	boolean isVersion_ONLY_ONE = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);	

		// A leftover restart flag is cleared here so the first onResume does not restart the new
		// activity.
		if(prefs.contains("restart_main_activity")){
		    editor = prefs.edit();
		    editor.remove("restart_main_activity");
		    editor.commit();
		}

		
		
		setContentView(R.layout.activity_main);
		
		
		// The version string resource picks the variant; the comparison ignores case.
		if("ONLY_ONE".equalsIgnoreCase(getResources().getString(R.string.version))){
			isVersion_ONLY_ONE = true;
		}else{
			isVersion_ONLY_ONE = false;
		}
		
		
		
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		scale = findScale(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		instance = this;
		
		RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.bannerR);
		AdHelper.getInstance(this)
		.addBanner(bannerR);
				
		AdHelper.getInstance(this).showAppStartInterstitial();
		
		
		
		// Runs before ringtoneSettings is created, so nothing that initWorks reaches may use
		// ringtoneSettings.
		initWorks();
	
		ringtoneSettings = new RingtoneSettings();
		
}	
	
	
	private void initWorks(){
		//exiting dialog cases
		if(chosenToExitWidgetSelectionDialog){
			doThingsAndExit();
		}
				
		clickedAnimationIndex = getIntent().getIntExtra("clicked_animation_index", -1);
		currWidgetId = getIntent().getIntExtra("clicked_animation_widget_id", -1);
		if(currWidgetId < 0){
			// The selection dialog stores this id. Removing it after reading means one stored
			// choice serves only one load.
			currWidgetId = prefs.getInt("clicked_animation_widget_id", -1);
			editor = prefs.edit();
			editor.remove("clicked_animation_widget_id");
			editor.commit();
		}			
		
		currWidgetIdSuffix = "_" + String.valueOf(currWidgetId);
	
			// A comma-separated list, e.g. "5,9" gives [5, 9]. An empty string splits into one
			// empty element, which counts as zero widgets.
			String used_widget_ids = prefs.getString("used_widget_ids", "");
			String[] ids = used_widget_ids.split(",");
			int widgetDetected = ids.length;
			if(ids.length == 1 && ids[0].equalsIgnoreCase("")) widgetDetected = 0;
			int[] widgetIds = new int[widgetDetected];
			for(int i = 0; i< widgetIds.length; i++)
			{
					
				// Integer.parseInt throws NumberFormatException if an entry is not a number.
				widgetIds[i] = Integer.parseInt(ids[i]);
			}
			
			// With exactly one known widget, it is chosen without asking.
			if(currWidgetId < 0 && widgetIds.length == 1){
				currWidgetId = widgetIds[0];
				currWidgetIdSuffix = "_" + String.valueOf(currWidgetId);
			}
			
		
			if(currWidgetId < 0){
				if(widgetIds.length > 1){
					
					
					//loaded here because for more than one widget dialogue needs to show certain animations
					animation_ClipsResIds = getAnimationClipsResIds();
					activateWidgetInstanceSelectionDialog(widgetIds);
				}
				else{
					Intent explanation = new Intent(this, ExplanationActivity.class);
					// The result comes back with noWidgetsExpReqCode, and onActivityResult then
					// calls finishLoading with currWidgetId still -1.
					this.startActivityForResult(explanation, noWidgetsExpReqCode);
				}
			}
			else{
				finishLoading();
			}
				
	
	}
	
	
	/**
	 * Needs currWidgetIdSuffix set by initWorks. In the ONLY_ONE variant it first forces this
	 * widget to animation 1 only, with size 0 and position 0, before the tabs read the settings.
	 */
	private void finishLoading(){
		//setting up the defaults for the single-animation version, once initWorks has set currWidgetIdSuffix
		if(isVersion_ONLY_ONE){
			editor = prefs.edit();
			
			editor.putBoolean("Animation_1_Enabled"+currWidgetIdSuffix,true);
			editor.putBoolean("Animation_2_Enabled"+currWidgetIdSuffix,false);
			editor.putBoolean("Animation_3_Enabled"+currWidgetIdSuffix,false);
			editor.putBoolean("Animation_4_Enabled"+currWidgetIdSuffix,false);
			editor.putInt("Animation_1_Size"+currWidgetIdSuffix,0);
			editor.putInt("Animation_1_Position"+currWidgetIdSuffix,0);
			editor.commit();
		}
		updateTabs();
		// The preview container must be found before restartAnimations passes it to the engine.
		preview = (ViewGroup) findViewById(R.id.widget_preview_core);
		engine = new LiveWidgetEngine();
		engine.init(this);
		restartAnimations();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		if(mViewPager != null){
		// Saves the visible tab so updateTabs can reopen it after a reload.
		int currTab = mViewPager.getCurrentItem();//this is the one used to store the tabs
		
		editor = prefs.edit();
		editor.putInt("current_tab_", currTab);
		editor.commit();
		}
		
		// Tells the widget provider to refresh with any settings changed here.
		this.sendBroadcast(new Intent(LiveWidgetProvider.UpdateService.UPDATE));
	}	

	
	@Override
	protected void onStop() {
		AdHelper.getInstance(this).onStop();
		
		super.onStop();
		System.gc();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * finish() closes the screen and System.exit(0) then ends the whole process.
	 */
	private void doThingsAndExit(){
		System.gc();
		finish();
		System.exit(0);
	}
	
	@Override
	public void onBackPressed() {
		// The exit interstitial is shown only when the showAppExit resource says "YES", in any
		// case.
		if(getResources().getString(R.string.showAppExit).equalsIgnoreCase("YES")){
			AdHelper.getInstance(this).showAppExitInterstitial();
		}
		
		doThingsAndExit();
	}
	
	
	/**
	 * Resets engine defaults for the current widget, clears the preview, rebuilds its animations,
	 * then stores "widget_id_for_update" before the UPDATE broadcast.
	 */
	public void restartAnimations(){
						engine.initDefaults(currWidgetId);
						engine.cleanAnimations(preview);
						engine.setAnimations(preview, currWidgetId);
						
		this.editor = prefs.edit();
		
		editor.putInt("widget_id_for_update", currWidgetId);
		editor.commit();
		
		this.sendBroadcast(new Intent(LiveWidgetProvider.UpdateService.UPDATE));
	}
	
	/**
	 * The adapter class depends on the variant; both get the current widget id.
	 */
	private void updateTabs(){
		if(isVersion_ONLY_ONE){
			sectionsPagerAdapter = new SectionsPagerAdapterFor_ONLY_ONE(
					getSupportFragmentManager(), this, currWidgetId);	
		}else{
			sectionsPagerAdapter = new SectionsPagerAdapter(
					getSupportFragmentManager(), this, currWidgetId);
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(sectionsPagerAdapter);
		
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
		pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
		pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);//this sets the size of the text displayed on the tabs
		pagerTabStrip.setNonPrimaryAlpha(0.5f);
		
		// The saved tab is used unless the intent names a clicked animation index, e.g. saved 2
		// and extra 0 opens tab 0.
		int currTab = prefs.getInt("current_tab_", 0);
		int clicked_animation_index = getIntent().getIntExtra("clicked_animation_index", -1);
		if(clicked_animation_index >= 0) currTab = clicked_animation_index;
		
		mViewPager.setCurrentItem(currTab);
		editor = prefs.edit();
		// Resets the saved tab to 0, so a saved position is restored only once.
		editor.putInt("current_tab_", 0);//this stores the which position (index) of the tabs not the animation index that was clicked
		editor.commit();
		
		View setAllButton = findViewById(R.id.setAllBtn);
		
		// The set-all button either warns that no widget exists or exits; see
		// showNoWidgetExtendedAlert.
		setAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showNoWidgetExtendedAlert();
			}
		});
		
	}
	
	
	
	
	/**
	 * Requests the "TakeMeThere" interstitial, then finishes the activity only when exit is true.
	 */
	public void displayInterstitial(boolean exit){
		
		AdHelper.getInstance(this).showInterstitalForActionName("TakeMeThere");
		if(exit)
			finish();
		
	}
	
	
	
	/**
	 * Scales the display density by screen size: diagonal inches = sqrt(w² + h²) / dpi. For
	 * 1080x1920 at 480 dpi that is about 4.6, so density 3.0 stays. For 1600x2560 at 320 dpi it is
	 * about 9.4, so density 2.0 doubles to 4.0. Between 6 and 9 inches the density is multiplied
	 * by 1.5.
	 */
	public static float findScale(DisplayMetrics dm){
		double diagonalInches = Math.sqrt(
		    dm.widthPixels * dm.widthPixels +
		    dm.heightPixels * dm.heightPixels) / dm.densityDpi;
		float mscale = dm.density;
		if(diagonalInches >9) mscale *= 2;
		else if(diagonalInches >6) mscale = (float) (mscale *1.5 );
		
		return mscale;
	}
	
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Other request codes are ignored.
	  if (requestCode == expReqCode) {

		  displayInterstitial(false);
	  }else if(requestCode == noWidgetsExpReqCode){

		  finishLoading();
	  }
	}

	

	int numOfWidgets;
	AlertDialog widgetInstanceSelectionDialog ;
	FrameLayout[] widgetSelectionRows;
	/**
	 * Builds a scrollable list with one row per widget id; each row's tag holds its id as text.
	 * The first row is preselected and its id stored, so OK without a tap chooses it.
	 * animation_ClipsResIds must already be loaded.
	 */
	public void activateWidgetInstanceSelectionDialog(int[] widgetIds){
		// Set before anything else, so only the OK button can clear it.
		chosenToExitWidgetSelectionDialog = true;
		this.numOfWidgets = widgetIds.length;//contains widgetIds
		
		ScrollView sv = new ScrollView(this);
		ViewGroup.LayoutParams svParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		sv.setLayoutParams(svParams);
		
				
		LinearLayout widgetSelection= new LinearLayout(this);
		
		widgetSelection.setOrientation(LinearLayout.VERTICAL);
		// The weight sum equals the row count.
		widgetSelection.setWeightSum(numOfWidgets);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT, // width
		        LinearLayout.LayoutParams.WRAP_CONTENT
		        );
		widgetSelection.setLayoutParams(params);
		LayoutInflater inflater = getLayoutInflater();
		
		widgetSelectionRows = new FrameLayout[this.numOfWidgets];
		View.OnClickListener clickListener = new View.OnClickListener() {

			public void onClick(View v) {
				updateWidgetSelection(v);
			}
		};
		for(int i=0; i < this.numOfWidgets ; i++){
			
			
			widgetSelectionRows[i] = (FrameLayout) inflater.inflate( R.layout.layout_widget_selection_dialog_row, null);
			widgetSelectionRows[i].findViewById(R.id.widget_selection_container).setOnClickListener(clickListener);
			widgetSelectionRows[i].findViewById(R.id.widget_selection_container).setTag(""+widgetIds[i]);
			if(i == 0){
				
				editor = prefs.edit();
				editor.putInt("clicked_animation_widget_id", widgetIds[i]);
				editor.commit();
				
				
				((ImageView)widgetSelectionRows[i].findViewById(R.id.widget_selection_image_outline)).setImageResource(R.drawable.select_widget_instance);
			}else{
				((ImageView)widgetSelectionRows[i].findViewById(R.id.widget_selection_image_outline)).setImageResource(R.drawable.unselect_widget_instance);
				
			}
			
			ImageView iv = ((ImageView)widgetSelectionRows[i].findViewById(R.id.widget_selection_image));
			// The thumbnail is the widget's stored Animation_1 clip index, default 0, looked up in
			// the loaded clip ids.
			iv.setImageResource(animation_ClipsResIds[prefs.getInt("Animation_1_SelectedClip_"+widgetIds[i], 0)]);
			TextView tv = ((TextView)widgetSelectionRows[i].findViewById(R.id.widget_selection_text));
				int animation_usage = prefs.getInt("Animation_1_SelectedUsage_" + widgetIds[i], 0);
				// Usage values other than the three handled cases leave the row's text unchanged.
				switch (animation_usage) {
				case AnimationOneFragment.ANIMATION_USAGE_ALWAYS_ON_SCREEN:
					tv.setText(getResources().getString(R.string.animation_usage_name_always_on_screen));
					break;

				case AnimationOneFragment.ANIMATION_USAGE_MISSED_CALL:
					tv.setText(getResources().getString(R.string.animation_usage_name_notification_for_missed_calls));
					break;
				case AnimationOneFragment.ANIMATION_USAGE_SMS:
					tv.setText(getResources().getString(R.string.animation_usage_name_notification_for_sms));
					break;
				}
			widgetSelection.addView(widgetSelectionRows[i]);
		}
		sv.addView(widgetSelection);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setView(sv);
		
		widgetInstanceSelectionDialog = alert.create();
		// Every dismissal runs initWorks again, which picks up the id stored by the last row
		// choice.
		widgetInstanceSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			

			@Override
			public void onDismiss(DialogInterface dialog) {
					initWorks();
				
			}
		});
		widgetInstanceSelectionDialog.setTitle(R.string.widget_selection);
		widgetInstanceSelectionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				chosenToExitWidgetSelectionDialog = false;
				widgetInstanceSelectionDialog.dismiss();
			}
		});
		// The screen behind the dialog is not dimmed.
		widgetInstanceSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		widgetInstanceSelectionDialog.show();
		
		// Window attributes are changed after show(). y is the tab strip's screen top plus half
		// its height divided by scale, e.g. top 200, height 96 and scale 3 give 200 + 16 = 216.
		// The height is three quarters of the screen.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(widgetInstanceSelectionDialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.CENTER;
		int location[] = new int[2];
		PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
		int tabStripHeight = tabStrip.getHeight();
		tabStrip.getLocationOnScreen(location);
		wmlp.y = location[1] + (int)(tabStripHeight /2 / scale);
		wmlp.height = screenHeight * 3 / 4;
		
		widgetInstanceSelectionDialog.getWindow().setAttributes(wmlp);
		
	}

	
	boolean chosenToExitWidgetSelectionDialog = false;
	/**
	 * Clears every outline, reads the widget id from the tapped view's tag, stores it for
	 * initWorks, then highlights the outline inside the tapped view.
	 */
	private void updateWidgetSelection(View v) {
		for(int i=0; i < this.numOfWidgets ; i++){
			((ImageView)widgetSelectionRows[i].findViewById(R.id.widget_selection_image_outline)).setImageResource(R.drawable.unselect_widget_instance);
		}
		String selectedWidgetIdStr = (String) v.getTag();
		int selectedWidgetId = Integer.parseInt(selectedWidgetIdStr) ;
		
		
		editor = prefs.edit();
		editor.putInt("clicked_animation_widget_id", selectedWidgetId);
		editor.commit();
		
		
		((ImageView)v.findViewById(R.id.widget_selection_image_outline)).setImageResource(R.drawable.select_widget_instance);
	}

	
	 /**
	  * Counts drawables a_1, b_1, c_1, … (97 is 'a') up to the first missing one, then returns the
	  * ids of the matching "_0" drawables. For example, with a_1 and b_1 present and c_1 missing,
	  * it returns the ids of a_0 and b_0.
	  */
	 private int[] getAnimationClipsResIds(){
			
			int i=0;
			while( getResources().getIdentifier(  String.valueOf( Character.toChars(97+i)) + "_1" , "drawable", getPackageName()) > 0 ) ++i;
			
			int numberOfClips = i;
			
			int[] animationClipsResIds = new int[numberOfClips];
			
			for(int j = 0; j < animationClipsResIds.length ; j++){
						animationClipsResIds[j] = getResources().getIdentifier( String.valueOf( Character.toChars(97+j))+"_0" , "drawable", getPackageName() );
			}
				return animationClipsResIds;
			}
		
	 
	 
	 /**
	  * Asks the widget manager for placed instances of LiveWidgetProvider. If there are none, a
	  * notice is shown and the screen stays open; otherwise the app exits, with the optional exit
	  * interstitial first.
	  */
	 private void showNoWidgetExtendedAlert(){
			ComponentName comp = new ComponentName(this, LiveWidgetProvider.class);
			   int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(comp);
			   
			   //if no widgets created
			   if(appWidgetIds.length < 1){
			   
				   new AlertDialog.Builder(this)
				    .setTitle(getString(R.string.alert_title_notice ))
				    .setMessage( getString(R.string.alert_extended_message_add_widget) )
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        }
				     })
				   
				    .setIcon(R.drawable.ic_launcher)
				     .show();
			   }else{ //if atleast one widgets exists just exit
					if(getResources().getString(R.string.showAppExit).equalsIgnoreCase("YES")){
						AdHelper.getInstance(this).showAppExitInterstitial();
					}
					
					doThingsAndExit();
			   }
		}
}
