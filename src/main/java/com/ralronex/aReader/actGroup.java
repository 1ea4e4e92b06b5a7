/*
 * Builds the tabbed main screen. onCreate loads the tabgroup layout, takes its TabHost, adds five
 * tabs in turn and then selects the first. Each tab shows an icon and a label and hosts the
 * activity its intent starts. setIndicator does the per-tab work and reads mTabHost, so mTabHost
 * must be set before the first call.
 */
package com.ralronex.aReader;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralronex.R;

/**
 * The main screen both start screens open: one tab for each section of the start screen's menu.
 */
public class actGroup extends TabActivity {
	TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabgroup);
		mTabHost = getTabHost();
		// The order of these calls sets the tab indexes: TypeList, added first, is tab 0, the tab
		// that setCurrentTab(0) opens.
		setIndicator(R.drawable.menu_news_0, R.string.typelist, new Intent(this, TypeList.class), "news");
		setIndicator(R.drawable.menu_ugc_0, R.string.happening, new Intent(this, UGCActivity.class), "ugc");
		setIndicator(R.drawable.menu_discovery_0, R.string.discovery, new Intent(this, actDiscovery.class), "discovery");
		setIndicator(R.drawable.menu_app_0, R.string.app_union, new Intent(this, actAppUnion.class), "app");
		setIndicator(R.drawable.tab_ic_settings, R.string.settings, new Intent(this, SettingsActivity.class), "settings");
		mTabHost.setCurrentTab(0);
	}

	/** 设置tab选项卡 **/
	private TabHost.TabSpec setIndicator(int icon, int title, Intent content, String tag) {
		View tabView = LayoutInflater.from(this).inflate(R.layout.tab_style, null);
		((ImageView) tabView.findViewById(R.id.ugc_tab_image)).setImageResource(icon);
		((TextView) tabView.findViewById(R.id.ugc_tab_text)).setText(title);
		// The tag names the tab within the host, so each call passes a different one.
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabView).setContent(content);
		mTabHost.addTab(tabSpec);
		return tabSpec;
	}
}
