package online;

/** The online table of the five best scores; each line of a read reply is a name, a tab and a score. */
public final class HighScoreTable {

    public HighScoreTable(RecordStore2 store) {
    }

    /** Reads a table from the server. */
    public static void select(int table) {
        RecordStore2.send(RecordStore2.READ, "&op=scores&table=" + table, null);
    }

    public static String nameAt(int i) {
        return field(i, 0);
    }

    public static String scoreAt(int i) {
        return field(i, 1);
    }

    /** Submits a score; text is the score's digits as the game shows them. */
    public static void addRecord(String name, int score, String text) {
        RecordStore2.send(RecordStore2.WRITE, "&op=submit&name=" + RecordStore2.encode(name) + "&score=" + score
                + "&text=" + RecordStore2.encode(text), name);
    }

    /** Field f of line i of the last reply; throws when the reply has no such line. */
    private static String field(int i, int f) {
        String reply = RecordStore2.reply;
        int start = 0;
        while (--i >= 0) {
            start = reply.indexOf('\n', start) + 1;
            if (start == 0) {
                throw new IllegalArgumentException("no line");
            }
        }
        int end = reply.indexOf('\n', start);
        String line = end < 0 ? reply.substring(start) : reply.substring(start, end);
        int tab = line.indexOf('\t');
        return f == 0 ? line.substring(0, tab) : line.substring(tab + 1);
    }
}
