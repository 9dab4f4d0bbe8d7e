/*
 * Shows a one-button alert with a title and message as a DialogFragment. show packs both texts
 * into the argument bundle and onCreateDialog reads them back, so they survive the fragment being
 * recreated.
 */
package com.zalreza.android.core.ui.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class AlertBox extends DialogFragment {

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		Bundle args = getArguments();
		// Missing arguments or keys fall back to an empty string.
		String title = args != null ? args.getString( "title", "" ) : "";
		String message = args != null ? args.getString( "message", "" ) : "";


		return new AlertDialog.Builder( getActivity() )
				.setTitle( title )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, null )
				.create();
	}


	public static void show( FragmentActivity activity, String title, String message ) {

		DialogFragment dialog = new AlertBox();

		Bundle b = new Bundle();
		b.putString( "title", title );
		b.putString( "message", message );
		dialog.setArguments( b );

		dialog.show( activity.getSupportFragmentManager(), "alert" );
	}
}
