package com.syribex.ben.atik;

/**
 * Fills the outer activity's track info fields for one item, then shows the track info dialog
 * after removing the getting track info dialog.
 */
final class Audio169242$17 implements TrackInfoListener {

    final Audio169242 outer;

	Audio169242$17(Audio169242 activity, AudioItem trackItem) {
		outer = activity;
		item = trackItem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio169242.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;

		// With no info, artist, album and year are blanked so that values from an earlier track
		// are not shown.
		if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
		} else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
		}

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(Audio169242.DIALOG_TRACK_INFO);
	}
}
