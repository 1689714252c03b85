package com.syribex.ben.atik;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be retrieved.
 */
final class Audio169242$19 implements Runnable {

    final Audio169242 outer;

	Audio169242$19(Audio169242 this$0) {
		outer = this$0;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
