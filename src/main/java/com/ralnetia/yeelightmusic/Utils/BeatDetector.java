/*
 * Turns Visualizer FFT captures of the device's audio output into three beat flags: low (bins
 * below 300 Hz), mid (up to 2500 Hz) and high (up to 10000 Hz). start() opens the Visualizer and
 * registers a listener whose FFT callback goes through feed() into analyze(). analyze() sums each
 * band's bin magnitudes, compares the result with that band's average from the previous window,
 * and sets the band's flag when it is above. Averages are rebuilt once a second from sums and a
 * frame count that analyze() accumulates, and the flags stay set until a caller clears them
 * through the setters.
 */
package com.ralnetia.yeelightmusic.Utils;

import kotlin.jvm.internal.Intrinsics;

import android.media.audiofx.Visualizer;

/**
 * Detects beats of an array of bytes (fft)
 */
public final class BeatDetector {

    /**
     * Set by analyze() when the low band beats and cleared only through setLowBeat; midBeat and
     * highBeat work the same way.
     */
    private boolean lowBeat;
    private boolean midBeat;
    private boolean highBeat;
    private Visualizer visualizer;
    /**
     * Per-band totals of band magnitude (index 0 low, 1 mid, 2 high) since the last once-a-second
     * update.
     */
    private double[] sums;
    /**
     * Per-band mean magnitude of the previous window; starts at -1 so no beat fires before the
     * first update.
     */
    private double[] averages;
    /**
     * Frames analysed since the last update; it is the divisor that turns sums into averages.
     */
    private int frameCount;
    /**
     * Time of the last averages update in milliseconds; start() sets it so the first window begins
     * when capture does.
     */
    private long lastUpdateTime;

    /**
     * Static entry used by the capture listener to pass each FFT array to the private analyze().
     */
    public static final void feed(BeatDetector detector, byte[] bytes) {
        detector.analyze(bytes);
    }

