package online;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client of the online scoreboard, a record store on a server: each request runs on a thread
 * of its own over HTTP, and when its reply is in, or it has failed, command says which request it
 * was, status is 0 for a good reply, and state turns to 1.
 * The server's address is the system property scoreboard.url.
 */
public final class RecordStore2 {
    /** Requests: open a player's record, read the score table, write a record. */
    static final int OPEN = 1;
    static final int READ = 2;
    static final int WRITE = 7;

    /** 1 once the reply of the last request is in. */
    public static volatile int state;
    public static int command;
    /** 0 when the request succeeded. */
    public static int status;

    /** Body of the last good reply. */
    static String reply = "";
    /** Name whose record is open on the server. */
    static String session;

    private static String address;
    private static String key;
    private static String base;
    private static int request;

    public RecordStore2() {
        reset();
    }

    public static void open() {
        address = System.getProperty("scoreboard.url");
        if (address == null) {
            address = "http://scoreboard.example/";
        }
        reset();
    }

    public static void setKey(String k) {
        key = k;
    }

    /** Ends the set-up: every request is sent to the address with the key. */
    public static void commit() {
        base = address + "?key=" + encode(key);
    }

    /** Clears the reply flags before the next request. */
    public static void reset() {
        state = 0;
        command = 0;
        status = 0;
    }

    /** Ends the request under way: its reply, if it still comes, is dropped, and the open record is closed. */
    public static synchronized void finish() {
        request++;
        session = null;
    }

    /** Sends base + query; an OPEN that fails ends the write it was for. */
    static synchronized void send(final int cmd, final String query, final String name) {
        final int id = ++request;
        state = 0;
        new Thread() {
            public void run() {
                String body = get(base + query);
                synchronized (RecordStore2.class) {
                    if (id != request) {
                        return;
                    }
                    if (body != null) {
                        reply = body;
                        if (cmd == OPEN) {
                            session = name;
                        }
                    }
                    command = body == null && cmd == OPEN ? WRITE : cmd;
                    status = body == null ? 1 : 0;
                    state = 1;
                }
            }
        }.start();
    }

    /** The body of a 200 reply, or null. */
    private static String get(String url) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("scoreboard: " + e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Percent-encodes a query value as UTF-8. */
    static String encode(String s) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] b = s.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++) {
                int c = b[i] & 0xFF;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                    out.append((char) c);
                } else {
                    out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (Exception e) {
        }
        return out.toString();
    }
}
