package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineRecognizerTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    private final OfflineRecognizer recognizer = OfflineRecognizer.getInstance();
    private final String[] options = {"option"};
    private String dir;

    @Before
    public void setUp() throws Exception {
        // As SpeechService.loadOfflineRecognizer does.
        dir = work.getRoot() + "/torsazo_recognizer";
        recognizer.setPath(dir);
        if (ModelExtractor.extract(RuntimeEnvironment.getApplication(), Res.ModelType.model, dir)) {
            recognizer.load();
        }
    }

    /** As SpeechService.updateVocabulary does; false when the lists were refused. */
    private boolean update(String[] contacts, boolean force) {
        if (!recognizer.needsUpdate(contacts, null, null, options, force)) {
            return false;
        }
        boolean checked = recognizer.checkLists(contacts, null, null) && recognizer.checkContacts(contacts);
        if (checked) {
            recognizer.compile();
            recognizer.reloadModel();
        }
        return checked;
    }

    @Test
    public void compiledContactsAreRecognised() throws Exception {
        assertTrue(update(new String[] {"Alice", "Bob", "Carol"}, true));
        assertEquals("call bob", recognizer.recognize(SpokenInput.say("call bob"), false));
        // As SpeechService.updateKeywords does: an applied keyword scene joins the grammar.
        assertTrue(recognizer.hasKeywordChange("music", new String[] {"next song"}));
        recognizer.applyKeywords("music");
        assertEquals("next song", recognizer.recognize(SpokenInput.say("next song"), false));
    }

    @Test
    public void sameListsNeedNoUpdateWithoutForce() {
        String[] contacts = {"alice", "bob"};
        assertTrue(update(contacts, true));
        assertFalse(recognizer.needsUpdate(contacts.clone(), null, null, options, false));
        assertTrue(recognizer.needsUpdate(new String[] {"alice"}, null, null, options, false));
    }

    @Test
    public void nameWithoutPronunciationIsLeftOut() throws Exception {
        assertTrue(update(new String[] {"alice", "Zxqvbrt"}, true));
        String grammar = new String(Files.readAllBytes(new File(dir, "grammar.jsgf").toPath()), "UTF-8");
        assertTrue(grammar.contains("<name> = alice;"));
        // A list of nothing but such names is refused.
        assertFalse(update(new String[] {"Zxqvbrt"}, true));
    }
}
