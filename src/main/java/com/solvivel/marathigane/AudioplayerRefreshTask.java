package com.solvivel.marathigane;

final class AudioplayerRefreshTask implements Runnable
{
	final AudioItem item;
	final Audioplayer_1617096832_860da6f9ec outer;

	AudioplayerRefreshTask(Audioplayer_1617096832_860da6f9ec owner, AudioItem audioitem)
	{
		super();
		outer = owner;
		item = audioitem;
	}

	/**
	 * Shows dialog 2 with only title and path filled. The other info fields are cleared first.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.resetTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.applyTrackInfo();
		outer.infoReady = true;
		outer.showDialog(2);
	}
	
}
