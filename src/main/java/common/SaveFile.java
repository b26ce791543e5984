package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/** Record 1 of a record store: out collects a record to write, load reads it into in. */
public final class SaveFile {
    public String name;
    public ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public DataOutputStream out = new DataOutputStream(bytes);
    public DataInputStream in;

    public SaveFile(String name) {
        this.name = name;
    }

    /** False when the store or its record 1 does not exist. */
    public boolean load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }
}
