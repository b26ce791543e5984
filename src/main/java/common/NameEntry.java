package common;

/**
 * Name entry on a phone keypad: pressing a digit key again within a second steps its letter to the
 * next one on that key (2 gives A, B, C, 2); another key, or finish, keeps the letter.
 */
public final class NameEntry {
    private static final String[] KEYS = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static final int MAX_LENGTH = 9;

    public static StringBuffer text = new StringBuffer();
    /** Position of the letter being stepped, or text.length() when there is none. */
    private static int caret;
    private static char lastKey;
    private static int tap;
    private static long lastTime;

    public NameEntry() {
        start();
    }

    public static void start() {
        text.setLength(0);
        caret = 0;
        lastKey = 0;
    }

    public static int cursor() {
        return caret;
    }

    public static void type(char c) {
        long now = System.currentTimeMillis();
        if (c >= '0' && c <= '9' && c == lastKey && now - lastTime < 1000) {
            String letters = KEYS[c - '0'];
            tap = (tap + 1) % letters.length();
            text.setCharAt(caret, letters.charAt(tap));
        } else {
            finish();
            if (text.length() >= MAX_LENGTH || c < ' ') {
                return;
            }
            if (c >= '0' && c <= '9') {
                tap = 0;
                lastKey = c;
                text.append(KEYS[c - '0'].charAt(0));
            } else {
                text.append(Character.toUpperCase(c));
                caret++;
            }
        }
        lastTime = now;
    }

    /** Keeps the letter being stepped; the next press starts a new one. */
    public static void finish() {
        caret = text.length();
        lastKey = 0;
    }
}
