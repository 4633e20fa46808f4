package companion.misc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the speech SDK's native offline grammar recognizer ("torsazo_recognizer"), over
 * Debian's pocketsphinx with its default US-English model. compile() writes a JSGF grammar into the
 * model folder from the model archive's command words (commands.txt: a slot, then the words said
 * before an entry of that slot's list), the contact, app and voice-action lists and the applied
 * keyword and page scenes. pocketsphinx refuses a grammar with a word its dictionary lacks, so
 * entries with such a word are left out, and a list left empty is refused by the checks.
 * Recognition writes the PCM as a 16 kHz WAV file and runs pocketsphinx_continuous on it.
 */
public class OfflineRecognizer {
    public static final String DICTIONARY = "/usr/share/pocketsphinx/model/en-us/cmudict-en-us.dict";
    private static final String COMMANDS = "commands.txt";
    private static final OfflineRecognizer instance = new OfflineRecognizer();
    private static Set<String> dictionary;

    private String path;
    private Map<String, String> commands;
    private String[][] requested;
    private String[][] compiledRequest;
    private List<String> contacts = new ArrayList<String>();
    private List<String> apps = new ArrayList<String>();
    private List<String> actions = new ArrayList<String>();
    private final Scene keywords = new Scene();
    private final Scene pages = new Scene();
    private boolean compiled;
    private File grammar;
    private File contactGrammar;

    /** Lists offered per scene, and the one scene applied to the grammar. */
    private static final class Scene {
        final Map<String, String[]> offered = new HashMap<String, String[]>();
        String applied;
        String[] list = new String[0];

        boolean change(String scene, String[] offer) {
            offered.put(scene, offer.clone());
            return !scene.equals(applied) || !Arrays.equals(offer, list);
        }

        void apply(String scene) {
            applied = scene;
            list = offered.containsKey(scene) ? offered.get(scene) : new String[0];
        }
    }

    public static OfflineRecognizer getInstance() {
        return instance;
    }

    public synchronized void setPath(String path) {
        this.path = path;
        commands = null;
    }

