package com.solvivel.marathigane;

final class Audioplayer_1605648955_52604798cc_UpdateRunnable implements Runnable {

	final AudioItem val$audioItem;

	final Audioplayer_1605648955_52604798cc this$0;

	Audioplayer_1605648955_52604798cc_UpdateRunnable(
			Audioplayer_1605648955_52604798cc audioplayer_1605648955_52604798cc, AudioItem audioitem) {
		this$0 = audioplayer_1605648955_52604798cc;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.resetTrackInfoDialog();
		// Fallback when no info could be fetched: only the item's own title and path are shown.
		this$0.infoTitle =
				val$audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath =
				val$audioItem.path;
		this$0.applyTrackInfo();
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
