package com.welvitro.cakmadun;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, leaving all info fields untouched.
 */
final class Audioplayer_1585975786_bca65c809c$19 implements Runnable
{
    final Audioplayer_1585975786_bca65c809c this$0;
    
    Audioplayer_1585975786_bca65c809c$19(Audioplayer_1585975786_bca65c809c activity)
    {
        this$0 = activity;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
