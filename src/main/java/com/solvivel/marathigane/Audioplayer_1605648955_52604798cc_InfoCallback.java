/*
 * Info callback for one AudioItem: it closes dialog 3, cancels the owner's pending info request,
 * copies the item's title and path and any fetched artist, album and year into the owner's info
 * fields, and shows dialog 2.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605648955_52604798cc_InfoCallback implements InfoCallback {

	final AudioItem item;

	final Audioplayer_1605648955_52604798cc owner;

	Audioplayer_1605648955_52604798cc_InfoCallback(
			Audioplayer_1605648955_52604798cc activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		// The title always comes from the item, never from the fetched info.
		owner.infoTitle =
				item.title;
		// A null result leaves artist, album and year empty so the dialog does not show a
		// previous track's values.
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The comment is always cleared; TrackInfo supplies none here.
		owner.infoComment = "";
		owner.infoPath =
				item.path;
		owner.applyTrackInfo();
		// Fields are filled before the flag is set and the dialog is shown, so the dialog reads
		// the new values.
		owner.infoReady = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
