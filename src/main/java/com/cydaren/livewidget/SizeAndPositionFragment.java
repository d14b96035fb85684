package com.cydaren.livewidget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Places a widget's enabled animations on its grid of 5 x 4 fields so that none overlaps another
 * or leaves the grid. Position is the top-left field, row by row; Size s covers (s+1) x (s+1)
 * fields, as LiveWidgetEngine draws them.
 */
public class SizeAndPositionFragment extends Fragment {

	public static final String WIDGET_ID_KEY = "WidgetIdKey";
	static final int COLUMNS = LiveWidgetEngine.COLUMNS, ROWS = LiveWidgetEngine.ROWS;

	/**
	 * The slot number (1 to 4) covering each field, 0 where the field is free.
	 */
	int[] fieldsOccupation;
	SharedPreferences prefs;

	public static SizeAndPositionFragment newInstance(int widgetId) {
		SizeAndPositionFragment fragment = new SizeAndPositionFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(WIDGET_ID_KEY, widgetId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Keeps each enabled slot where it fits among the slots before it, and moves any other to the
	 * first free position where it fits.
	 */
	public void setNewPositionsForNewEnabledAnimations(String widgetIdSuffix) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int n = 1; n <= 4; n++) {
			if (!prefs.getBoolean("Animation_" + n + "_Enabled" + widgetIdSuffix, true)) continue;
			String positionKey = "Animation_" + n + "_Position" + widgetIdSuffix;
			int position = prefs.getInt(positionKey, 0);
			int fields = prefs.getInt("Animation_" + n + "_Size" + widgetIdSuffix, 0) + 1;
			if (!fits(position, fields)) {
				for (int p = 0; p < fieldsOccupation.length; p++) {
					if (fits(p, fields)) {
						position = p;
						editor.putInt(positionKey, position);
						break;
					}
				}
			}
			if (fits(position, fields)) occupy(position, fields, n);
		}
		editor.commit();
	}

	private boolean fits(int position, int fields) {
		int column = position % COLUMNS, row = position / COLUMNS;
		if (position < 0 || column + fields > COLUMNS || row + fields > ROWS) return false;
		for (int r = row; r < row + fields; r++)
			for (int c = column; c < column + fields; c++)
				if (fieldsOccupation[r * COLUMNS + c] != 0) return false;
		return true;
	}

	private void occupy(int position, int fields, int slot) {
		int column = position % COLUMNS, row = position / COLUMNS;
		for (int r = row; r < row + fields; r++)
			for (int c = column; c < column + fields; c++)
				fieldsOccupation[r * COLUMNS + c] = slot;
	}
}
