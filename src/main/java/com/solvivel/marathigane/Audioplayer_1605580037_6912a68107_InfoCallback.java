package com.solvivel.marathigane;

final class Audioplayer_1605580037_6912a68107_InfoCallback
    implements InfoCallback
{

    final Audioplayer_1605580037_6912a68107 this$0;
    final AudioItem val$item;

    Audioplayer_1605580037_6912a68107_InfoCallback(Audioplayer_1605580037_6912a68107 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        this$0.infoTitle = val$item.title;
        // A null trackinfo is allowed. The fields are then cleared, so the dialog shows no values
        // left from an earlier item.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.applyTrackInfo();
        this$0.infoReady = true;
        this$0.resetTrackInfoDialog();
        // All info fields are set before showDialog(2), so the dialog reads this item's values.
        this$0.showDialog(2);
    }
}
