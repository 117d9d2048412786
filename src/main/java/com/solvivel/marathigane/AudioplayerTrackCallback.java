/*
 * Download listener tied to one audio item, which passes each loaded track with that item to the
 * owner's handleLoadedTrack.
 */
package com.solvivel.marathigane;

final class AudioplayerTrackCallback implements Callbacks.DownloadListener
{
	final AudioItem item;
	final Audioplayer_1617096832_860da6f9ec outer;

	AudioplayerTrackCallback(Audioplayer_1617096832_860da6f9ec owner, AudioItem audioitem)
	{
		super();
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		outer.handleLoadedTrack(item, track);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 store the message; any other code leaves downloadMessage unchanged.
		switch (code)
		{
			case -3:
			case -1:
				outer.downloadMessage = message;
				break;
		}
	}
	
}
