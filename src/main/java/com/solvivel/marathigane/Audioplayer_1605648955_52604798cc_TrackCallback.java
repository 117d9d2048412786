/*
 * Forwards a loaded track to the owner's handleLoadedTrack together with the captured item, and
 * stores the message of -3 and -1 statuses in the owner's downloadMessage.
 */
package com.solvivel.marathigane;

/**
 * Download callbacks for one AudioItem, captured when the download starts.
 */
final class Audioplayer_1605648955_52604798cc_TrackCallback implements Callbacks.DownloadListener {

	final AudioItem item;

	final Audioplayer_1605648955_52604798cc owner;

	Audioplayer_1605648955_52604798cc_TrackCallback(
			Audioplayer_1605648955_52604798cc activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedtrack) {
		owner.handleLoadedTrack(item, loadedtrack);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Keeps the message only for codes -3 and -1; other error codes are ignored.
		if (code == -3 || code == -1)
			owner.downloadMessage = message;
	}
}
