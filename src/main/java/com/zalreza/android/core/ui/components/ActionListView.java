/*
 * Shows a list of strings as a popup menu anchored to a view, and reports one outcome to a
 * delegate once the popup closes. presentPopupFromView builds the menu, using each item's list
 * index as its id. A click records that id in action, and onDismiss then calls the delegate with
 * it, or calls the no-action callback if nothing was picked. The popup field also acts as a busy
 * flag, so a second present call while a popup is open does nothing.
 */
package com.zalreza.android.core.ui.components;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

public class ActionListView implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {

	public interface Delegate {
		void actionListDismissedWithAction( ActionListView actionListView, int i_action );
		void actionListDismissedWithNoAction( ActionListView actionListView );
	}

	// ==================================================================
	// Members
	// ==================================================================
	private ArrayList< String > actionList = null;
	/**
	 * Optional; when null, the dismissal is still processed but nobody is told.
	 */
	public Delegate delegate = null;
	private PopupMenu popup = null;
	private Menu menu = null;
	/**
	 * Index of the clicked item, or -1 while nothing has been chosen in the current popup.
	 */
	private int action = -1;

	// ==================================================================
	// Init and Creation
	// ==================================================================
	public ActionListView( ArrayList< String > actions ) {
		actionList = actions;
	}


	// ==================================================================
	// Public Methods
	public void presentPopupFromView(Context context, View view) {

		if (popup == null)
        {
            // A null or empty list shows nothing and leaves popup null, so no delegate callback
            // ever fires for this call.
            if (actionList == null || actionList.size() == 0)
                return;

            // Reset so that a pick from an earlier popup is not reported for this one.
            action = -1;
            popup = new PopupMenu(context, view);
            popup.setOnDismissListener(this);
            popup.setOnMenuItemClickListener(this);

            menu = popup.getMenu();
            int i = 0;

            for (String item : actionList)
            {
                // Both the id and the order are the list index; e.g. the third string gets id 2,
                // and 2 is what the delegate later receives.
                menu.add(Menu.NONE, i, i, item);
                i++;
            }
            popup.show();

        }

	}

	// ==================================================================
	// PopupMenu.OnDismissListener
	@Override
	public void onDismiss(PopupMenu popupMenu) {

		// Ignores dismissals from any popup but the current one, then clears popup so the next
		// present call can open a new menu.
		if ( popupMenu == popup ) {
			if ( delegate != null ) {
				if ( action >= 0 )
					delegate.actionListDismissedWithAction(this, action);
				else
					delegate.actionListDismissedWithNoAction(this);
			}

			popup = null;
		}
	}

	// ==================================================================
	// PopupMenu.OnMenuItemClickListener
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// Only stored here; the delegate is told in onDismiss, not in this click callback.
		action = menuItem.getItemId();
		return true;
	}
}
