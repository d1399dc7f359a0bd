/*
 * Plays PCM audio that the caller queues into a ring of three AudioQueueBuffer objects. The caller
 * calls open to fix the format and allocate the ring, fills buffers from getEmptyQueueBuffer, then
 * calls play, which runs a PlayRunnable on a static pool shared by every player. That runnable
 * creates and registers an AudioTrack, runs playAudioLoop, then stops and releases the track. The
 * loop writes the current buffer, empties it and moves on, ending when the next buffer holds less
 * than one block or stop clears isPlaying.
 */
package com.pelsaro.speech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {

    /**
     * Each buffer gets one minimum track buffer as its block and two blocks of capacity, so it
     * counts as empty below one block and full once it holds more than one block.
     */
    public boolean open(int channel, int bits, int sampleRate) {
        if(this.isOpened) {
            Log.e("AudioPlayer", "Player has been opened, can't open again!");
            return false;
        }
        if(bits == 8) {
            this.audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
        }
        else
        if(bits == 16) {
            this.audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        else {
            Log.e("AudioPlayer", "Unsuppoted bits per sample " + bits);
            return false;
        }
        if(channel == 1) {
            this.audioFormatChannel = AudioFormat.CHANNEL_OUT_MONO;
        }
        else
        if(channel == 2) {
            this.audioFormatChannel = AudioFormat.CHANNEL_OUT_STEREO;
        }
        else {
            Log.e("AudioPlayer", "Unsuppoted audio channel " + channel);
            return false;
        }
        this.audioFormatSampleRate = sampleRate;
        int minBufSize = AudioTrack.getMinBufferSize(this.audioFormatSampleRate, this.audioFormatChannel, this.audioFormatEncoding);
        this.minAudioBufSize = minBufSize;
        this.bufferQueue = new AudioQueueBuffer[3];        //create 3 buffers. The actual size is 2 times min-buffer-size.
        for(int i = 0; i < this.bufferQueue.length; ++i)
            this.bufferQueue[i] = new AudioQueueBuffer(this.minAudioBufSize * 2, minBufSize);
        this.isOpened = true;
        return true;
    }

    public boolean play() {
        if(!this.isOpened) {
            Log.e("AudioPlayer", "Player can't play before open!");
            return false;
        }
        if(this.isPlaying) {
            Log.e("AudioPlayer", "Player is running, can't start playing!");
            return false;
        }
        // Playback always starts at buffer 0, which is the first buffer getEmptyQueueBuffer offers
        // before play.
        // A stopped play loop holds this until it has ended, so two loops never share the buffers.
        synchronized (this) {
            this.curBufferIndex = 0;
            this.curWorkingBuffer = this.bufferQueue[this.curBufferIndex];
            this.isPlaying = true;
        }
        this.playThread = new PlayRunnable();
        this.executor.execute(this.playThread);
        return true;
    }

    /**
     * play does not call this, so data queued before play is kept and played first.
     */
    public void resetQueueBuffer() {
        for(int i = 0; i < this.bufferQueue.length; ++i)
            this.bufferQueue[i].reset();
    }

    /**
     * Only clears the flag; the loop sees it after its current write and 50 ms sleep, so playback
     * ends shortly after, not at once.
     */
    public void stop() {
        if(this.isPlaying) {
            this.isPlaying = false;
        }
    }

    /**
     * The index advances even when null is returned, e.g. from 2 to 0; null means the next buffer
     * holds less than one block, which ends the play loop.
     */
    public AudioQueueBuffer nextQueueBuffer() {
        this.curBufferIndex = ((this.curBufferIndex + 1) % this.bufferQueue.length);
        if(!this.bufferQueue[this.curBufferIndex].isEmpty()){
            return this.bufferQueue[this.curBufferIndex];
        }else
            return null;
    }

    /**
     * Skips the buffer being played, e.g. while playing at index 1 it tries 2 then 0. Before play
     * currentIndex is -1, so it tries 0 then 1 and never offers buffer 2.
     */
    public AudioQueueBuffer getEmptyQueueBuffer() {
        int i, bufferIndex;
        int currentIndex = this.curBufferIndex;
        if(!this.isPlaying) currentIndex = -1;
        for(i = 1; i < this.bufferQueue.length; ++i) {
            bufferIndex = ((currentIndex + i) % this.bufferQueue.length);
            if(this.bufferQueue[bufferIndex].isEmpty())
                return this.bufferQueue[bufferIndex];
        }
        return null;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    /**
     * A value of 0 or more replaces the static volume for this player's tracks; a running loop's
     * track changes at once.
     */
    public void setVolume(float vol) {
        this.customVolume = vol;
        if(this.mAudioTrack != null) {
            this.mAudioTrack.setStereoVolume(this.customVolume, this.customVolume);
        }
    }

    /** create a streaming audio track, register it and start it; returns null if it could not be initialized. */
    public AudioTrack createAudioTrack() {
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.audioFormatSampleRate, this.audioFormatChannel, this.audioFormatEncoding, this.minAudioBufSize, AudioTrack.MODE_STREAM);
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            operationAudioTrackList(new Runnable() {
                @Override
                public void run() {
                    audioTrackList.add(audioTrack);
                }
            });
            // A negative customVolume, the initial -1, means no player volume was set, so the
            // static volume is used.
            audioTrack.setStereoVolume((this.customVolume < 0 ? volume : this.customVolume), (this.customVolume < 0 ? volume : this.customVolume));
            audioTrack.play();
            return audioTrack;
        } else {
            return null;
        }
    }

    public void destroyAudioTrack(AudioTrack audioTrack) {
        if (audioTrack != null) {
            // Removed from the list before release so setAudioVolume never touches a released
            // track.
            operationAudioTrackList(new Runnable() {
                @Override
                public void run() {
                    audioTrackList.remove(audioTrack);
                }
            });
            audioTrack.stop();
            audioTrack.release();
        }
    }

    /**
     * Synchronized on the class, so every player's changes and walks of the shared track list run
     * one at a time.
     */
    public static synchronized void operationAudioTrackList(Runnable runnable) {
        runnable.run();
    }

    /** loop to play audio */
    public void playAudioLoop(AudioTrack audioTrack) {
        synchronized (this) {
            // mAudioTrack is set only while this lock is held, so setVolume reaches the track just
            // while it plays.
            this.mAudioTrack = audioTrack;
            while(this.isPlaying) {
                if(this.curWorkingBuffer == null) {
                    this.isPlaying = false;
                    break;
                }
                // Writes at least one minimum track buffer: with a minimum of 4096, 6000 queued
                // bytes write 6000, and 3000 queued still write 4096.
                int bufSize = (this.curWorkingBuffer.getSize() > this.minAudioBufSize ? this.curWorkingBuffer.getSize() : this.minAudioBufSize);
                audioTrack.write(this.curWorkingBuffer.getData(), 0, bufSize);
                this.curWorkingBuffer.reset();
                this.curWorkingBuffer = this.nextQueueBuffer();
                try {
                    Thread.sleep(50);
                }catch (InterruptedException e) {
                    break;
                }
            }
            this.mAudioTrack = null;
        }
        try {
            // Runs after the lock is released, so a new play loop can start while this one waits
            // before its track is destroyed.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static float volume = 1.0f;
    private static List<AudioTrack> audioTrackList = new LinkedList<>();

    /**
     * 32 core and 32 maximum threads with an unbounded queue; idle threads end after 30 seconds.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(32,32,30, TimeUnit.SECONDS,new LinkedBlockingDeque<Runnable>());
    static {
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Applies to every registered track, including those whose player set its own volume.
     */
    public static void setAudioVolume(float vol) {
        volume = vol;
        operationAudioTrackList(new Runnable() {
            @Override
            public void run() {
                ListIterator<AudioTrack> iterator = audioTrackList.listIterator();
                while(iterator.hasNext()) {
                    AudioTrack audioTrack = iterator.next();
                    audioTrack.setStereoVolume(volume, volume);
                }
            }
        });
    }

    /**
     * Logs and returns without playing if the track could not be initialized.
     */
    class PlayRunnable implements Runnable {
        @Override
        public void run() {
            AudioTrack audioTrack = createAudioTrack();

            if (audioTrack == null) {
                Log.e("AudioPlayer", "Create audio track failed!");
                return;
            }
            playAudioLoop(audioTrack);
            destroyAudioTrack(audioTrack);
        }
    }

    private boolean isOpened;
    /**
     * Volatile because stop writes it on the caller's thread while the play loop reads it.
     */
    private volatile boolean isPlaying;
    private int audioFormatChannel;
    private int audioFormatEncoding;
    private int audioFormatSampleRate;
    private int minAudioBufSize;

    private float customVolume = -1;
    private AudioTrack mAudioTrack;
    private PlayRunnable playThread;

    private AudioQueueBuffer[] bufferQueue;
    private int curBufferIndex;
    private AudioQueueBuffer curWorkingBuffer;
}