    /**
     * Runs once per FFT frame on the Visualizer callback; any exception, such as an index past the
     * array or a missing visualizer, is swallowed, so a failed frame leaves whatever sums it had
     * already added.
     */
    private final void analyze(byte[] bytes) {
        try {
            // Bin k sits at bytes 2k and 2k+1, so the loops walk index in steps of 2 from bin 1.
            int magnitudeSum = Math.abs(bytes[0]);
            Visualizer source = this.visualizer;
            if (source == null) {
                Intrinsics.throwNpe();
            }

            // Number of frequency bins in one capture
            double binCount = source.getCaptureSize() / 2;
            source = this.visualizer;
            if (source == null) {
                Intrinsics.throwNpe();
            }

            // The sampling rate is in milliHertz; half of it in Hertz is the highest frequency
            int maxFrequency = source.getSamplingRate() / 2000;
            // Width of one bin in Hz, and so the frequency of bin 1 where the low loop starts;
            // e.g. 44100000 mHz and capture size 1024 give 22050 / 512 = 43.07 Hz.
            double frequency = maxFrequency / binCount;
            int index = 2;

            // With 43.07 Hz bins this stops at index 14, after bin 6 (about 258 Hz).
            while (frequency < 300.0D) {
                // A bin's magnitude: the root of its real part squared plus its imaginary part squared.
                magnitudeSum += (int) Math.sqrt(bytes[index] * bytes[index] + bytes[index + 1] * bytes[index + 1]);
                index += 2;
                // index / 2 * maxFrequency is integer arithmetic, giving bin index/2 times the top
                // frequency before the division by binCount.
                frequency = index / 2 * maxFrequency / binCount;
            }

            // The sum covers bytes[0] and bins 1 to index/2 - 1 and is divided by index/2, the
            // number of terms; with 43.07 Hz bins that is bins 0 to 6 over 7.
            double lowMagnitude = (double) magnitudeSum / ((double) index / 2.0D);
            double[] values = this.sums;
            if (this.sums == null) {
                Intrinsics.throwNpe();
            }

            // The frame enters the sum before the comparison, but the average it is compared with
            // is from the previous window, so this frame does not move it.
            values[0] = values[0] + lowMagnitude;
            values = this.averages;
            if (this.averages == null) {
                Intrinsics.throwNpe();
            }

            // A beat needs a magnitude above the average and an average above zero, which skips
            // the -1 starting value and silent windows that average 0.
            if (lowMagnitude > values[0]) {
                values = this.averages;
                if (this.averages == null) {
                    Intrinsics.throwNpe();
                }

                if (values[0] > 0.0D) {
                    this.markLowBeat();
                }
            }

            // index is not reset, so this band continues from the first bin at or above 300 Hz.
            for (magnitudeSum = 0; frequency < 2500.0D; frequency = index / 2 * maxFrequency / binCount) {
                // With 43.07 Hz bins this sums bins 7 to 58 (301 Hz to 2498 Hz) and leaves index
                // at 118.
                magnitudeSum += (int) Math.sqrt(bytes[index] * bytes[index] + bytes[index + 1] * bytes[index + 1]);
                index += 2;
            }

            // The divisor is index/2, the count of bins from 0 to the band's end, which is 59 in
            // the 43.07 Hz example.
            double midMagnitude = (double) magnitudeSum / ((double) index / 2.0D);
            values = this.sums;
            if (this.sums == null) {
                Intrinsics.throwNpe();
            }

            values[1] = values[1] + midMagnitude;
            values = this.averages;
            if (this.averages == null) {
                Intrinsics.throwNpe();
            }

            // Same beat test as the low band, against the mid average.
            if (midMagnitude > values[1]) {
                values = this.averages;
                if (this.averages == null) {
                    Intrinsics.throwNpe();
                }

                if (values[1] > 0.0D) {
                    this.markMidBeat();
                }
            }

            // This band starts from bytes[1], the real part at half the sampling rate in
            // Visualizer FFT output, and also stops at the array's end; index is even and the
            // capture size is even, so index + 1 stays in range.
            for (magnitudeSum = Math.abs(bytes[1]); frequency < 10000.0D && index < bytes.length; frequency = index / 2 * maxFrequency / binCount) {
                magnitudeSum += (int) Math.sqrt(bytes[index] * bytes[index] + bytes[index + 1] * bytes[index + 1]);
                index += 2;
            }

            // With 43.07 Hz bins the loop covers bins 59 to 232 (up to 9991 Hz) and ends at index
            // 466, so the divisor is 233.
            double highMagnitude = (double) magnitudeSum / ((double) index / 2.0D);
            values = this.sums;
            if (this.sums == null) {
                Intrinsics.throwNpe();
            }

            values[2] = values[2] + highMagnitude;
            values = this.averages;
            if (this.averages == null) {
                Intrinsics.throwNpe();
            }

            if (highMagnitude > values[2]) {
                values = this.averages;
                if (this.averages == null) {
                    Intrinsics.throwNpe();
                }

                if (values[2] > 0.0D) {
                    this.markHighBeat();
                }
            }

            // Incremented before the check below, so frameCount is at least 1 whenever it divides
            // the sums.
            ++this.frameCount;
            // Once a second the averages are taken from the sums collected since the last update
            if (System.currentTimeMillis() - this.lastUpdateTime > (long) 1000) {
                values = this.averages;
                if (this.averages == null) {
                    Intrinsics.throwNpe();
                }

                double[] totals = this.sums;
                if (this.sums == null) {
                    Intrinsics.throwNpe();
                }

                // Each average is the band's mean per frame over the window, e.g. a sum of 600
                // over 30 frames gives 20.
                values[0] = totals[0] / (double) this.frameCount;
                values = this.averages;
                if (this.averages == null) {
                    Intrinsics.throwNpe();
                }

                totals = this.sums;
                if (this.sums == null) {
                    Intrinsics.throwNpe();
                }

                values[1] = totals[1] / (double) this.frameCount;
                values = this.averages;
                if (this.averages == null) {
                    Intrinsics.throwNpe();
                }

                totals = this.sums;
                if (this.sums == null) {
                    Intrinsics.throwNpe();
                }

                values[2] = totals[2] / (double) this.frameCount;
                // Resetting the count and sums starts the next window; the averages keep their
                // values until the next update.
                this.frameCount = 0;
                totals = this.sums;
                if (this.sums == null) {
                    Intrinsics.throwNpe();
                }

                totals[0] = (double) 0.0F;
                totals = this.sums;
                if (this.sums == null) {
                    Intrinsics.throwNpe();
                }

                totals[1] = (double) 0.0F;
                totals = this.sums;
                if (this.sums == null) {
                    Intrinsics.throwNpe();
                }

                totals[2] = (double) 0.0F;
                // The next window is timed from here; the check runs only when a frame arrives, so
                // a window can run past 1000 ms if frames are slow.
                this.lastUpdateTime = System.currentTimeMillis();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Called only from the constructor, so a start() after stop() keeps the old sums and averages.
     */
    private final void initialize() {
        this.sums = new double[3];
        this.averages = new double[3];
        double[] values = this.averages;
        if (this.averages == null) {
            Intrinsics.throwNpe();
        }

        values[0] = -1.0D;
        values = this.averages;
        if (this.averages == null) {
            Intrinsics.throwNpe();
        }

        values[1] = -1.0D;
        values = this.averages;
        if (this.averages == null) {
            Intrinsics.throwNpe();
        }

        values[2] = -1.0D;
    }

    private final void markLowBeat() {
        this.lowBeat = true;
    }

    private final void markMidBeat() {
        this.midBeat = true;
    }

    private final void markHighBeat() {
        this.highBeat = true;
    }

    /**
     * analyze() only ever sets the flags, so a caller that polls them passes false here to re-arm
     * a band.
     */
    public final void setLowBeat(boolean lowBeat) {
        this.lowBeat = lowBeat;
    }

    public final boolean getLowBeat() {
        return this.lowBeat;
    }

    public final void setMidBeat(boolean midBeat) {
        this.midBeat = midBeat;
    }

    public final boolean getMidBeat() {
        return this.midBeat;
    }

    public final void setHighBeat(boolean highBeat) {
        this.highBeat = highBeat;
    }

    public final boolean getHighBeat() {
        return this.highBeat;
    }

    /**
     * Attaches to audio session 0, the global output mix, and configures capture before enabling
     * it.
     */
    public final void start() {
        this.visualizer = new Visualizer(0);
        Visualizer capture = this.visualizer;
        if (this.visualizer == null) {
            Intrinsics.throwNpe();
        }

        // The largest capture size gives the narrowest bins; it is set before setEnabled(true)
        // because the Visualizer accepts a new size only while disabled.
        capture.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                Intrinsics.checkParameterIsNotNull(visualizer, "visualizer");
                Intrinsics.checkParameterIsNotNull(bytes, "bytes");
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                Intrinsics.checkParameterIsNotNull(visualizer, "visualizer");
                Intrinsics.checkParameterIsNotNull(bytes, "bytes");
                BeatDetector.feed(BeatDetector.this, bytes);
            }
        };
        capture = this.visualizer;
        if (this.visualizer == null) {
            Intrinsics.throwNpe();
        }

        // Requests callbacks at half the maximum capture rate, with waveform off and FFT on, so
        // only onFftDataCapture receives data.
        capture.setDataCaptureListener(listener, Visualizer.getMaxCaptureRate() / 2, false, true);
        capture = this.visualizer;
        if (this.visualizer == null) {
            Intrinsics.throwNpe();
        }

        capture.setEnabled(true);
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Disables capture and frees the native Visualizer; the field keeps the released object, and
     * start() builds a new one to capture again.
     */
    public final void stop() {
        if (this.visualizer != null) {
            Visualizer capture = this.visualizer;
            if (this.visualizer == null) {
                Intrinsics.throwNpe();
            }

            capture.setEnabled(false);
            capture = this.visualizer;
            if (this.visualizer == null) {
                Intrinsics.throwNpe();
            }

            capture.release();
        }

    }

    /**
     * Sums and averages exist from construction, so analyze() can run as soon as start() registers
     * the listener.
     */
    public BeatDetector() {
        this.initialize();
    }
}
