/*
 * Forwards stream metadata for the item captured at construction to the activity's showTrackInfo.
 * For status -3 or -1 it stores the HTML in lastBadHtml, and it ignores every other status.
 */
package com.syribex.ben.atik;

final class Audio169242$16 implements IcyStreamReader.Listener {

    final Audio169242 outer;

	Audio169242$16(Audio169242 activity, AudioItem trackItem) {
		outer = activity;
		item = trackItem;
	}

	final AudioItem item;

	@Override
	public final void onMetadata(MetadataInfo metadata) {
        outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String html, final int status) {
		switch (status) {
		case -3:
		case -1:
            outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
