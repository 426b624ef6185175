/*
 * Loads one sound from the app's assets into a SoundPool and plays it on demand. The constructor
 * builds the pool with up to five streams, using sonification audio attributes from API 21 and the
 * older stream-type constructor before that; any exception during setup is logged and turns loaded
 * off, so playSound then does nothing.
 */
package app.background.editor;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.dranolio.backgroundreplacer.MainActivity;

@SuppressWarnings("deprecation")
@SuppressLint("InlinedApi")
public final class SoundPlayer {

    public SoundPool soundPool;
    public int soundId;
    public boolean loaded;

    public SoundPlayer(MainActivity activity, String filename) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }
        if (filename == null) {
            throw new NullPointerException("filename");
        }
        // loaded starts true and stays true unless setup throws; SoundPool.load returns before
        // decoding ends, so a play right after construction may find the sample not ready yet.
        loaded = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttrib = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
                soundPoolBuilder.setMaxStreams(5);
                soundPoolBuilder.setAudioAttributes(audioAttrib);
                soundPool = soundPoolBuilder.build();
                if (soundPool == null) {
                    throw new NullPointerException("SoundPool.Builder().setM\u2026                ).build()");
                }
            } else {
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
            AssetFileDescriptor assetDescriptor = activity.getAssets().openFd(filename);
            if (assetDescriptor == null) {
                throw new NullPointerException("activity.assets.openFd(filename)");
            }
            SoundPool soundPool2 = soundPool;
            if (soundPool2 != null) {
                soundId = soundPool2.load(assetDescriptor, 1);
                // The descriptor is closed right after load returns; if load throws, close is
                // skipped and the catch turns loaded off.
                assetDescriptor.close();
            } else {
                throw new NullPointerException("soundPool");
            }
        } catch (Exception e) {
            loaded = false;
            e.printStackTrace();
        }
    }

    public final void playSound() {
        if (loaded) {
            SoundPool soundPool2 = soundPool;
            if (soundPool2 != null) {
                // Plays at full volume on both channels, with the lowest priority 0, no looping
                // and normal rate 1.0.
                soundPool2.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            } else {
                throw new NullPointerException("soundPool");
            }
        }
    }
}
