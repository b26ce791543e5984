package online;

/**
 * The player's ranks on the server. A save takes two requests: the first opens the player's record
 * (command 1), and the save made again once that reply is in writes the ranks (command 7).
 */
public final class RankTable {

    public RankTable(RecordStore2 store) {
    }

    public static void save(String name, String ranks) {
        if (name.equals(RecordStore2.session)) {
            RecordStore2.send(RecordStore2.WRITE, "&op=ranks&name=" + RecordStore2.encode(name) + "&ranks="
                    + RecordStore2.encode(ranks), name);
        } else {
            RecordStore2.send(RecordStore2.OPEN, "&op=open&name=" + RecordStore2.encode(name), name);
        }
    }
}
