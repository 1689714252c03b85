package com.syribex.ben.atik;

import android.widget.Toast;

/**
 * Removes the getting track info dialog and reports that track info could not be retrieved.
 */
final class Audio169242$19 implements Runnable {

    final Audio169242 outer;

	Audio169242$19(Audio169242 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
        outer.removeDialog(Audio169242.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
