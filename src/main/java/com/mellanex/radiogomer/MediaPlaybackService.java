/*
 * Runs a foreground media-browser service that owns a MediaSessionCompat and mirrors transport
 * commands into that session's playback state. Callers start or stop it through the static
 * helpers. onCreate builds the session, publishes its token and enters the foreground with a
 * ServiceNotification. onStartCommand re-enters the foreground when needed and forwards
 * media-button intents to the session. The session callback turns play, pause, skip and stop into
 * states built from the shared stateBuilder, and pause also re-posts the notification and leaves
 * the foreground. The foreground flag is shared by onCreate, onStartCommand, onPause and onDestroy
 * so startForeground is not called while already in the foreground.
 */
package com.mellanex.radiogomer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.List;

/**
 * Browser clients get a root with no children, so the service exposes a session token for
 * controllers but no browsable catalogue.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {


    // static service starter helper

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean startPlayback(Context context) {
        // A null context gives false; otherwise the result is true once the start request is sent,
        // which does not mean the service has started yet.
        if (context == null) {
            return false;
        }

        Intent intentService = new Intent(context, MediaPlaybackService.class);

        // From API 26, starting a service from the background needs startForegroundService, which
        // obliges the service to call startForeground soon after; onCreate does that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intentService);
        } else {
            context.startService(intentService);
        }

        return true;
    }

    public static boolean stopPlayback(Context context) {
        if (context == null) {
            return false;
        }

        Intent intentService = new Intent(context, MediaPlaybackService.class);

        // stopService only ends the started state; onDestroy runs once no client is still bound as
        // well.
        context.stopService(intentService);

        return true;
    }


    /**
     * onBind hands out a new one per call that is not a media browser's; a bound client reaches the
     * service through getService.
     */
    public final class PlaybackBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }



    /**
     * Set to the service itself in onCreate and handed to ServiceNotification.
     */
    private Context appContext = null;
    /**
     * Null until onCreate runs; the callback's null checks guard against that.
     */
    MediaSessionCompat mediaSession;
    private ServiceNotification serviceNotification;
    private boolean foreground = false;


    /**
     * Carries all six actions set in the constructor and is reused by every callback, so each new
     * state keeps advertising the same buttons.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * Used only for the first state in onCreate, which offers just play and play-pause until a
     * command arrives.
     */
    private final PlaybackStateCompat.Builder initialStateBuilder =
            new PlaybackStateCompat.Builder();
    private boolean started = false;


    public MediaPlaybackService() {
        super();

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        // The mask ORs six action bits; controllers offer only the actions whose bit is set.
        builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        stateBuilder = builder;
    }


    @Override
    public final MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Returning a non-null root accepts every connecting client; returning null would refuse
        // the connection.
        return new MediaBrowserServiceCompat.BrowserRoot("empty", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every parent id, including "empty", is answered at once with an empty list.
        result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Routing by action keeps MediaBrowserCompat connections on the superclass binder; without
        // this check a browser would receive the local binder and could not connect.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return new PlaybackBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: the session must exist before its token is published through
        // setSessionToken, and the notification must be built before startForeground.
        mediaSession = new MediaSessionCompat(this, "MediaPlaybackService");

        appContext = this;

        initialStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY);
        mediaSession.setPlaybackState(initialStateBuilder.build());

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Irrelevant")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "irrelevant");
        // Duration is in milliseconds, so 30000L is 30 seconds.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 30000L);
        mediaSession.setMetadata(metadataBuilder.build());
        // From here, controller commands reach sessionCallback below.
        mediaSession.setCallback(sessionCallback);


        MediaSessionCompat.Token mediaToken = mediaSession.getSessionToken();

        setSessionToken(mediaToken);


        // Built once and reused by onPause and onDestroy through the same id.
        this.serviceNotification = new ServiceNotification(appContext);

        // The flag keeps startForeground from being called twice while foreground; onPause and
        // onDestroy clear it, and onStartCommand calls it again.
        if (!foreground) {
            this.startForeground(ServiceNotification.NOTIFICATION_ID, serviceNotification.buildNotification());
            foreground = true;
        }



    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // stopForeground(false) leaves the notification posted, so it is cancelled explicitly by
        // id afterwards.
        mediaSession.release();
        this.stopForeground(false);
        serviceNotification.notificationManager.cancel(ServiceNotification.NOTIFICATION_ID);
        foreground = false;
    }


    /**
     * Each handler calls super first, then publishes a new state from stateBuilder with an unknown
     * position and speed 1.0.
     */
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public final void onPlay() {
            super.onPlay();

            if (mediaSession != null) {
                // update playback state
                mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
            }

        }

        @Override
        public final boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mediaSession != null) {
                // Reaches the default handling only when the session exists, the action is
                // ACTION_MEDIA_BUTTON and a KeyEvent extra is present. Any other case returns
                // false, which reports the event as unhandled. The default handling maps keys such
                // as play or pause to onPlay and onPause.
                if (mediaButtonEvent != null &&
                        Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }


            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public final void onPause() {
            super.onPause();

            if (mediaSession != null) {
                // update playback state
                mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
            }


            // Re-posts the ongoing notification under the same id. stopForeground(false) then lets
            // the system stop the service while the notification stays up. The next onStartCommand
            // re-enters the foreground.
            Notification notification = serviceNotification.buildNotification();

            NotificationManagerCompat.from(serviceNotification.context).notify(ServiceNotification.NOTIFICATION_ID, notification);

            MediaPlaybackService.this.stopForeground(false);
            foreground = false;

        }

        @Override
        public final void onSkipToNext() {
            super.onSkipToNext();

            // The skipping state stays until a later command sets another one.
            if (mediaSession != null) {
                // update playback state
                mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
            }
        }

        @Override
        public final void onSkipToPrevious() {
            super.onSkipToPrevious();

            if (mediaSession != null) {
                // update playback state
                mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
            }
        }

        @Override
        public final void onStop() {
            super.onStop();

            // Marks the session inactive and reports STATE_STOPPED; the service itself keeps
            // running.
            mediaSession.setActive(false);

            if (mediaSession != null) {
                // update playback state
                mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
            }

        }
    };




    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        // A start request after onPause puts the service back in the foreground with a freshly
        // built notification.
        if (!foreground) {
            this.startForeground(ServiceNotification.NOTIFICATION_ID, serviceNotification.buildNotification());
            foreground = true;
        }

        // handleIntent sends a media-button KeyEvent to the session and ignores intents that carry
        // none, such as the plain one from startPlayback.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }


}
