package com.welvitro.cakmadun;

/**
 * Load callback for one play item; the finished composition is passed with that item to
 * access$3300.
 */
final class Audioplayer_1585975786_bca65c809c$16 implements TrackCompositionLoader.LoadCallback
{
    final Audioplayer_1585975786_bca65c809c this$0;
    final AudioItem val$playItem;
    
    Audioplayer_1585975786_bca65c809c$16(Audioplayer_1585975786_bca65c809c activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$playItem = audioitem;
    }
    
    @Override
    public final void onLoadFinished(TrackComposition audiotrackcomposition)
    {
        Audioplayer_1585975786_bca65c809c.access$3300(this$0, val$playItem, audiotrackcomposition);
    }
    
    /**
     * Other status codes leave failedTrackPath unchanged; a later -3 or -1 overwrites the earlier
     * path.
     */
    @Override
    public final void onStatus(String trackPath, int statusCode)
    {
        // Remember the track reported with status -3 or -1
        if(statusCode == -3 || statusCode == -1)
            this$0.failedTrackPath = trackPath;
    }
}
