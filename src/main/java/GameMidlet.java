import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/** Entry point of the game. */
public class GameMidlet extends MIDlet implements Runnable, CommandListener {

    /**
     * The only music id; startPlayer and stopPlayer ignore any other id.
     */
    private final int ID_SPLASH = 0;

    /** CRC-32 computation variables. */
    private final long IEEE_CRC32_POLYNOMIAL = 0xedb88320L;
    /**
     * One entry for each possible low byte of the running CRC.
     */
    private final int CRC32_TABLE_SIZE = 256;
    /**
     * Filled by buildCrcTable in the constructor; crc32 must not run before that.
     */
    private long[] crcTable = null;

    private GameCanvas canvas = null;
    private GameBoard board = null;
    private RaceScreen race = null;
    private Thread worker = null;
    private Player midiPlayer = null;

    /**
     * Every record helper opens a store here, works on it and closes it, so two helpers must not
     * run at the same time, e.g. from the race worker and the UI thread.
     */
    private RecordStore recordStore = null;
    private RecordEnumeration recordEnum = null;

    private RecordFilter scoreFilter = null;

    private Form nameForm = null;
    private TextField nameField = null;
    private Command submitCommand = null;

    private boolean soundEnabled;
    private boolean vibrationEnabled;

    private int playerFlags = 0;
    private int currentLanguage = -1;

    private boolean cheatEnabled;
    private boolean gameRunning;
    private boolean resuming;

    private int pendingTrackX;
    private int pendingTrackY;
    private int pendingTime;

