package com.solvivel.marathigane;

final class Audioplayer_1605648955_52604798cc$18 implements Runnable {

	final AudioItem val$audioItem;

	final Audioplayer_1605648955_52604798cc this$0;

	Audioplayer_1605648955_52604798cc$18(
			Audioplayer_1605648955_52604798cc audioplayer_1605648955_52604798cc, AudioItem audioitem) {
		this$0 = audioplayer_1605648955_52604798cc;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1605648955_52604798cc.access$5300(
				this$0);
		Audioplayer_1605648955_52604798cc.access$5500(
				this$0);
		// Fallback when no info could be fetched: only the item's own title and URL are shown.
		this$0.infoTitle =
				val$audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl =
				val$audioItem.url;
		Audioplayer_1605648955_52604798cc.access$5100(
				this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
