package com.cydaren.livewidget;

import android.content.Context;
import android.support.v4.app.FragmentManager;

/**
 * The single-animation version's tabs: only the first slot.
 */
public class SectionsPagerAdapterFor_ONLY_ONE extends SectionsPagerAdapter {

	public SectionsPagerAdapterFor_ONLY_ONE(FragmentManager fm, Context context, int widgetId) {
		super(fm, context, widgetId);
	}

	@Override
	public int getCount() {
		return 1;
	}
}
