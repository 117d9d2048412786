package com.solvivel.marathigane;

final class AudioplayerRefreshTask implements Runnable
{
	final AudioItem item;
	final Audioplayer_1617096832_860da6f9ec outer;

	AudioplayerRefreshTask(Audioplayer_1617096832_860da6f9ec audioplayer_1617096832_860da6f9ec, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1617096832_860da6f9ec;
		item = audioitem;
	}

	/**
	 * Shows dialog 2 with only title and URL filled. The other info fields are cleared first.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1617096832_860da6f9ec.cancelTrackInfoRequest(outer);
		Audioplayer_1617096832_860da6f9ec.refreshControls(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1617096832_860da6f9ec.updateTrackInfo(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
	
}
