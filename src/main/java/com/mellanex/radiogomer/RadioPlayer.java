/*
 * Wraps one ExoPlayer instance that streams a URL and reports title changes to a MetadataListener.
 * The constructor builds the player once. play builds a new progressive source for each URL from
 * icyDataSourceFactory wrapped in DefaultDataSourceFactory, and starts as soon as the source is
 * prepared. listener is read when each title arrives, so it can be set or cleared after play.
 */
package com.mellanex.radiogomer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class RadioPlayer {
    private Context context;
    private SimpleExoPlayer player;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread the
     * callback came from.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * The player is stopped but kept, so a later play can prepare it again.
     */
    public void stop() {
        player.setPlayWhenReady(false);
        player.stop();
    }


    public void play(String url) {

        a.a.a.a.a_2.c headersListener = new a.a.a.a.a_2.c() {

        };

        a.a.a.a.a_2.e metadataListener = new a.a.a.a.a_2.e() {
            @Override
            public void a(final a.a.a.a.a_2.d data) {
                // deliver the new title on the main thread
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        if (listener != null) {
                            listener.onTitleChanged(data.a);
                        }
                    }
                });
            }
        };

        a.a.a.a.b icyDataSourceFactory = (new a.a.a.a.b.a_2("radio gomer")).a(headersListener).a(metadataListener).a;

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, icyDataSourceFactory);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        // Preparing with a new source replaces whatever stream was loaded before;
        // setPlayWhenReady(true) then starts playback once buffering allows.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }


    public RadioPlayer(Context context) {
        this.context = context;

        // The bandwidth meter and adaptive track selection are set once and used by every stream
        // this player plays.
        DefaultBandwidthMeter defaultBandwidthMeter   = new DefaultBandwidthMeter.Builder(this.context).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this.context, videoTrackSelectionFactory);

        player = new SimpleExoPlayer.Builder(this.context).setTrackSelector(trackSelector)
                .setBandwidthMeter(defaultBandwidthMeter).build();
    }



    /**
     * When null, incoming titles are dropped by the check inside the posted runnable.
     */
    RadioPlayer.MetadataListener listener;
    public interface MetadataListener {
        public void onTitleChanged(String metadata);
    }

}
