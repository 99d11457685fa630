package com.welvitro.cakmadun;

/**
 * Info callback for one play item.
 */
final class Audioplayer_1585975786_bca65c809c$17 implements InfoCallback
{
    final Audioplayer_1585975786_bca65c809c this$0;
    final AudioItem val$playItem;
    
    Audioplayer_1585975786_bca65c809c$17(Audioplayer_1585975786_bca65c809c activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$playItem = audioitem;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1585975786_bca65c809c.access$5300(this$0);
        this$0.infoPath = val$playItem.path;
        // A null info clears title, artist and album so values from an earlier track are not
        // shown.
        if(trackinfo != null)
        {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        // Comment is always cleared; path and description always come from the item, not from the
        // loaded info.
        this$0.infoComment = "";
        this$0.infoDescription = val$playItem.description;
        Audioplayer_1585975786_bca65c809c.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1585975786_bca65c809c.access$5500(this$0);
        this$0.showDialog(2);
    }
}
