/*
 * Base fragment that builds a vertical root layout, topped by a placeholder as tall as the
 * activity's tool bar, and optionally inflates an options menu from menu_id. Titles are stored at
 * any time but pushed to the activity only between onStart and onStop. Start, stop and
 * connectivity events are forwarded up the parent chain. One view at a time is kept registered for
 * a context menu. Helpers set the text, typeface, listener and colour of a menu item's action
 * view; onStart needs navigator to be set.
 */
package com.zalreza.android.app.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.ui.elements.NavController;

import java.util.Locale;

public class ViewFragment extends Fragment
{
	protected final ZalreZa zalreza;
	protected HomeScreenActivity activity;
	protected LinearLayout fragLayout;
	protected LinearLayout toolBarView;
	public NavController navigator = null;
	public ViewFragment parent = null;
	public ContextMenu contextMenu = null;
	public View contextMenuView = null;
	private int menu_id;
	protected final String tag;

	protected CharSequence m_title = null;
	private boolean active = false;
	private boolean show_team_in_title = false;

	public ViewFragment(ZalreZa zalreza, HomeScreenActivity activity, String tag, int menu_id)
	{
		super();
		this.zalreza = zalreza;
		this.activity = activity;
		this.menu_id = menu_id;
		this.tag = tag;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A menu_id of 0 means the fragment has no options menu.
		setHasOptionsMenu(menu_id != 0);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(menu_id, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The root is built once per instance, so a re-created view returns the same layout and
		// its children.
		if (fragLayout == null) {
			// create root layout
			fragLayout = new LinearLayout(activity);
			fragLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			fragLayout.setOrientation(LinearLayout.VERTICAL);
			// tool bar placeholder
			toolBarView = new LinearLayout(activity);
			toolBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getToolBar().getHeight()));
			fragLayout.addView(toolBarView);
		}
		return fragLayout;
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// save for later
		contextMenu = menu;
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Only one view stays registered; registering another unregisters the previous one first.
	 */
	@Override public void registerForContextMenu(View view)
	{
		if (contextMenuView != null) {
			unregisterForContextMenu(contextMenuView);
			contextMenuView = null;
		}
		contextMenuView = view;
		super.registerForContextMenu(view);
	}

	/**
	 * Drops the saved menu and unregisters its view so a later registerForContextMenu starts
	 * fresh.
	 */
	public void onContextMenuClosed(Menu menu)
	{
		Log.v("Playlist", "context menu closed");
		contextMenu = null;
		if (contextMenuView != null) {
			unregisterForContextMenu(contextMenuView);
			contextMenuView = null;
		}
	}

	@Override public void onDestroyView()
	{
		log("onDestroyView called - %s", this);
		super.onDestroyView();
	}

	public void yesNoDialogResult(int action, boolean isYes) {}

	/**
	 * Applied now only while active; otherwise onStart applies the stored title.
	 */
	public void setTitle(CharSequence t) {
		m_title = t;
		if(active){
			updateTitle();
		}
	}

	void showTeamInTitle(boolean show_team) {
		show_team_in_title = show_team;
		if(active){
			updateTitle();
		}
	}

	private void updateTitle(){
		if(activity != null && m_title != null)
			activity.setTitle(m_title, show_team_in_title);
	}

	////////////
	// FRAGMENT
	////////////

	@Override public void onStart()
	{
		log("onStart called - %s", this);
		// Parents are told before the base start; active is set afterwards so updateTitle uses the
		// final title.
		onStartChild();
		super.onStart();
		active = true;
		updateTitle();
		navigator.pushCompleted();
	}

	@Override public void onStop()
	{
		log("onStop called - %s", this);
		// Cleared first so title changes during the stop no longer reach the activity.
		active = false;
		onStopChild();
		navigator.hideKeyboard();
		super.onStop();
	}

	/**
	 * Each level calls its parent, so the event travels up to the top fragment.
	 */
	public void onStartChild()
	{
		if (parent != null)
			parent.onStartChild();
	}

	public void onStopChild()
	{
		if (parent != null)
			parent.onStopChild();
	}

	public void connectivityChanged(boolean isConnected)
	{
		if (parent != null)
			parent.connectivityChanged(isConnected);
	}

	@Override
	public void onResume()
	{
		log("onResume called");
		super.onResume();
	}

	@Override
	public void onPause()
	{
		log("onPause called");
		super.onPause();
	}

	protected void log(String msg, Object ... values)
	{
		// Formatting with Locale.US keeps numbers in logs unlocalized; a pattern that does not
		// match its values throws.
		Log.v(tag, String.format(Locale.US, msg, values));
	}

	/**
	 * Does nothing when the item has no action view. A null text or typeface leaves that attribute
	 * as it is, and the label must have the id action_text_id to be changed.
	 */
	protected void setMenuItemAction(MenuItem menuItem, String iconText, Typeface iconTypeface, View.OnClickListener listener)
	{
		View v = menuItem.getActionView();
		if (v != null) {
			TextView tv = v.findViewById(R.id.action_text_id);
			if (tv != null) {
				if (iconText != null)
					tv.setText(iconText);
				if (iconTypeface != null)
					tv.setTypeface(iconTypeface);
			}
			if (listener != null)
				v.setOnClickListener(listener);
		}
	}

	protected void setMenuItemActionColor(MenuItem menuItem, int color)
	{
		View v = menuItem.getActionView();
		if (v != null) {
			TextView tv = v.findViewById(R.id.action_text_id);
			if (tv != null)
				tv.setTextColor(color);
		}
	}

	/**
	 * Hook for subclasses to refresh their menu items; empty here.
	 */
	protected void updateNavBar() {}
}
