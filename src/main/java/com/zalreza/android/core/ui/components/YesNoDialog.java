/*
 * Asks a yes/no question in a DialogFragment and routes the answer back to the caller, tagged with
 * the caller's action code. The title, message and action travel in the argument bundle. When
 * shown for a fragment, that fragment becomes the target and receives the result either through
 * ViewFragment.yesNoDialogResult or as onActivityResult with RESULT_OK or RESULT_CANCELED. When
 * shown for an activity there is no target, so the answer goes out as a local broadcast with the
 * action "yes-no-dialog" and the extras "action" and "yes".
 */
package com.zalreza.android.core.ui.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalreza.android.R;
import com.zalreza.android.app.fragments.ViewFragment;

public class YesNoDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		Bundle args = getArguments();
		String title = args != null ? args.getString( "title", "" ) : "";
		String message = args != null ? args.getString( "message", "" ) : "";
		// If the arguments are missing, action defaults to 0.
		final int action = args != null ? args.getInt( "action" ) : 0;

		return new AlertDialog.Builder( getActivity() )
				.setTitle( title )
				.setMessage( message )
				.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						handle( action, true );
					}
				})
				.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						handle( action, false );
					}
				})
				.create();
	}

	private void handle( int action, boolean yes ) {

        // Only the fragment overload of show sets a target fragment, so the target decides which
        // delivery path is used.
        Fragment fragment = getTargetFragment();
        if ( fragment != null ) {
        	if ( fragment instanceof ViewFragment )
        		((ViewFragment) fragment).yesNoDialogResult( action, yes );
        	else
				fragment.onActivityResult( action, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null );
		}
        else {
            FragmentActivity activity = getActivity();
            if ( activity != null ) {
                // Only receivers registered for this action with LocalBroadcastManager get it;
                // nothing is sent if the dialog is no longer attached to an activity.
                LocalBroadcastManager.getInstance( activity ).sendBroadcast( new Intent().putExtra( "action", action ).putExtra( "yes", yes ).setAction( "yes-no-dialog" ) );
            }
        }
	}

	public static void show( Fragment fragment, String title, String message, int action ) {

		DialogFragment dialog = new YesNoDialog();

		Bundle b = new Bundle();
		b.putString( "title", title );
		b.putString( "message", message );
		b.putInt( "action", action );
		dialog.setArguments( b );

		// The action is also passed as the target's request code.
		dialog.setTargetFragment( fragment, action );

		FragmentManager manager = fragment.getFragmentManager();
		// If the fragment has no manager, nothing is shown and no answer is ever delivered.
		if ( manager != null )
			dialog.show( manager, "yes/no" );
	}

	public static void show( AppCompatActivity activity, String title, String message, int action ) {

		DialogFragment dialog = new YesNoDialog();

		Bundle b = new Bundle();
		b.putString( "title", title );
		b.putString( "message", message );
		b.putInt( "action", action );
		dialog.setArguments( b );
		dialog.show( activity.getSupportFragmentManager(), "yes/no" );
	}
}
