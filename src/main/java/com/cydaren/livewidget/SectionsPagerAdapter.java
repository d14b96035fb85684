/*
 * Feeds the settings pager one AnimationOneFragment per tab, built from the tab position and the
 * widget id fixed at construction. Tab titles come from TAB_TITLES.
 */
package com.cydaren.livewidget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One settings tab per animation slot of the widget: tab i shows slot i+1.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

	static final int[] TAB_TITLES = {R.string.tab_main, R.string.tab_sms, R.string.tab_missed_calls, R.string.tab_alarm};

	Context context;
	int widgetId;

	public SectionsPagerAdapter(FragmentManager fm, Context context, int widgetId) {
		super(fm);
		this.context = context;
		this.widgetId = widgetId;
	}

	@Override
	public Fragment getItem(int position) {
		return AnimationOneFragment.newInstance(position, widgetId);
	}

	@Override
	public int getCount() {
		// Four tabs. A subclass that lowers this count also limits which positions the pager
		// passes to getItem.
		return TAB_TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(TAB_TITLES[position]);
	}
}