    public GameMidlet() {
        buildCrcTable();
        canvas = new GameCanvas(this);
        midiPlayer = createPlayer("/splash.mid");

        // Store "0" holds settings, "1" board progress, "2" an unfinished race and "3" best times.
        // When store "0" is empty, sound and vibration both default to on.
        if (hasRecords("0")) {
            loadSettings(loadRecord("0"));
        } else {
            soundEnabled = true;
            vibrationEnabled = true;
        }

        try {
            // getAppProperty returns null when the attribute is absent; the call then throws and
            // cheat mode stays off. Only the exact value "ON" turns it on.
            cheatEnabled = getAppProperty("MIDlet-Cheat").equals("ON");
        } catch (Exception e) {
            cheatEnabled = false;
        }
        // hasRecords("2") tells the board whether an unfinished race can be continued.
        board = new GameBoard(this, canvas, hasRecords("2"), true);
        race = new RaceScreen(this, canvas);
        gameRunning = false;
        canvas.setScreen(board);
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** @see javax.microedition.midlet.MIDlet#startApp() */
    protected final void startApp() {
    }

    /** @see javax.microedition.midlet.MIDlet#pauseApp() */
    protected final void pauseApp() {
    }

    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected final void destroyApp(boolean unconditional) {
        if (board != null) {
            board.release();
            board = null;
        }
        if (race != null) {
            // Only a race still in progress is stored. endRace clears gameRunning and deletes
            // store "2", so a finished race leaves nothing to continue.
            if (gameRunning) {
                saveRecord("2", race.serialize());
            }
            race = null;
        }
        // Settings are written on every exit, including the one through exitGame.
        saveRecord("0", saveSettings());
        AppUtils.releaseTexts();
        stopPlayer(ID_SPLASH);
        worker = null;
        midiPlayer = null;
        recordStore = null;
        recordEnum = null;
        System.gc();
        notifyDestroyed();
    }

    /** @see java.lang.Runnable#run() */
    public final void run() {
        // The handle is dropped because the thread is already running and nothing uses it again.
        worker = null;
        // resuming is true for continueGame, which resumes the race kept in store "2", and false
        // for startRace.
        if (resuming) {
            race.restoreState(loadRecord("2"));
            race.resumeState();
            // Deleted after restoring so the same race cannot be continued twice.
            deleteRecords("2");
        } else {
            race.startRace();
        }
        // Set only after setup finishes, so destroyApp saves race state only once a race exists.
        gameRunning = true;
    }

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(Command, Displayable)
     */
    public final void commandAction(Command c, Displayable d) {
        String text;
        int i;
        // An empty field is ignored and the form stays on screen.
        if (d.equals(nameForm) && nameField.getString().length() > 0) {
            text = nameField.getString();
            StringBuffer name = new StringBuffer();
            for (i = 0; i < text.length(); ++i) {
                // Drops line breaks, U+2029 paragraph separators, code 129 and spaces. A name made
                // only of these is saved as empty.
                if (text.charAt(i) != '\n' && text.charAt(i) != 129 && text.charAt(i) != 8233
                            && text.charAt(i) != ' ') {
                    name.append(text.charAt(i));
                }
            }
            // endRace set the pending values just before it showed the form.
            saveScore(pendingTrackX, pendingTrackY, pendingTime, name.toString());
            // Detached so that commands on the reused form are ignored until endRace attaches it
            // again.
            nameForm.setCommandListener(null);
            canvas.setScreen(board);
            Display.getDisplay(this).setCurrent(canvas);
            startPlayer(ID_SPLASH);
        }
    }

    /** Returns the chosen language, or -1 before one is chosen. */
    public final int getLanguage() {
        return currentLanguage;
    }

    /** Returns the player's flags, handed to each new PlayerCharacter. */
    public final int getPlayerFlags() {
        return playerFlags;
    }

    /** Sets the player's flags. */
    public final void setPlayerFlags(int value) {
        playerFlags = value;
    }

    /** Exits the game. */
    public final void exitGame() {
        destroyApp(true);
    }

    /** Saves game progress. */
    public final void saveProgress(byte[] data) {
        saveRecord("1", data);
    }

    /** Continues last saved game. */
    public final void continueGame() {
        // Stops the music and stores board progress in "1" before the race screen takes over;
        // endRace reads it back.
        prepareSave();
        canvas.setScreen(race);
        // Must be set before the thread starts because run reads it.
        resuming = true;
        worker = new Thread(this);
        worker.start();
    }

    /** Sets the language, loads its texts and starts the music. */
    public final void setLanguage(int language) {
        currentLanguage = language;
        AppUtils.loadTextSet(language);
        startPlayer(ID_SPLASH);
    }

    /** Starts a new race with specified initialization variables. */
    public final void startRace(byte trackX, byte trackY, byte playerSlot, int carFlags, byte opponentCount, byte carModel, boolean raining, boolean quickRace, boolean timeTrial, byte eventId) {
        prepareSave();
        race.setupTrack(trackX, trackY, playerSlot, carFlags, opponentCount, carModel, raining, quickRace, timeTrial, eventId);
        canvas.setScreen(race);
        resuming = false;
        worker = new Thread(this);
        worker.start();
    }

    /** Loads saved progress into the board. */
    public final void reloadProgress() {
        // Reloads board progress from store "1".
        if (hasRecords("1")) {
            board.loadState(loadRecord("1"));
        }
    }

    /** Stops the music. */
    public final void stopPlayer(int music) {
        try {
            // Stops the music whether sound is on or off, so turning sound off silences it. Errors
            // are swallowed; a null player from createPlayer is skipped.
            if (midiPlayer != null) {
                switch (music) {
                    case ID_SPLASH:
                        if (midiPlayer.getState() == Player.STARTED) {
                            midiPlayer.stop();
                        }
                        break;
                }
            }
        } catch (Exception e) {}
    }

    /** Ends the race, updates the board and asks for a name on a new best time. */
    public final void endRace(int trackX, int trackY, boolean quickRace, boolean won, byte eventId, boolean newBest, int time) {
        gameRunning = false;
        // Restores the board as it was saved before the race.
        if (hasRecords("1")) {
            board.loadState(loadRecord("1"));
        }
        // The race is over, so its saved state is removed and it can no longer be continued.
        if (hasRecords("2")) {
            deleteRecords("2");
        }
        if (!quickRace) {
            board.openDialog(eventId, won);
        } else {
            board.restartMenu(false);
        }
        if (newBest) {
            pendingTrackX = trackX;
            pendingTrackY = trackY;
            pendingTime = time;
            // The form is built on the first new best and reused after that; the field takes at
            // most 7 characters.
            if (submitCommand == null) {
                submitCommand = new Command(AppUtils.getText(55), Command.OK, 1);
                nameForm = new Form(AppUtils.getText(94));
                nameField = new TextField(AppUtils.getText(95), "", 7, TextField.ANY);
                nameForm.append(nameField);
                nameForm.addCommand(submitCommand);
            }
            nameField.setString("");
            nameForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(nameForm);
        } else {
            // Without a new best the board comes back at once; otherwise commandAction does this
            // after the name is entered.
            canvas.setScreen(board);
            startPlayer(ID_SPLASH);
        }
    }

    /** Returns a byte []that contains recorded information. */
    public final byte[] loadRecord(String recordName) {
        // Returns the store's first record, or null when the store is empty or any error occurs.
        byte[] data = null;
        try {
            openStore(recordName);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                data = recordEnum.nextRecord();
            }
            closeStore();
        } catch (Exception e) {}
        return data;
    }

