/*
 * Shows a volume warning when the stream used for speech is muted. On every observed change it
 * reads the configured audio stream's current volume and shows the given TextView at 0, hiding it
 * otherwise.
 */
package com.calrorel.app;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class volumeChangeListener extends ContentObserver{

    Context context;
    public volumeChangeListener(Handler handler, Context context, TextView volumeAlertView){
        super(handler);
        this.context = context;
        this.volumeAlertView = volumeAlertView;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    private int streamType;
    private TextView volumeAlertView;

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The stream is read again on each change, so a newly chosen stream is checked at the next
        // event.
        streamType = new SettingsData(context).getAudioStream();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(streamType);
        if(volume>0) {
            volumeAlertView.setVisibility(View.GONE);
        }else{
            volumeAlertView.setVisibility(View.VISIBLE);
        }
    }
}
