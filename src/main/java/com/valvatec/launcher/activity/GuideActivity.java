/*
 * Plays a bundled intro video full screen and closes when playback ends or when skip is tapped. On
 * the first run, onCreate copies guide.mp4 from the assets into the app's private files.
 * surfaceCreated then builds a MediaPlayer on that copy and prepares it asynchronously, and
 * onPrepared sizes the surface and starts playback. surfaceDestroyed releases the player, so
 * playback lasts only as long as the surface.
 */
package com.valvatec.launcher.activity;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.FileUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pribevia.privacy.R;
import com.valvatec.util.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GuideActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    private MediaPlayer mediaPlayer;

    private SurfaceHolder surfaceHolder;

    private int videoHeight;

    private SurfaceView surfaceView;

    private int videoWidth;

    /**
     * Set in onCreate before the surface callback is registered, so surfaceCreated always has the
     * file path.
     */
    private String videoPath = "";

    @Override
    public void onCreate(Bundle bundle) {
        requestWindowFeature(1);
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, which hides the status bar; 1 above
        // is FEATURE_NO_TITLE.
        getWindow().setFlags(1024, 1024);
        super.onCreate(bundle);
        setContentView(R.layout.guide);
        File file = getFileStreamPath("guide.mp4");
        videoPath = file.getAbsolutePath();
        // Copy the bundled video out of the assets the first time
        if (!file.exists()) {
            long start = System.currentTimeMillis();
            AssetManager assetManager = getAssets();
            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                bufferedInputStream = new BufferedInputStream(assetManager.open("guide.mp4"));
                // Copies in 8 KB chunks, writing only the k bytes that each read returned, until
                // read returns -1 at end of stream.
                byte[] arrayOfByte = new byte[8192];
                while (true) {
                    int k = bufferedInputStream.read(arrayOfByte);
                    if (k == -1) {
                        break;
                    }
                    bufferedOutputStream.write(arrayOfByte, 0, k);
                }
                bufferedOutputStream.flush();
                // Makes the copied file readable by other processes, which mode 755 allows.
                setFilePermissions(file.getAbsolutePath(), "755");
                Logger2.d("checkFile cost time:" + (System.currentTimeMillis() - start));
            } catch (Exception localException) {
                localException.printStackTrace();
            } finally {
                try {
                    // Each stream is closed only if it was opened, and an error while closing is
                    // just printed.
                    if (bufferedOutputStream != null)
                        bufferedOutputStream.close();
                    if (bufferedInputStream != null)
                        bufferedInputStream.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            }
        }
        surfaceView = ((SurfaceView) findViewById(R.id.surface));
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // 3 is SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS.
        surfaceHolder.setType(3);
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuideActivity.this.finish();
            }
        });
    }

    // Parses an octal mode string such as "755" and applies it to the file
    private static void setFilePermissions(String paramString1, String paramString2) {
        try {
            int i = 0;
            int j = 0;
            while (i < paramString2.length()) {
                // Each digit shifts the value left three bits, so "755" gives 7, then 7<<3|5 = 61,
                // then 61<<3|5 = 493, which is octal 0755.
                j = j << 3 | (byte) (paramString2.charAt(i) - '0');
                i += 1;
            }
            // Any exception here is printed and ignored, and the copied video is used either way.
            FileUtils.setPermissions(paramString1, j, -1, -1);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1, int paramInt2, int paramInt3) {
        Log.i("mylog", "Surface Changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
        Log.i("mylog", "Surface Changed");
        try {
            // A new player is built each time the surface appears; if setting the source or
            // display fails, the activity finishes.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this.videoPath);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception localException) {
            finish();
            localException.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
        Log.i("mylog", "Surface Destroyed");
        // Releasing and nulling the player means a later destroy callback does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer paramMediaPlayer) {
        Log.v("mylog", "onPrepared called");
        this.videoWidth = this.mediaPlayer.getVideoWidth();
        this.videoHeight = this.mediaPlayer.getVideoHeight();
        // Playback starts only when both video dimensions are non-zero; otherwise the player stays
        // prepared but idle until skip is tapped.
        if ((this.videoWidth != 0) && (this.videoHeight != 0)) {
            this.surfaceHolder.setFixedSize(this.videoWidth, this.videoHeight);
            this.mediaPlayer.start();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer paramMediaPlayer, int paramInt) {
    }

    @Override
    public void onCompletion(MediaPlayer paramMediaPlayer) {
        // The guide closes by itself when the video reaches its end.
        finish();
    }
}