    /**
     * Reads the command words of the model archive unpacked into the path.
     */
    public synchronized void load() throws IOException {
        Map<String, String> words = new LinkedHashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(path, COMMANDS)), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+", 2);
                List<String> kept = parts.length == 2 && !parts[0].startsWith("#")
                        ? filter(parts[1].split("\\s+")) : new ArrayList<String>();
                if (!kept.isEmpty()) {
                    words.put(parts[0], alternatives(kept));
                }
            }
        } finally {
            reader.close();
        }
        commands = words;
    }

    /**
     * True when forced or when the lists differ from those last compiled.
     */
    public synchronized boolean needsUpdate(String[] contactList, String[] appList, String[] voiceActionList,
                                            String[] options, boolean force) {
        requested = new String[][] {copy(contactList), copy(appList), copy(voiceActionList), copy(options)};
        return force || !Arrays.deepEquals(requested, compiledRequest);
    }

    /**
     * Keeps the entries of the lists that can be compiled. Refuses when a list given with entries is
     * left empty, or when there is nothing at all to compile.
     */
    public synchronized boolean checkLists(String[] contactList, String[] appList, String[] voiceActionList) {
        contacts = filter(contactList);
        apps = filter(appList);
        actions = filter(voiceActionList);
        return !(leftEmpty(contactList, contacts) || leftEmpty(appList, apps) || leftEmpty(voiceActionList, actions)
                || contacts.isEmpty() && apps.isEmpty() && actions.isEmpty());
    }

    public synchronized boolean checkContacts(String[] contactList) {
        contacts = filter(contactList);
        return !leftEmpty(contactList, contacts);
    }

    /**
     * Writes grammar.jsgf (every rule) and, when there are contacts, contacts.jsgf (a contact with
     * or without its command words) into the path.
     */
    public synchronized void compile() {
        try {
            if (commands == null) {
                load();
            }
            List<String> rules = new ArrayList<String>();
            StringBuilder body = new StringBuilder();
            String names = "<name> = " + alternatives(contacts) + ";\n";
            String contactWords = commands.containsKey("contact") ? "(" + commands.get("contact") + ") " : "";
            if (!contacts.isEmpty()) {
                body.append(names).append("<contact> = ").append(contactWords).append("<name>;\n");
                rules.add("<contact>");
            }
            if (!apps.isEmpty()) {
                String app = commands.containsKey("app") ? "(" + commands.get("app") + ") " : "";
                body.append("<app> = ").append(app).append("(").append(alternatives(apps)).append(");\n");
                rules.add("<app>");
            }
            addRule(body, rules, "action", actions);
            addRule(body, rules, "keyword", filter(keywords.list));
            addRule(body, rules, "page", filter(pages.list));
            if (rules.isEmpty()) {
                throw new IllegalStateException("nothing to compile");
            }
            File next = new File(path, "grammar.jsgf");
            write(next, "public <command> = " + join(rules, " | ") + ";\n" + body);
            File nextContacts = new File(path, "contacts.jsgf");
            nextContacts.delete();
            if (!contacts.isEmpty()) {
                String optional = contactWords.isEmpty() ? "" : "[" + contactWords.trim() + "] ";
                write(nextContacts, "public <contact> = " + optional + "<name>;\n" + names);
            }
            compiledRequest = requested;
            compiled = true;
        } catch (IOException e) {
            throw new IllegalStateException("Can't compile the offline grammar", e);
        }
    }

    /**
     * Makes the grammar compiled last the one recognition uses.
     */
    public synchronized void reloadModel() {
        if (!compiled) {
            throw new IllegalStateException("no compiled grammar");
        }
        grammar = new File(path, "grammar.jsgf");
        File contactFile = new File(path, "contacts.jsgf");
        contactGrammar = contactFile.isFile() ? contactFile : null;
    }

    public synchronized boolean hasKeywordChange(String keywordScene, String[] keywordList) {
        return keywords.change(keywordScene, keywordList);
    }

    public synchronized void applyKeywords(String keywordScene) {
        keywords.apply(keywordScene);
        recompile();
    }

    public synchronized boolean hasPageChange(String pageScene, String[] pageList) {
        return pages.change(pageScene, pageList);
    }

    public synchronized void applyPageSpecific(String pageScene) {
        pages.apply(pageScene);
        recompile();
    }

    /**
     * Recognizes 16 kHz 16-bit PCM against the loaded grammar, or against the contacts only (the
     * CONTACT task). Gives "" when nothing in the grammar was heard.
     */
    public String recognize(short[] pcm, boolean contactOnly) throws IOException {
        File file;
        synchronized (this) {
            file = contactOnly ? contactGrammar : grammar;
        }
        if (file == null) {
            throw new IllegalStateException(contactOnly ? "no contact grammar loaded" : "no grammar loaded");
        }
        return transcribe(pcm, file);
    }

    /**
     * Runs pocketsphinx_continuous on 16 kHz 16-bit PCM against a JSGF grammar and gives the words
     * it heard.
     */
    public static String transcribe(short[] pcm, File jsgf) throws IOException {
        File wav = File.createTempFile("utterance", ".wav");
        try {
            writeWav(wav, pcm);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(),
                    "-jsgf", jsgf.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            String out = new String(readAll(process.getInputStream()), "UTF-8");
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException("pocketsphinx_continuous failed on " + jsgf);
            }
            return out.trim().replaceAll("\\s+", " ");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        } finally {
            wav.delete();
        }
    }

    /**
     * True when every word of the phrase has a pronunciation in pocketsphinx's dictionary.
     */
    public static boolean canSay(String phrase) {
        Set<String> words = dictionary();
        String[] tokens = normalize(phrase).split(" ");
        for (String token : tokens) {
            if (!token.matches("[a-z'\\-]+") || !words.contains(token)) {
                return false;
            }
        }
        return true;
    }

    private void recompile() {
        if (compiled) {
            compile();
            reloadModel();
        }
    }

    private static synchronized Set<String> dictionary() {
        if (dictionary == null) {
            Set<String> words = new HashSet<String>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(DICTIONARY), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int end = line.indexOf(' ');
                        String word = end < 0 ? line : line.substring(0, end);
                        int variant = word.indexOf('(');
                        words.add(variant < 0 ? word : word.substring(0, variant));
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("pocketsphinx's dictionary is missing: " + DICTIONARY, e);
            }
            dictionary = words;
        }
        return dictionary;
    }

    private static List<String> filter(String[] list) {
        Set<String> kept = new LinkedHashSet<String>();
        if (list != null) {
            for (String entry : list) {
                if (entry != null && canSay(entry)) {
                    kept.add(normalize(entry));
                }
            }
        }
        return new ArrayList<String>(kept);
    }

    private static boolean leftEmpty(String[] given, List<String> kept) {
        return given != null && given.length > 0 && kept.isEmpty();
    }

    private static void addRule(StringBuilder body, List<String> rules, String name, List<String> phrases) {
        if (!phrases.isEmpty()) {
            body.append('<').append(name).append("> = ").append(alternatives(phrases)).append(";\n");
            rules.add("<" + name + ">");
        }
    }

    private static String alternatives(List<String> phrases) {
        return join(phrases, " | ");
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(part);
        }
        return out.toString();
    }

    private static String normalize(String phrase) {
        return phrase.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static String[] copy(String[] list) {
        return list == null ? null : list.clone();
    }

    private static void write(File file, String rules) throws IOException {
        file.getParentFile().mkdirs();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write("#JSGF V1.0;\ngrammar torsazo;\n" + rules);
        } finally {
            writer.close();
        }
    }

    private static void writeWav(File file, short[] pcm) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            int bytes = pcm.length * 2;
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(32000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (short sample : pcm) {
                out.writeShort(Short.reverseBytes(sample));
            }
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
