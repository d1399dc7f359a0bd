/*
 * Records microphone PCM into a ring of three AudioQueueBuffer objects for another thread to
 * collect. The caller calls open to fix the format and allocate the ring, then record, which
 * checks the RECORD_AUDIO permission, empties the ring and starts a RecordThread. That thread
 * reads chunks of the minimum record buffer into the current buffer and moves on when it is full,
 * while getFullQueueBuffer offers a buffer holding at least one block. Recording ends when stop
 * clears isRecording, when the next buffer still holds a block or more, or when the recorder
 * throws.
 */
package com.pelsaro.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.cocos2dx.javascript.AppActivity;

public class AudioRecorder {
    /**
     * Never assigned, so the request code passed with the permission request is 0.
     */
    private static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO;

    /**
     * With one minimum buffer per block and five blocks of capacity, a buffer is full once it
     * holds more than four blocks, e.g. after five full-size reads.
     */
    public boolean open(int channel, int bits, int sampleRate) {
        if(this.isOpened) {
            Log.e("AudioRecorder", "Recorder has been opened, can't open again!");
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
            Log.e("AudioRecorder", "Unsuppoted bits per sample " + bits);
            return false;
        }

        if(channel == 1) {
            this.audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        }
        else
        if(channel == 2) {
            this.audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
        }
        else {
            Log.e("AudioRecorder", "Unsuppoted audio channel " + channel);
            return false;
        }
        this.audioFormatSampleRate = sampleRate;
        int minBufSize = AudioRecord.getMinBufferSize(this.audioFormatSampleRate, this.audioFormatChannel, this.audioFormatEncoding);
        this.minAudioBufSize = minBufSize;
        this.bufferQueue = new AudioQueueBuffer[3];        //create 3 buffers. The actual size is 5 times min-buffer-size.
        for(int i = 0; i < this.bufferQueue.length; ++i)
            this.bufferQueue[i] = new AudioQueueBuffer(this.minAudioBufSize * 5, minBufSize);
        this.isOpened = true;
        return true;
    }

    public boolean record() {
        // Without the permission it asks for it and returns false, so the caller must call record
        // again once it is granted.
        if (ContextCompat.checkSelfPermission(AppActivity.activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AppActivity.activity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            return false;
        }

        if(!this.isOpened) {
            Log.e("AudioRecorder", "Recorder can't play before open!");
            return false;
        }
        if(this.isRecording) {
            Log.e("AudioRecorder", "Recorder is running, can't start record!");
            return false;
        }

        // A stopped recording thread holds this until it has ended, so two never share the ring.
        synchronized (this) {
            for(int i = 0; i < this.bufferQueue.length; ++i)
                this.bufferQueue[i].reset();

            this.curBufferIndex = 0;
            this.curWorkingBuffer = this.bufferQueue[this.curBufferIndex];
            this.isRecording = true;
        }
        new RecordThread().start();
        return true;
    }

    public void stop() {
        this.isRecording = false;
    }

    public AudioQueueBuffer nextQueueBuffer() {
        // Unlike the player, the index moves only when the next buffer is empty, so a null result
        // leaves the index on the full buffer.
        int nextIndex = ((this.curBufferIndex + 1) % this.bufferQueue.length);
        if(this.bufferQueue[nextIndex].isEmpty()) {
            this.curBufferIndex = nextIndex;
            return this.bufferQueue[this.curBufferIndex];
        }
        else
            return null;
    }

    /**
     * Checks the two buffers after the current one, e.g. 1 then 2 when recording into 0, so the
     * buffer being filled is never offered.
     */
    public AudioQueueBuffer getFullQueueBuffer() {
        int i;
        for(i = 1; i < this.bufferQueue.length; ++i) {
            int bufferIndex = ((this.curBufferIndex + i) % this.bufferQueue.length);
            if(!this.bufferQueue[bufferIndex].isEmpty())
                return this.bufferQueue[bufferIndex];
        }
        return null;
    }

    class RecordThread extends Thread {
        public void run() {
            synchronized (AudioRecorder.this) {
                AudioRecord audioRecord = null;
                try {
                    // Each read returns at most this many bytes, so one full read adds exactly one
                    // block.
                    byte[] readBuf = new byte[minAudioBufSize];
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioFormatSampleRate, audioFormatChannel, audioFormatEncoding, minAudioBufSize);
                    audioRecord.startRecording();

                    while (isRecording) {
                        int bufferReadResult = audioRecord.read(readBuf, 0, minAudioBufSize);
                        if(bufferReadResult > 0) {
                            curWorkingBuffer.appendData(readBuf, bufferReadResult);
                            if(curWorkingBuffer.isFull()) {
                                // Null means the next buffer still holds a block or more;
                                // recording stops rather than write over it.
                                curWorkingBuffer = nextQueueBuffer();
                                if(curWorkingBuffer == null) {
                                    Log.e("RecordThread", "No empty queue buffer to queue audio data! Stop!");
                                    isRecording = false;
                                }
                            }
                        }
                    }
                    // Reached once the flag is cleared; the lock is still held, so record cannot
                    // restart until the recorder is released.
                    audioRecord.stop();
                    audioRecord.release();
                }catch(Throwable t)
                {
                    t.printStackTrace();
                    // A recorder that failed is let go, so record() can be called again.
                    if (audioRecord != null)
                        audioRecord.release();
                    isRecording = false;
                }
            }
        }
    };

    private boolean isOpened;
    /**
     * Volatile because stop writes it from the caller's thread while RecordThread reads it.
     */
    private volatile boolean isRecording;
    private int audioFormatChannel;
    private int audioFormatEncoding;
    private int audioFormatSampleRate;
    private int minAudioBufSize;

    private AudioQueueBuffer[] bufferQueue;
    /**
     * Index of the buffer being filled; nextQueueBuffer and getFullQueueBuffer count from it.
     */
    private int curBufferIndex;
    private AudioQueueBuffer curWorkingBuffer;
}
