package com.welvitro.cakmadun;

/**
 * Shows dialog 2 with only path and description, the other fields emptied, as when no info is
 * available.
 */
final class Audioplayer_1585975786_bca65c809c$18 implements Runnable
{
    final Audioplayer_1585975786_bca65c809c this$0;
    final AudioItem val$playItem;
    
    Audioplayer_1585975786_bca65c809c$18(Audioplayer_1585975786_bca65c809c activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$playItem = audioitem;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1585975786_bca65c809c.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, unlike the info callback.
        Audioplayer_1585975786_bca65c809c.access$5500(this$0);
        this$0.infoPath = val$playItem.path;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$playItem.description;
        Audioplayer_1585975786_bca65c809c.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