    /** Saves data to specified record. */
    public final void saveRecord(String recordName, byte[] data) {
        try {
            openStore(recordName);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            // Overwrites the first record, so each store keeps a single record. On any error,
            // including null data, nothing is written and the caller is not told.
            if (recordEnum.hasNextElement()) {
                recordStore.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            closeStore();
        } catch (Exception e) {}
    }

    /** Deletes the specified record. */
    public final void deleteRecords(String recordName) {
        try {
            // Removes the records but keeps the store itself.
            openStore(recordName);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            for (int i = 0; i < recordEnum.numRecords(); ++i) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }
            closeStore();
        } catch (Exception e) {}
    }

    /** Returns true if specified record store has any record. */
    public final boolean hasRecords(String recordName) {
        boolean hasRecord = false;
        try {
            // Opening creates a missing store, so this check can leave an empty store behind.
            openStore(recordName);
            if (recordStore.getNumRecords() > 0) {
                hasRecord = true;
            }
            closeStore();
        } catch (Exception e) {}
        return hasRecord;
    }

    /** Checks if specified score is a new one. */
    public final boolean isNewBest(final int trackX, final int trackY, int score) {
        boolean hasBetter = false;
        try {
            openStore("3");
            // Bytes 3 and 7 are the low bytes of the big-endian trackX and trackY ints written by
            // saveScore. The byte is sign-extended before the compare, so keys match only within
            // 0..127; e.g. 200 is stored as -56 and never matches.
            scoreFilter = new RecordFilter() {
                private int iTrackX;
                private int iTrackY;
                {
                    iTrackX = trackX;
                    iTrackY = trackY;
                }
                public final boolean matches(byte[] candidate) {
                    if ((candidate[3] == iTrackX) && (candidate[7] == iTrackY)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            recordEnum = recordStore.enumerateRecords(scoreFilter, null, false);
            if (recordEnum.hasNextElement()) {
                byte[] candidate = recordEnum.nextRecord();
                ByteArrayInputStream bin = new ByteArrayInputStream(candidate);
                DataInputStream din = new DataInputStream(bin);
                // Skips the two key ints to reach the stored time.
                AppUtils.skipFully(din, 8L);
                int bestTime = din.readInt();
                // A lower time is better, so this is true only when the stored time is greater; an
                // equal time is not a new best. No stored time also counts as a new best. An error
                // before this point returns false.
                if (bestTime > score) {
                    hasBetter = true;
                }
                bin.close();
            } else {
                hasBetter = true;
            }
            scoreFilter = null;
            closeStore();
        } catch (Exception exception) {}
        return hasBetter;
    }

    /** Saves the score with the player's name. */
    public final void saveScore(final int trackX, final int trackY, int score, String name) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(trackX);  // [0][1][2][3]
            dout.writeInt(trackY);  // [4][5][6][7]
            dout.writeInt(score);   // [8][9][10][11]
            // writeUTF adds a two-byte length before the name; e.g. "ABC" makes a 17-byte record.
            dout.writeUTF(name);
            byte[] data = bout.toByteArray();
            bout.close();
            openStore("3");
            // Same key match as in isNewBest.
            scoreFilter = new RecordFilter() {
                private int iTrackX;
                private int iTrackY;
                {
                    iTrackX = trackX;
                    iTrackY = trackY;
                }
                public final boolean matches(byte[] candidate) {
                    if ((candidate[3] == iTrackX) && (candidate[7] == iTrackY)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            recordEnum = recordStore.enumerateRecords(scoreFilter, null, false);
            if (recordEnum.hasNextElement()) {
                // Replaces the matching record, keeping one best time for each trackX and trackY pair.
                recordStore.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            scoreFilter = null;
            closeStore();
        } catch (Exception e) {}
    }

    /** Loads time records. */
    public final String[] loadScore(final int trackX, final int trackY) {
        // On an error, entries not yet reached stay null.
        String[] records = new String[2];
        try {
            openStore("3");
            scoreFilter = new RecordFilter() {
                private int iTrackX;
                private int iTrackY;
                {
                    iTrackX = trackX;
                    iTrackY = trackY;
                }
                public final boolean matches(byte[] candidate) {
                    if ((candidate[3] == iTrackX) && (candidate[7] == iTrackY)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            recordEnum = recordStore.enumerateRecords(scoreFilter, null, false);
            if (recordEnum.hasNextElement()) {
                byte[] candidate = recordEnum.nextRecord();
                ByteArrayInputStream bin = new ByteArrayInputStream(candidate);
                DataInputStream din = new DataInputStream(bin);
                AppUtils.skipFully(din, 8L);
                records[0] = AppUtils.formatTime(din.readInt());
                records[1] = din.readUTF();
                bin.close();
            } else {
                // Placeholders shown when no time is stored for this pair.
                records[0] = "--:--";
                records[1] = "";
            }
            scoreFilter = null;
            closeStore();
        } catch (Exception exception) {}
        return records;
    }

    /** Returns true if cheat mode is turned on. */
    public final boolean isCheatEnabled() {
        return cheatEnabled;
    }

    /**
     * Returns true if sound is enabled.
     * @return true if sound is enabled, false if it is muted.
     */
    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    /** Sets the sound state. */
    public final void setSoundEnabled(boolean state) {
        soundEnabled = state;
    }

    /** Resets game progress. */
    public final void resetProgress() {
        playerFlags = 0;
        deleteRecords("1");
    }

    /** Deletes stored best times. */
    public final void clearScores() {
        deleteRecords("3");
    }

    /** Starts music. */
    public final void startPlayer(int music) {
        try {
            if (soundEnabled) {
                switch (music) {
                    case ID_SPLASH:
                        midiPlayer.realize();
                        midiPlayer.start();
                        break;
                }
            }
        } catch (Exception e) {}
    }

    private Player createPlayer(String path) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            // Prefetched once here so that later start calls have less to do. Returns null when
            // the resource is missing or cannot be played.
            player.prefetch();
        } catch (Exception e) {
            return null;
        }
        return player;
    }

    /** Stops the music and saves the board's progress. */
    private void prepareSave() {
        stopPlayer(ID_SPLASH);
        saveProgress(board.saveState());
        System.gc();
    }

    /** Returns MIDlet version name. */
    public final String getVersionText() {
        // Prefixes the MIDlet-Version attribute with "v".
        return AppUtils.formatMessage("{0}{1}", new Object[] {"v", getAppProperty("MIDlet-Version") });
    }

    /** Sets game properties to saved state. */
    public final void loadSettings(byte[] data) {
        try {
            // Byte 0 is sound and byte 1 is vibration. Reading stops at the first failure, and
            // fields not reached keep their values.
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            soundEnabled = din.readBoolean();    //[0]
            vibrationEnabled = din.readBoolean();//[1]
            bin.close();
        } catch (Exception exception) {}
    }

    /** Return byte [] contain game's properties to save. */
    public final byte[] saveSettings() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeBoolean(soundEnabled);     // [0]
            dout.writeBoolean(vibrationEnabled); // [1]
            data = bout.toByteArray();
            bout.close();
        } catch (Exception exception) {}
        return data;
    }

    /** Builds the CRC-32 lookup table. */
    public final void buildCrcTable() {
        // Reflected table-driven CRC-32. Each entry is its index shifted right eight times, XORed
        // with the polynomial whenever the dropped bit is 1.
        crcTable = new long[CRC32_TABLE_SIZE];
        for (int i = 0; i < CRC32_TABLE_SIZE; i++) {
            long value = i;
            for (int j = 0; j < 8; j++) {
                if ((value & 1) > 0) {
                    value = (value >> 1) ^ IEEE_CRC32_POLYNOMIAL;
                } else {
                    value = value >> 1;
                }
            }
            crcTable[i] = value;
        }
    }

    /** Computes the CRC-32 of the first size values. */
    public final long crc32(int[] data, int size) {
        // Standard CRC-32: start from all ones and invert the result. Ints holding the ASCII codes
        // of "123456789" give 0xCBF43926.
        return (crcUpdate(0xffffffffL, data, size) ^ 0xffffffffL);
    }

    private long crcUpdate(long crc, int[] data, int size) {
        long result = crc;
        int iData;
        for (int i = 0; i < size; i++) {
            // Only the low 8 bits of each int are used, so every element counts as one byte. The
            // running value stays within 32 bits because it starts non-negative and only shifts
            // right.
            iData = (int) ((result ^ data[i]) & 0xFF);
            result = (result >> 8) ^ crcTable[iData];
        }
        return result;
    }

    private void openStore(String recordName) throws Exception {
        // The true flag creates the store when it does not exist.
        recordStore = RecordStore.openRecordStore(recordName, true);
    }

    private void closeStore() throws Exception {
        // Both fields are cleared so that the next helper starts fresh.
        recordStore.closeRecordStore();
        recordEnum = null;
        recordStore = null;
    }

}
