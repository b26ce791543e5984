import common.SaveFile;

/** The settings record as saveSettings writes it, read back field by field in that order. */
final class Settings {
    int lastScore;
    int[] scores = new int[5];
    String[] names = new String[5];
    String playerName;
    boolean musicOn;
    int soundVolume;
    boolean vibrationOn;
    int unlockedLevel;
    boolean[] achievements = new boolean[7];

    static Settings read() throws Exception {
        SaveFile file = new SaveFile("tcopdb");
        if (!file.load()) {
            throw new AssertionError("no settings saved");
        }
        Settings s = new Settings();
        s.lastScore = file.in.readInt();
        for (int i = 0; i < 5; i++) {
            s.scores[i] = file.in.readInt();
            s.names[i] = file.in.readUTF();
        }
        s.playerName = file.in.readUTF();
        s.musicOn = file.in.readBoolean();
        s.soundVolume = file.in.readInt();
        s.vibrationOn = file.in.readBoolean();
        s.unlockedLevel = file.in.readInt();
        for (int i = 7; --i >= 0;) {
            s.achievements[i] = file.in.readBoolean();
        }
        if (file.in.available() != 0) {
            throw new AssertionError("record longer than its fields");
        }
        return s;
    }
}
