package com.solletia.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records voice clips from the microphone.
 * <p>
 * Uncompressed mode (the one the app uses) reads 16-bit mono PCM with {@link AudioRecord} on a
 * reader thread and writes a RIFF/WAVE file; the header's sizes are filled in on {@link #stop()},
 * so the file is complete and playable as soon as stop() returns. Compressed mode records AMR-NB
 * into a 3GP file with {@link MediaRecorder}.
 * <p>
 * Use: {@code getInstanse(false)}, {@link #setOutputFile(String)}, {@link #prepare()},
 * {@link #start()} (may run on any thread), {@link #stop()}, {@link #reset()}, {@link #release()}.
 * A stop() that comes before start() got to run leaves a valid, empty WAV file, and the late
 * start() then does nothing.
 */
public class ExtAudioRecorder {

    private static final String TAG = "ExtAudioRecorder";

    /** Sample rates tried in order until the device accepts one. */
    private static final int[] SAMPLE_RATES = {44100, 22050, 16000, 11025, 8000};

    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    private static final int WAV_HEADER_SIZE = 44;

    public enum State {
        /** Built; waiting for setOutputFile and prepare. */
        INITIALIZING,
        /** Prepared; start() begins recording. */
        READY,
        RECORDING,
        /** Something failed; only reset() or release() help. */
        ERROR,
        /** Recording finished; the file is complete. */
        STOPPED
    }

    private final boolean compressed;
    private final Object lock = new Object();

    private State state;
    private String filePath;

    // uncompressed
    private AudioRecord audioRecord;
    private int sampleRate;
    private int bufferSize;
    private RandomAccessFile wavFile;
    private volatile long payloadSize;
    private Thread readerThread;
    private volatile boolean reading;
    /** Set by the reader thread when the microphone or the file failed. */
    private volatile boolean readFailed;

    // compressed
    private MediaRecorder mediaRecorder;

    private boolean released;

    /**
     * @param compressed false for WAV (PCM 16-bit) through AudioRecord, true for AMR through
     *                   MediaRecorder
     * @return a recorder in state INITIALIZING, or in state ERROR when the microphone could not be
     * opened
     */
    public static ExtAudioRecorder getInstanse(Boolean compressed) {
        return new ExtAudioRecorder(compressed != null && compressed);
    }

    @SuppressWarnings("deprecation")
    private ExtAudioRecorder(boolean compressed) {
        this.compressed = compressed;
        state = State.INITIALIZING;
        if (compressed) {
            mediaRecorder = new MediaRecorder();
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } catch (RuntimeException e) {
                Log.e(TAG, "MediaRecorder setup failed: " + e.getMessage());
                state = State.ERROR;
            }
        } else {
            openAudioRecord();
        }
    }

    /** Opens the microphone at the first sample rate the device takes. */
    private void openAudioRecord() {
        for (int rate : SAMPLE_RATES) {
            int minBuffer = AudioRecord.getMinBufferSize(rate, CHANNEL_CONFIG, AUDIO_FORMAT);
            if (minBuffer <= 0) {
                continue;
            }
            // at least 100 ms per read, so the reader thread is not woken too often
            int size = Math.max(minBuffer, rate * 2 / 10);
            AudioRecord record = null;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, CHANNEL_CONFIG, AUDIO_FORMAT, size);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord = record;
                    sampleRate = rate;
                    bufferSize = size;
                    Log.d(TAG, "recording at " + rate + " Hz, buffer " + size);
                    return;
                }
                record.release();
            } catch (RuntimeException e) {
                // IllegalArgumentException for a rate the device does not have, SecurityException
                // without the RECORD_AUDIO permission
                Log.w(TAG, "AudioRecord at " + rate + " Hz failed: " + e.getMessage());
                if (record != null) {
                    record.release();
                }
            }
        }
        Log.e(TAG, "no usable microphone configuration");
        state = State.ERROR;
    }

    public State getState() {
        synchronized (lock) {
            return readFailed && state == State.RECORDING ? State.ERROR : state;
        }
    }

    /** The sample rate in use (uncompressed mode), 0 before the microphone is open. */
    public int getSampleRate() {
        return sampleRate;
    }

    /** Where the recording goes. Only while INITIALIZING. */
    public void setOutputFile(String path) {
        synchronized (lock) {
            if (state != State.INITIALIZING) {
                Log.e(TAG, "setOutputFile called in state " + state);
                return;
            }
            filePath = path;
            if (compressed) {
                try {
                    mediaRecorder.setOutputFile(path);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setOutputFile: " + e.getMessage());
                    state = State.ERROR;
                }
            }
        }
    }

    /**
     * Opens the output file (uncompressed mode: writes a WAV header with zero sizes) and moves to
     * READY. Needs an output file and an open microphone; otherwise moves to ERROR.
     */
    public void prepare() {
        synchronized (lock) {
            if (state != State.INITIALIZING) {
                Log.e(TAG, "prepare called in state " + state);
                state = State.ERROR;
                return;
            }
            if (filePath == null) {
                Log.e(TAG, "prepare without an output file");
                state = State.ERROR;
                return;
            }
            try {
                if (compressed) {
                    mediaRecorder.prepare();
                } else {
                    File file = new File(filePath);
                    if (file.exists() && !file.delete()) {
                        Log.w(TAG, "could not delete the old " + filePath);
                    }
                    wavFile = new RandomAccessFile(file, "rw");
                    wavFile.setLength(0);
                    writeWavHeader(wavFile, sampleRate, 0);
                    payloadSize = 0;
                }
                state = State.READY;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "prepare failed: " + e.getMessage());
                closeWavFile();
                state = State.ERROR;
            }
        }
    }

    /**
     * Starts recording. Only in state READY; returns at once (the samples are read on a thread of
     * this recorder).
     */
    public void start() {
        synchronized (lock) {
            if (state != State.READY || released) {
                Log.e(TAG, "start called in state " + state);
                return;
            }
            try {
                if (compressed) {
                    mediaRecorder.start();
                } else {
                    audioRecord.startRecording();
                    readFailed = false;
                    reading = true;
                    readerThread = new Thread(this::readLoop, "ExtAudioRecorder reader");
                    readerThread.start();
                }
                state = State.RECORDING;
                Log.d(TAG, "recording started");
            } catch (RuntimeException e) {
                Log.e(TAG, "start failed: " + e.getMessage());
                reading = false;
                state = State.ERROR;
            }
        }
    }

    /**
     * Copies the microphone's samples to the file until stop(). A real microphone's read() blocks
     * until the samples are there; a source that answers faster (an emulated one) is held to real
     * time, so a clip is always as long as the recording took.
     */
    private void readLoop() {
        byte[] buffer = new byte[bufferSize];
        long bytesPerSecond = (long) sampleRate * CHANNELS * BITS_PER_SAMPLE / 8;
        long startedAt = SystemClock.elapsedRealtime();
        while (reading) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read > 0) {
                try {
                    wavFile.write(buffer, 0, read);
                    payloadSize += read;
                    long ahead = payloadSize * 1000 / bytesPerSecond - (SystemClock.elapsedRealtime() - startedAt);
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "write failed: " + e.getMessage());
                    readFailed = true;
                    reading = false;
                }
            } else if (read < 0) {
                Log.e(TAG, "read failed with " + read);
                readFailed = true;
                reading = false;
            } else {
                // nothing yet
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Ends the recording and completes the file (uncompressed mode: the RIFF and data sizes are
     * written into the header). If start() has not run yet, the file is left as an empty WAV.
     */
    public void stop() {
        synchronized (lock) {
            if (state == State.READY) {
                // stopped before the start() thread got to run
                Log.w(TAG, "stop before start: leaving an empty recording");
                if (!compressed) {
                    finishWavFile();
                }
                state = State.STOPPED;
                return;
            }
            if (state != State.RECORDING) {
                Log.e(TAG, "stop called in state " + state);
                return;
            }
            if (compressed) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // thrown when nothing was recorded
                    Log.e(TAG, "stop failed: " + e.getMessage());
                    state = State.ERROR;
                }
            } else {
                reading = false;
                joinReader();
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "AudioRecord.stop: " + e.getMessage());
                }
                finishWavFile();
            }
            state = readFailed || state == State.ERROR ? State.ERROR : State.STOPPED;
            Log.d(TAG, "recording stopped, " + payloadSize + " bytes of audio");
        }
    }

    /**
     * Back to INITIALIZING with the same microphone, so a new output file can be set. A recording
     * in progress is stopped first.
     */
    public void reset() {
        synchronized (lock) {
            if (released) {
                return;
            }
            if (state == State.RECORDING || state == State.READY) {
                stop();
            }
            filePath = null;
            closeWavFile();
            if (compressed) {
                try {
                    mediaRecorder.reset();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    state = State.INITIALIZING;
                } catch (RuntimeException e) {
                    Log.e(TAG, "reset failed: " + e.getMessage());
                    state = State.ERROR;
                }
            } else {
                state = audioRecord != null ? State.INITIALIZING : State.ERROR;
            }
        }
    }

    /** Frees the microphone. A recording in progress is stopped (and its file completed) first. */
    public void release() {
        synchronized (lock) {
            if (released) {
                return;
            }
            if (state == State.RECORDING || state == State.READY) {
                stop();
            }
            released = true;
            closeWavFile();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    private void joinReader() {
        Thread thread = readerThread;
        readerThread = null;
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fills in the header's sizes and closes the file. */
    private void finishWavFile() {
        if (wavFile == null) {
            return;
        }
        try {
            wavFile.seek(0);
            writeWavHeader(wavFile, sampleRate, payloadSize);
        } catch (IOException e) {
            Log.e(TAG, "could not complete the WAV header: " + e.getMessage());
            state = State.ERROR;
        }
        closeWavFile();
    }

    private void closeWavFile() {
        if (wavFile != null) {
            try {
                wavFile.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.getMessage());
            }
            wavFile = null;
        }
    }

    /** The 44-byte canonical RIFF/WAVE header for 16-bit mono PCM; all numbers little-endian. */
    private static void writeWavHeader(RandomAccessFile out, int sampleRate, long dataSize) throws IOException {
        int byteRate = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8;
        short blockAlign = (short) (CHANNELS * BITS_PER_SAMPLE / 8);
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putIntLE(header, 4, (int) (36 + dataSize));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putIntLE(header, 16, 16);               // size of the fmt chunk
        putShortLE(header, 20, (short) 1);      // PCM
        putShortLE(header, 22, CHANNELS);
        putIntLE(header, 24, sampleRate);
        putIntLE(header, 28, byteRate);
        putShortLE(header, 32, blockAlign);
        putShortLE(header, 34, BITS_PER_SAMPLE);
        putAscii(header, 36, "data");
        putIntLE(header, 40, (int) dataSize);
        out.write(header);
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void putIntLE(byte[] b, int offset, int v) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >> 8);
        b[offset + 2] = (byte) (v >> 16);
        b[offset + 3] = (byte) (v >> 24);
    }

    private static void putShortLE(byte[] b, int offset, short v) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >> 8);
    }
}
