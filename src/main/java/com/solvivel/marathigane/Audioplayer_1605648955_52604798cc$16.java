package com.solvivel.marathigane;

/**
 * Download callbacks for one AudioItem, captured when the download starts.
 */
final class Audioplayer_1605648955_52604798cc$16 implements TrackDownloader.DownloadListener {

	final AudioItem val$audioItem;

	final Audioplayer_1605648955_52604798cc this$0;

	Audioplayer_1605648955_52604798cc$16(
			Audioplayer_1605648955_52604798cc audioplayer_1605648955_52604798cc, AudioItem audioitem) {
		this$0 = audioplayer_1605648955_52604798cc;
		val$audioItem = audioitem;
	}

	@Override
	public final void onLoaded(LoadedTrack loadedtrack) {
		Audioplayer_1605648955_52604798cc.access$3300(
				this$0, val$audioItem, loadedtrack);
	}

	@Override
	public final void onError(String s, int i) {
		// Keeps the message only for codes -3 and -1; other error codes are ignored.
		if (i == -3 || i == -1)
			this$0.errorMessage = s;
	}
}
