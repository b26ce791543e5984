import java.util.HashMap;
import java.util.Map;

/** Requests for the scoreboard stand-in, written as the game's client writes them. */
final class Scoreboard {
    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : q.split("&")) {
            m.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return m;
    }
}
