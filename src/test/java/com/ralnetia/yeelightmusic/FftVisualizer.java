/*
 * The constructor installs a source that answers the app's sampling-rate and FFT queries.
 * setDataCaptureListener records which instance the app registered with. The two static methods
 * report the limits the app may check before it sets up a capture. Tests drive captures by writing
 * frame and calling triggerDataCapture on last.
 */
package com.ralnetia.yeelightmusic;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The host's Visualizer: Robolectric's, plus the capture size range and rate it leaves unset, and
 * FFT frames: each capture gives {@code frame}. The last one the app set up is kept in {@code last}.
 */
@Implements(Visualizer.class)
public class FftVisualizer extends ShadowVisualizer {
    public static FftVisualizer last;
    /**
     * Static and volatile because the test thread replaces it while captures read it. getFft
     * copies fft.length bytes, so buffers of up to 1024 bytes are filled.
     */
    public static volatile byte[] frame = new byte[1024];

    public FftVisualizer() {
        setSource(new VisualizerSource() {
            @Override
            public int getSamplingRate() {
                // Visualizer reports sampling rates in milliHertz, so this is 44.1 kHz.
                return 44100000;
            }

            @Override
            public int getFft(byte[] fft) {
                System.arraycopy(frame, 0, fft, 0, fft.length);
                return Visualizer.SUCCESS;
            }
        });
    }

    @Implementation
    @Override
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        // Set before the listener is registered, so a test that has waited for music mode can
        // trigger captures on this instance.
        last = this;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        // The upper bound, 1024, matches frame's length.
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        // Also in milliHertz, so at most 20 captures a second.
        return 20000;
    }
}
