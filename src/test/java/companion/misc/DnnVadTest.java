package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsazo.be.speech.vad.jni.DnnVoiceDetector;
import com.torsazo.be.speech.vad.jni.VoiceEventInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnnVadTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private DnnVoiceDetector detector;

    @Before
    public void setUp() throws Exception {
        // As SpeechService.initDnnVad does: unpack vadconfig, then init from it.
        String dir = work.getRoot() + "/vadconfig";
        ModelExtractor.extract(RuntimeEnvironment.getApplication(), Res.ModelType.vadconfig, dir);
        DnnVad.init(dir);
        detector = DnnVad.newDetector(new VoiceEventInterface() {
            @Override
            public void OnSpeechDetected(int position) {
                events.add("speech@" + position);
            }

            @Override
            public void OnShortpauseDetected(int position) {
                events.add("pause@" + position);
            }

            @Override
            public void OnSilenceDetected(int position) {
                events.add("silence@" + position);
            }
        });
    }

    /** Feeds 20 ms frames of 16 kHz PCM: a sine of the amplitude, or zeros. */
    private void feed(int milliseconds, int amplitude) {
        for (int t = 0; t < milliseconds; t += 20) {
            byte[] frame = new byte[640];
            for (int i = 0; i < 320; i++) {
                short s = (short) (amplitude * Math.sin(i * 2 * Math.PI * 300 / 16000));
                frame[2 * i] = (byte) s;
                frame[2 * i + 1] = (byte) (s >> 8);
            }
            detector.ProcessSpeechFrameAsByte(frame, frame.length);
        }
    }

    @Test
    public void speechThenSilenceReportsBothWithPositions() {
        feed(200, 0);
        feed(400, 4000);
        feed(1000, 0);
        assertEquals("speech@200", events.get(0));
        assertEquals("silence@600", events.get(events.size() - 1));
    }

    @Test
    public void silenceAloneReportsNothing() {
        feed(2000, 0);
        assertTrue(events.isEmpty());
    }

    @Test
    public void shortGapIsAPauseNotSilence() {
        feed(300, 4000);
        feed(400, 0);
        feed(300, 4000);
        assertEquals(List.of("speech@0", "pause@300"), events);
    }
}
