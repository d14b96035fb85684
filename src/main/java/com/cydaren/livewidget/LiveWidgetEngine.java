package com.cydaren.livewidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * Draws a widget's four animation slots into its RemoteViews, or into the settings screen's
 * preview. The widget is a grid of 5 x 4 fields; a slot's Position is the index of its top-left
 * field, row by row, and its Size s covers (s+1) x (s+1) fields.
 */
public class LiveWidgetEngine {

	public static boolean showNotificationMissedCall = false;
	public static boolean showNotificationSMS = false;
	public static boolean showNotificationAlarm = false;

	/**
	 * The ids of the views drawn last: the corner view, and per slot the view showing its
	 * animation, 0 where the slot drew nothing.
	 */
	public static int corner_viewId = R.id.corner;
	public static int animation1_viewId, animation2_viewId, animation3_viewId, animation4_viewId;
	public static int animation1_usage, animation2_usage, animation3_usage, animation4_usage;

	static final int COLUMNS = 5, ROWS = 4, FIELD_SIZE_DP = 60;
	static final int[] SLOT_IDS = {R.id.slot_1, R.id.slot_2, R.id.slot_3, R.id.slot_4};
	static final int[] ANIMATION_IDS = {R.id.animation_1, R.id.animation_2, R.id.animation_3, R.id.animation_4};
	// Slot N's usage, allowed clips, position and size when nothing is stored: four 2 x 2 squares.
	static final int[] DEFAULT_USAGES = {AnimationOneFragment.ANIMATION_USAGE_ALWAYS_ON_SCREEN,
			AnimationOneFragment.ANIMATION_USAGE_SMS, AnimationOneFragment.ANIMATION_USAGE_MISSED_CALL,
			AnimationOneFragment.ANIMATION_USAGE_ALARM};
	static final int[] ALLOWED_CLIPS = {R.string.animationClipsMain, R.string.animationClipsSMS,
			R.string.animationClipsMissedCalls, R.string.animationClipsAlarm};
	static final int[] DEFAULT_POSITIONS = {0, 2, 10, 12};
	static final int DEFAULT_SIZE = 1;

	Context context;
	SharedPreferences prefs;
	int[][] clipFrames;
	int fieldSize;

	public void init(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		fieldSize = (int) (FIELD_SIZE_DP * context.getResources().getDisplayMetrics().density);

		// Clips are the letters a, b, c, ... whose "_1" frame exists, as MainActivity counts them.
		ArrayList<int[]> clips = new ArrayList<int[]>();
		for (char letter = 'a'; frameId(letter, 1) > 0; letter++) {
			int frames = 0;
			while (frameId(letter, frames) > 0) frames++;
			int[] ids = new int[frames];
			for (int i = 0; i < frames; i++) ids[i] = frameId(letter, i);
			clips.add(ids);
		}
		clipFrames = clips.toArray(new int[clips.size()][]);
	}

	private int frameId(char letter, int frame) {
		return context.getResources().getIdentifier(letter + "_" + frame, "drawable", context.getPackageName());
	}

	public void initDefaults(int widgetId) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int n = 1; n <= 4; n++) {
			String prefix = "Animation_" + n + "_";
			String suffix = "_" + widgetId;
			if (!prefs.contains(prefix + "Enabled" + suffix)) editor.putBoolean(prefix + "Enabled" + suffix, true);
			if (!prefs.contains(prefix + "Animated" + suffix)) editor.putBoolean(prefix + "Animated" + suffix, true);
			if (!prefs.contains(prefix + "SelectedUsage" + suffix)) editor.putInt(prefix + "SelectedUsage" + suffix, DEFAULT_USAGES[n - 1]);
			if (!prefs.contains(prefix + "SelectedClip" + suffix)) {
				// The first letter of the slot's allowed list, 'a' being clip 0.
				int firstClip = context.getResources().getString(ALLOWED_CLIPS[n - 1]).charAt(0) - 'a';
				editor.putInt(prefix + "SelectedClip" + suffix, firstClip);
			}
			if (!prefs.contains(prefix + "Position" + suffix)) editor.putInt(prefix + "Position" + suffix, DEFAULT_POSITIONS[n - 1]);
			if (!prefs.contains(prefix + "Size" + suffix)) editor.putInt(prefix + "Size" + suffix, DEFAULT_SIZE);
		}
		editor.commit();
	}

	public void setAnimations(RemoteViews views, int widgetId) {
		int[] viewIds = new int[4];
		int[] usages = new int[4];
		for (int n = 1; n <= 4; n++) {
			String prefix = "Animation_" + n + "_";
			String suffix = "_" + widgetId;
			int usage = prefs.getInt(prefix + "SelectedUsage" + suffix, DEFAULT_USAGES[n - 1]);
			usages[n - 1] = usage;
			boolean shown = prefs.getBoolean(prefix + "Enabled" + suffix, true)
					&& (usage == AnimationOneFragment.ANIMATION_USAGE_ALWAYS_ON_SCREEN
					|| (usage == AnimationOneFragment.ANIMATION_USAGE_MISSED_CALL && showNotificationMissedCall)
					|| (usage == AnimationOneFragment.ANIMATION_USAGE_SMS && showNotificationSMS)
					|| (usage == AnimationOneFragment.ANIMATION_USAGE_ALARM && showNotificationAlarm));
			if (!shown) continue;

			int position = prefs.getInt(prefix + "Position" + suffix, DEFAULT_POSITIONS[n - 1]);
			int fields = prefs.getInt(prefix + "Size" + suffix, DEFAULT_SIZE) + 1;
			int column = position % COLUMNS, row = position / COLUMNS;
			views.setViewPadding(SLOT_IDS[n - 1], column * fieldSize, row * fieldSize,
					(COLUMNS - column - fields) * fieldSize, (ROWS - row - fields) * fieldSize);

			// A live animation flips through all of the clip's frames; a still one shows the first.
			int[] frames = clipFrames[prefs.getInt(prefix + "SelectedClip" + suffix, 0)];
			int frameCount = prefs.getBoolean(prefix + "Animated" + suffix, true) ? frames.length : 1;
			for (int i = 0; i < frameCount; i++) {
				RemoteViews frame = new RemoteViews(context.getPackageName(), R.layout.layout_widget_frame);
				frame.setImageViewResource(R.id.frame_image, frames[i]);
				views.addView(ANIMATION_IDS[n - 1], frame);
			}
			views.setViewVisibility(SLOT_IDS[n - 1], View.VISIBLE);
			viewIds[n - 1] = ANIMATION_IDS[n - 1];
		}
		animation1_viewId = viewIds[0];
		animation2_viewId = viewIds[1];
		animation3_viewId = viewIds[2];
		animation4_viewId = viewIds[3];
		animation1_usage = usages[0];
		animation2_usage = usages[1];
		animation3_usage = usages[2];
		animation4_usage = usages[3];
	}

	public void cleanAnimations(RemoteViews views) {
		for (int n = 0; n < 4; n++) {
			views.removeAllViews(ANIMATION_IDS[n]);
			views.setViewVisibility(SLOT_IDS[n], View.GONE);
		}
		animation1_viewId = animation2_viewId = animation3_viewId = animation4_viewId = 0;
	}

	/**
	 * The preview shows the same drawing as the widget: its RemoteViews applied into the
	 * container.
	 */
	public void setAnimations(ViewGroup preview, int widgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
		setAnimations(views, widgetId);
		preview.addView(views.apply(context, preview));
	}

	public void cleanAnimations(ViewGroup preview) {
		preview.removeAllViews();
		animation1_viewId = animation2_viewId = animation3_viewId = animation4_viewId = 0;
	}
}
