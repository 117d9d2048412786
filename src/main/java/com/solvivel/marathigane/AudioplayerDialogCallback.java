package com.solvivel.marathigane;

final class AudioplayerDialogCallback implements DialogCallback
{
	final AudioItem item;
	final Audioplayer_1617096832_860da6f9ec outer;

	AudioplayerDialogCallback(Audioplayer_1617096832_860da6f9ec audioplayer_1617096832_860da6f9ec, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1617096832_860da6f9ec;
		item = audioitem;
	}

	/**
	 * Closes dialog 3 and cancels the pending request before filling the info fields. A null
	 * trackinfo leaves artist, album and genre empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audioplayer_1617096832_860da6f9ec.cancelTrackInfoRequest(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1617096832_860da6f9ec.updateTrackInfo(outer);
		outer.trackInfoShown = true;
		Audioplayer_1617096832_860da6f9ec.refreshControls(outer);
		outer.showDialog(2);
	}
	
}
