package companion.misc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Speech made with espeak-ng (voice en-us, 140 words a minute), its 22,050 Hz output resampled to
 * 16 kHz 16-bit PCM.
 */
public final class SpokenInput {
    public static short[] say(String text) throws Exception {
        Process process = new ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "140", "--stdout", text).start();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(wav);
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException("espeak-ng failed");
        }
        byte[] data = wav.toByteArray();
        int count = (data.length - 44) / 2;
        short[] in = new short[count];
        for (int i = 0; i < count; i++) {
            in[i] = (short) ((data[44 + 2 * i] & 0xff) | (data[45 + 2 * i] << 8));
        }
        short[] out = new short[(int) (count * 16000L / 22050)];
        for (int i = 0; i < out.length; i++) {
            double at = i * 22050.0 / 16000;
            int j = (int) at;
            int next = Math.min(j + 1, count - 1);
            out[i] = (short) Math.round(in[j] + (in[next] - in[j]) * (at - j));
        }
        return out;
    }
}
