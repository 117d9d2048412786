package com.solvivel.marathigane;

final class AudioplayerDialogCallback implements InfoCallback
{
	final AudioItem item;
	final Audioplayer_1617096832_860da6f9ec outer;

	AudioplayerDialogCallback(Audioplayer_1617096832_860da6f9ec owner, AudioItem audioitem)
	{
		super();
		outer = owner;
		item = audioitem;
	}

	/**
	 * Closes dialog 3 and cancels the pending request before filling the info fields. A null
	 * trackinfo leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.infoTitle = item.title;
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.applyTrackInfo();
		outer.infoReady = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
	
}
