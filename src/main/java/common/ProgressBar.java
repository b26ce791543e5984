package common;

/** The loading bar: each call of isLoading is one loading stage, 1 to 6. */
public final class ProgressBar {
    public static int stage;
    /** Filled width, out of 64 pixels. */
    public static int barWidth;

    public ProgressBar() {
        stage = 0;
        barWidth = 0;
    }

    /** Moves to the next stage and returns true, or returns false once stage 6 is done. */
    public static boolean isLoading() {
        if (stage >= 6) {
            return false;
        }
        stage++;
        barWidth = (stage << 6) / 6;
        return true;
    }
}
