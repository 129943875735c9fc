/*
 * Plays one channel's stream in a VideoView, with the Channel passed as the "channel" Serializable
 * extra. A non-cancelable buffering dialog stays up until the player reports prepared or failed.
 * On prepared, the dialog closes, RadioService is stopped and playback starts. On error, a
 * Snackbar shows either a no-connection message or a generic video error.
 */
package ma.snrt.live.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.material.snackbar.Snackbar;

import ma.snrt.live.R;
import ma.snrt.live.models.Channel;
import ma.snrt.live.services.RadioService;
import ma.snrt.live.utils.Utils;

public class ChannelDetailActivity extends BaseActivity {

    private VideoView mVideoView;
    private Channel channel;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel);

        mVideoView = (VideoView)findViewById(R.id.channel_videoview);
        // The extras and the "channel" key must be present, because the stream URL is read from
        // this object below.
        channel = (Channel) getIntent().getExtras().getSerializable("channel");

        dialog = new ProgressDialog(ChannelDetailActivity.this);
        dialog.setMessage(getString(R.string.buffering));
        // The dialog cannot be dismissed by back or an outside tap, so only the prepared or error
        // listener closes it.
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

        mVideoView.setVideoPath(channel.getUrl());
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        // Sets the surface pixel format to RGBX_8888 before playback starts.
        mVideoView.getHolder().setFormat(PixelFormat.RGBX_8888);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 12345, the same id that EBPlayerActivity cancels.
        if(mNotifyMgr!=null) mNotifyMgr.cancel(12345);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // if radio is playing, stop it
                Intent intent = new Intent(ChannelDetailActivity.this, RadioService.class);
                // The radio is stopped only once the video is ready, so it keeps playing while the
                // stream buffers.
                stopService(intent);

                mVideoView.start();

            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Utils.isOnline decides which message is shown, telling a missing connection
                // apart from a failure in the stream itself.
                if(!Utils.isOnline()){
                    Snackbar.make(findViewById(android.R.id.content), ChannelDetailActivity.this.getString(R.string.no_connection), Snackbar.LENGTH_LONG).show();
                }else{
                        Snackbar.make(findViewById(android.R.id.content), ChannelDetailActivity.this.getString(R.string.error_video), Snackbar.LENGTH_LONG).show();
                }
                // Returning true marks the error as handled, which keeps VideoView from showing
                // its own error dialog and from calling a completion listener.
                return true;
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }
}
