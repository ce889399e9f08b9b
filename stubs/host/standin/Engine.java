// Stand-in for the game's native engine (libnative-activity): the shadows beside this file route
// every native method here. Each call is recorded in order with its arguments; the answers the
// engine would give are fields a run may set.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Engine {
    private static final List<String> calls = new ArrayList<>();
    private static final Map<Integer, Integer> obbProgressStatus = new HashMap<>();

    public static int supportedPlatform;
    public static int legacyBackKey;
    public static int lowPowerMode;
    public static int highPowerMode;
    public static int terminated;

    static {
        reset();
    }

    private Engine() {}

    public static synchronized void reset() {
        calls.clear();
        obbProgressStatus.clear();
        supportedPlatform = 1;
        legacyBackKey = 1;
        lowPowerMode = 0;
        highPowerMode = 0;
        terminated = 0;
    }

    static synchronized void record(String name, Object... args) {
        List<String> texts = new ArrayList<>();
        for (Object arg : args) texts.add(String.valueOf(arg));
        calls.add(name + "(" + String.join(", ", texts) + ")");
    }

    /** Every call so far, in order, as name(arg, ...). */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of one native method, in order. */
    public static synchronized List<String> calls(String name) {
        return calls.stream().filter(c -> c.startsWith(name + "(")).collect(Collectors.toList());
    }

    public static synchronized void clear() {
        calls.clear();
    }

    static synchronized void setObbProgress(int index, int status) {
        obbProgressStatus.put(index, status);
    }

    static synchronized int obbProgressStatus(int index) {
        return obbProgressStatus.getOrDefault(index, 0);
    }

    static int copy(File src, File dst) {
        try {
            File[] children = src.listFiles();
            if (children != null) {
                Files.createDirectories(dst.toPath());
                for (File child : children) {
                    if (copy(child, new File(dst, child.getName())) == 0) return 0;
                }
            } else {
                Files.createDirectories(dst.toPath().toAbsolutePath().getParent());
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The text without the characters outside the Basic Multilingual Plane (emoji among them). */
    static String cutEmoji(String text) {
        StringBuilder kept = new StringBuilder();
        text.codePoints().filter(Character::isBmpCodePoint).forEach(kept::appendCodePoint);
        return kept.toString();
    }
}
