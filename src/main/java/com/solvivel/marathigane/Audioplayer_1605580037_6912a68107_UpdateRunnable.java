package com.solvivel.marathigane;

final class Audioplayer_1605580037_6912a68107_UpdateRunnable
    implements Runnable
{

    final Audioplayer_1605580037_6912a68107 this$0;
    final AudioItem val$item;

    Audioplayer_1605580037_6912a68107_UpdateRunnable(Audioplayer_1605580037_6912a68107 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        this$0.resetTrackInfoDialog();
        this$0.infoTitle = val$item.title;
        // Artist, album, year and comment are cleared, so only this item's title and path reach
        // dialog 2.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.applyTrackInfo();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
