package com.solvivel.marathigane;

final class Audioplayer_1605648955_52604798cc_InfoCallback implements InfoCallback {

	final AudioItem val$audioItem;

	final Audioplayer_1605648955_52604798cc this$0;

	Audioplayer_1605648955_52604798cc_InfoCallback(
			Audioplayer_1605648955_52604798cc audioplayer_1605648955_52604798cc, AudioItem audioitem) {
		this$0 = audioplayer_1605648955_52604798cc;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.infoTitle =
				val$audioItem.title;
		// A null result leaves artist, album and year empty so the dialog does not show a
		// previous track's values.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// The comment is always cleared; TrackInfo supplies none here.
		this$0.infoComment = "";
		this$0.infoPath =
				val$audioItem.path;
		this$0.applyTrackInfo();
		// Fields are filled before the flag is set and the dialog is shown, so the dialog reads
		// the new values.
		this$0.infoReady = true;
		this$0.resetTrackInfoDialog();
		this$0.showDialog(2);
	}
}
