/*
 * Tests AudioPlayer, AudioRecorder and the AudioQueueBuffer ring they share, using Robolectric's
 * audio shadows for the device side. Players and recorders are opened with channels, bits and
 * rate, take or fill whole queue buffers, and run their loops while the test waits. The stay
 * method and its counters measure whether an old loop and a new one ever run at once after stop.
 * Ring tests call nextQueueBuffer, getEmptyQueueBuffer and getFullQueueBuffer directly to pin down
 * which buffer each hands out.
 */
package com.pelsaro.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.cocos2dx.javascript.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class AudioTest extends AppTest {
    /**
     * Threads currently inside stay and the highest count seen; a most of 1 means the threads
     * never overlapped.
     */
    private final AtomicInteger inside = new AtomicInteger();
    private final AtomicInteger most = new AtomicInteger();

    /** Stays 300 ms, as a device does with a block of sound, counting the threads inside at once. */
    private void stay() {
        most.accumulateAndGet(inside.incrementAndGet(), Math::max);
        LockSupport.parkNanos(300_000_000L);
        inside.decrementAndGet();
    }

    private void microphone(ShadowAudioRecord.AudioRecordSource source) {
        // Every new AudioRecord reads from the given source, and the recording permission is
        // granted.
        ShadowAudioRecord.setSourceProvider(record -> source);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static void fill(AudioQueueBuffer buffer, int value) {
        // Fills the buffer to its capacity with one byte value, so each played block is identified
        // by its first byte.
        byte[] pcm = new byte[buffer.getCapacity()];
        Arrays.fill(pcm, (byte) value);
        buffer.appendData(pcm, pcm.length);
    }

    @Test
    public void queuedPcmIsPlayedInBufferOrder() throws Exception {
        List<Byte> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data[0]));
        AudioPlayer player = new AudioPlayer();
        // Mono, 16-bit, 8000 Hz; the two buffers must reach the track in the order filled, 1 then
        // 2.
        assertTrue(player.open(1, 16, 8000));
        fill(player.getEmptyQueueBuffer(), 1);
        fill(player.getEmptyQueueBuffer(), 2);
        player.setVolume(0.5f);
        AudioPlayer.setAudioVolume(0.8f);
        assertTrue(player.play());
        await(() -> !player.isPlaying());
        player.stop();
        assertEquals(List.of((byte) 1, (byte) 2), played);
    }

    @Test
    public void recordingAsksForTheMicrophoneThenFillsTheRing() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        assertTrue(recorder.open(1, 16, 8000));
        // Without the permission, record returns false and asks for RECORD_AUDIO.
        assertFalse(recorder.record());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        microphone(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                Arrays.fill(audioData, offset, offset + size, (byte) 7);
                return size;
            }
        });
        assertTrue(recorder.record());
        await(() -> recorder.getFullQueueBuffer() != null);
        recorder.stop();
        AudioQueueBuffer full = recorder.getFullQueueBuffer();
        assertTrue(full.isFull());
        // A buffer handed out as full is filled to capacity with microphone bytes, here 7.
        assertEquals(7, full.getData()[full.getSize() - 1]);
    }

    @Test
    public void playAfterStopWaitsForTheOldLoopToEnd() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> stay());
        AudioPlayer player = new AudioPlayer();
        player.open(1, 16, 8000);
        fill(player.getEmptyQueueBuffer(), 1);
        player.play();
        await(() -> inside.get() == 1);
        // Play is called again right after stop, while the old write is still parked; most stays
        // 1, so the new loop waits for the old one.
        player.stop();
        assertTrue(player.play());
        await(() -> !player.isPlaying());
        assertEquals(1, most.get());
    }

    @Test
    public void recordAfterStopWaitsForTheOldThreadToEnd() throws Exception {
        microphone(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                stay();
                return size;
            }
        });
        AudioRecorder recorder = new AudioRecorder();
        recorder.open(1, 16, 8000);
        recorder.record();
        await(() -> inside.get() == 1);
        recorder.stop();
        assertTrue(recorder.record());
        // 400 ms outlasts a 300 ms read, so an overlapping thread would have shown up in most.
        Thread.sleep(400);
        recorder.stop();
        assertEquals(1, most.get());
    }

    @Test
    public void recorderBufferFollowsTheRate_AndAFailedStartCanBeRetried() throws Exception {
        AudioRecorder stereo = new AudioRecorder();
        stereo.open(2, 16, 8000);
        // Recorder buffers hold five times the platform's minimum buffer size for the chosen
        // format.
        assertEquals(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 5, stereo.nextQueueBuffer().getCapacity());
        microphone(new ShadowAudioRecord.AudioRecordSource() { });
        AudioRecorder recorder = new AudioRecorder();
        // With the default source at 2000 Hz, record returns true, and a second call 200 ms later
        // returns true as well.
        recorder.open(1, 16, 2000);
        assertTrue(recorder.record());
        Thread.sleep(200);
        assertTrue(recorder.record());
    }

    @Test
    public void queueBufferCountsWholeBlocksAndDropsOverflow() {
        AudioQueueBuffer buffer = new AudioQueueBuffer(10000, 4096);
        // 10000 bytes hold two whole 4096-byte blocks, so capacity is 8192. 4095 bytes still count
        // as empty, and one more byte makes a whole block. The 5000 that follow fill the remaining
        // 4096 and drop 904.
        assertEquals(8192, buffer.getCapacity());
        buffer.appendData(new byte[4095], 4095);
        assertTrue(buffer.isEmpty());
        buffer.appendData(new byte[1], 1);
        assertFalse(buffer.isEmpty());
        assertFalse(buffer.isFull());
        buffer.appendData(new byte[5000], 5000);
        assertEquals(8192, buffer.getSize());
        assertTrue(buffer.isFull());
    }

    @Test
    public void playerOffersTheFirstTwoBuffersBeforePlay_AndStopsAtAnEmptyOne() {
        AudioPlayer player = new AudioPlayer();
        player.open(2, 8, 8000);
        AudioQueueBuffer first = player.getEmptyQueueBuffer();
        fill(first, 1);
        AudioQueueBuffer second = player.getEmptyQueueBuffer();
        fill(second, 2);
        // Before play only two buffers are offered. nextQueueBuffer then returns second, gives
        // null where the walk meets an unfilled buffer, and on the next call wraps round to first.
        assertNull(player.getEmptyQueueBuffer());
        assertSame(second, player.nextQueueBuffer());
        assertNull(player.nextQueueBuffer());
        assertSame(first, player.nextQueueBuffer());
    }

    @Test
    public void recorderMovesOnlyOntoEmptyBuffers_AndHandsOutTheOldestFull() {
        AudioRecorder recorder = new AudioRecorder();
        recorder.open(1, 16, 8000);
        AudioQueueBuffer second = recorder.nextQueueBuffer();
        fill(second, 2);
        AudioQueueBuffer third = recorder.nextQueueBuffer();
        fill(third, 3);
        AudioQueueBuffer first = recorder.nextQueueBuffer();
        fill(first, 1);
        // The recorder stops when the next buffer is still full. Full buffers come out oldest
        // first, and resetting second lets the recorder move onto it again.
        assertNull(recorder.nextQueueBuffer());
        assertSame(second, recorder.getFullQueueBuffer());
        second.reset();
        assertSame(third, recorder.getFullQueueBuffer());
        assertSame(second, recorder.nextQueueBuffer());
    }
}
