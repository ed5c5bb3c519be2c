package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56324ErrorRunnable implements Runnable
{
    Audio56324ErrorRunnable(Audio56316 activity)
    {
        this.audio = activity;
    }

    @Override
    public final void run()
    {
        // Leaves the info fields and showingTrackInfo as they were; it only closes dialog 3 and
        // shows a toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio56316 audio;
}
