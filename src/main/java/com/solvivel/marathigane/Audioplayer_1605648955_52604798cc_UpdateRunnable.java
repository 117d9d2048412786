/*
 * Fallback runnable for one AudioItem: it removes dialog 3, cancels the pending info request,
 * resets the info dialog, fills the owner's info fields from the item with every metadata field
 * blank, and shows dialog 2.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605648955_52604798cc_UpdateRunnable implements Runnable {

	final AudioItem item;

	final Audioplayer_1605648955_52604798cc owner;

	Audioplayer_1605648955_52604798cc_UpdateRunnable(
			Audioplayer_1605648955_52604798cc activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.resetTrackInfoDialog();
		// Fallback when no info could be fetched: only the item's own title and path are shown.
		owner.infoTitle =
				item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath =
				item.path;
		owner.applyTrackInfo();
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
