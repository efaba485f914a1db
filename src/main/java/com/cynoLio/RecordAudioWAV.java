/*
 * Turns AudioRecord output into a playable WAV file in three calls that must come in order.
 * prepare truncates the file, writes a header with zero sizes, sizes a buffer and builds the
 * AudioRecord. start runs a thread that copies each read into the file and adds it to dataSize.
 * stop ends that loop, joins the thread and patches the two sizes in the header. The file, buffer
 * and dataSize are shared between the two threads. stop reads dataSize only after join, so it sees
 * the final count.
 */
package com.cynoLio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records uncompressed PCM from an AudioRecord into a WAV file. The arguments after the first are
 * AudioRecord's: audio source, sample rate, channel config and audio format. prepare() writes the
 * 44-byte header, start() returns at once while a thread appends the samples, and stop() writes
 * the RIFF and data sizes into the header.
 */
public class RecordAudioWAV {

    private final int audioSource;
    private final int sampleRate;
    private final int channelConfig;
    private final int audioFormat;
    private final short channels;
    private final short bitsPerSample;
    private String outputFile;
    private RandomAccessFile file;
    private AudioRecord audioRecord;
    private byte[] buffer;
    private Thread thread;
    private volatile boolean recording;
    private int dataSize;

    public RecordAudioWAV(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        // Only the two stereo configs give 2 channels; every other config is written as 1 channel.
        channels = (short) (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO
                || channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
        // Only 8-bit PCM gives 8; every other encoding is labelled 16 bits in the header.
        bitsPerSample = (short) (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void prepare() {
        // Bytes per frame: stereo 16-bit gives 2 * 16 / 8 = 4, and mono 8-bit gives 1.
        int frameSize = channels * bitsPerSample / 8;
        try {
            file = new RandomAccessFile(outputFile, "rw");
            // Truncating keeps the tail of an older, longer file at the same path from surviving
            // past the new data.
            file.setLength(0);
            dataSize = 0;
            file.writeBytes("RIFF");
            file.writeInt(0); // RIFF size, written in stop()
            file.writeBytes("WAVEfmt ");
            // RandomAccessFile writes big-endian, but WAV fields are little-endian, hence every
            // reverseBytes; 16 is the length of the fmt chunk body.
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1)); // PCM
            file.writeShort(Short.reverseBytes(channels));
            file.writeInt(Integer.reverseBytes(sampleRate));
            // Byte rate is sample rate times frame size, for example 44100 * 4 = 176400.
            file.writeInt(Integer.reverseBytes(sampleRate * frameSize));
            file.writeShort(Short.reverseBytes((short) frameSize));
            file.writeShort(Short.reverseBytes(bitsPerSample));
            file.writeBytes("data");
            file.writeInt(0); // data size, written in stop()
        } catch (IOException e) {
            // A header failure surfaces unchecked, and the AudioRecord and buffer are then never
            // built.
            throw new IllegalStateException(e);
        }
        int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // The buffer holds whole frames, or AudioRecord refuses it.
        size = (size + frameSize - 1) / frameSize * frameSize;
        buffer = new byte[size];
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, size);
    }

    public void start() {
        // The recorder is started before the flag and the thread, so the first read finds it
        // running.
        audioRecord.startRecording();
        // The flag is volatile, so the loop sees the false set by stop without further locking.
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        // Zero or negative results are skipped, so dataSize counts only bytes
                        // actually written.
                        if (read > 0) {
                            file.write(buffer, 0, read);
                            dataSize += read;
                        }
                    }
                } catch (IOException e) {
                    // A write failure ends the loop early; stop still joins and records the bytes
                    // counted so far.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void stop() {
        // The loop exits after its current read returns, and join then waits for that last write.
        recording = false;
        try {
            thread.join();
            audioRecord.stop();
            audioRecord.release();
            // Offset 4 holds the length after the first 8 bytes: 36 more header bytes plus the
            // data, for example 1000 data bytes give 1036.
            file.seek(4);
            file.writeInt(Integer.reverseBytes(36 + dataSize));
            // Offset 40 follows the "data" tag at 36.
            file.seek(40);
            file.writeInt(Integer.reverseBytes(dataSize));
            file.close();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }
}
