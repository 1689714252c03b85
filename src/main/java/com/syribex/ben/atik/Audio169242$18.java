/*
 * Shows the track info dialog without lookup results. It removes the getting-info dialog and
 * clears the pending task and item. It fills only title and description from the captured item,
 * blanks the other fields and resets scrolling.
 */
package com.syribex.ben.atik;

final class Audio169242$18 implements Runnable {

    final Audio169242 outer;

	Audio169242$18(Audio169242 activity, AudioItem trackItem) {
		outer = activity;
		item = trackItem;
	}

	final AudioItem item;
	@Override
	public final void run() {
        outer.removeDialog(Audio169242.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio169242.DIALOG_TRACK_INFO);
	}
}
