/*
 * Holds one byte array of PCM data measured in blocks: below one block of data it counts as empty,
 * with less than one block of room left it counts as full.
 */
package com.pelsaro.speech;

import android.util.Log;

public class AudioQueueBuffer {
    public AudioQueueBuffer(int capacity, int blockSize)
    {
        this.capacity = capacity;
        this.blockSize = blockSize;
        // Rounds capacity down to whole blocks, e.g. 10000 with blocks of 3000 gives 9000; a zero
        // blockSize throws ArithmeticException here.
        this.capacity = (this.capacity / this.blockSize * this.blockSize);
        this.data = new byte[this.capacity];
        this.size = 0;
    }

    public void appendData(byte[] array, int len){
        int expectAppendSize = this.capacity - this.size;
        // Bytes past capacity are dropped, e.g. 2000 bytes into 1000 free keeps the first 1000.
        if (len > expectAppendSize) {
            len = expectAppendSize;
            Log.e("AudioQueueBuffer", "No more space for appending data, some data may be lost!");
        }
        System.arraycopy(array, 0,data, this.size, len);
        this.size += len;
    }

    public boolean isFull(){
        return this.capacity - this.size < this.blockSize;
    }

    public boolean isEmpty(){
        return this.size < this.blockSize;
    }

    public int getSize() {
        return this.size;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public void setSize(int size) {
        this.size = size;
        if(this.size > this.capacity) {
            this.size = this.capacity;
        }
    }

    public byte[] getData() {
        return this.data;
    }

    public void reset() {
        this.size = 0;
    }

    private byte[] data;
    private int capacity;
    private int size;
    private int blockSize;
}
