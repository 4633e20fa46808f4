package com.torsazo.be.streaming.speex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import companion.misc.SpokenInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xiph.speex.SpeexDecoder;

@RunWith(RobolectricTestRunner.class)
public class SpeexWrapperTest {
    @Test
    public void speechEncodesToWidebandFramesThatDecodeBack() throws Exception {
        short[] speech = SpokenInput.say("call bob");
        SpeexWrapper wrapper = new SpeexWrapper(SpeexBand.WIDEBAND, 8, SpeexWrapperMode.ENCODE);
        assertEquals(320, wrapper.GetInputFrameSize());
        assertEquals(70, wrapper.GetOutputFrameSize());

        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(1, 16000, 1, false);
        int frames = speech.length / 320;
        double[] in = new double[frames];
        double[] out = new double[frames];
        short[] frame = new short[320];
        byte[] encoded = new byte[200];
        short[] decoded = new short[320];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(speech, f * 320, frame, 0, 320);
            assertEquals(70, wrapper.Encode(frame, encoded, 320));
            decoder.processData(encoded, 0, 70);
            assertEquals(320, decoder.getProcessedData(decoded, 0));
            in[f] = rms(frame);
            out[f] = rms(decoded);
        }
        wrapper.delete();
        // The decoded loudness follows the spoken input frame by frame.
        assertTrue(correlation(in, out) > 0.9);
    }

    private static double rms(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        return Math.sqrt(sum / samples.length);
    }

    private static double correlation(double[] a, double[] b) {
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return ab / Math.sqrt(aa * bb);
    }
}
