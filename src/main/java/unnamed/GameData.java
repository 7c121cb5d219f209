/*
 * Keeps a five-entry high score table plus settings bytes in one record store. The constructor
 * makes sure the store exists with at least one record, load reads records 1 to 9 or rebuilds
 * them, addScore inserts into the table in memory and calls save, and save writes all nine records
 * back. Record 1 is a flag that must be 1, records 2 to 6 hold the names, 7 the packed scores, 8
 * the settings and 9 extra.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameData {

    public RecordStore store = null;
    public byte[][] names = new byte[5][7];
    public int[] scores = new int[5];
    public byte[] settings = new byte[4];
    public byte[] extra = new byte[10];

    public GameData() {
        try {
            store = RecordStore.openRecordStore("MARSrecord", true);
            RecordEnumeration re;
            // A new store gets one record holding 0, so the next load sees a flag other than 1 and
            // rebuilds the full layout.
            if ((re = store.enumerateRecords(null, null, false)).numRecords() == 0) {
                byte[] temp = {0};
                store.addRecord(temp, 0, temp.length);
            }
            re.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void addScore(int Score, byte[] nameIndexes) {
        System.out.println("adding score");
        int position = 0;
        // Scanning from the bottom finds the lowest-ranked entry that beats Score and inserts just
        // below it: with scores 500, 300, 100, 0, 0 and Score 200 the scan stops at index 1,
        // position becomes 2, entries 2 and 3 shift down, and the table becomes 500, 300, 200,
        // 100, 0. An equal score does not beat it, so a new score ranks above an equal one.
        for (int i = 4; i >= 0; --i) {
            System.out.println("checking " + i + " " + scores[i]);
            if (scores[i] > Score) {
                position = i + 1;
                break;
            }
        }
        System.out.println("found position " + position);
        for (int i = 4; i > position; --i) {
            if (i > 0) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
                System.out.println("moved from " + (i - 1) + " to " + i);
            }
        }
        scores[position] = Score;
        names[position] = nameIndexes;
        save();
    }

    public final void load() {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("MARSrecord", false);
            byte[] b;
            // A missing record or a read error also ends in resetStore, through the catch below.
            // The store is closed first in each case, since an open store cannot be deleted.
            if ((b = record.getRecord(1))[0] != 1) {
                record.closeRecordStore();
                resetStore();
            } else {
                for (int i = 0; i < 5; ++i) {
                    names[i] = record.getRecord(i + 2);
                }
                byte[] scoreBytes = record.getRecord(7);
                // each score is stored as two base-128 digits
                for (int q = 0; q < 5; ++q) {
                    // Decoding example: bytes 2 and 44 give 2 * 128 + 44 = 300.
                    scores[q] = scoreBytes[q * 2] * 128 + scoreBytes[q * 2 + 1];
                }
                settings = record.getRecord(8);
                extra = record.getRecord(9);
                record.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("load all: " + e);
            try {
                record.closeRecordStore();
            } catch (Exception ex) {
            }
            resetStore();
        }
    }

    public final void save() {
        System.out.println("saving all");
        try {
            RecordStore store = RecordStore.openRecordStore("MARSrecord", false);
            byte[] flag = new byte[1];
            flag[0] = 1;
            System.out.println("saving names");
            store.setRecord(1, flag, 0, flag.length);
            System.out.println("1");
            store.setRecord(2, names[0], 0, names[0].length);
            System.out.println("2");
            store.setRecord(3, names[1], 0, names[1].length);
            System.out.println("3");
            store.setRecord(4, names[2], 0, names[2].length);
            System.out.println("4");
            store.setRecord(5, names[3], 0, names[3].length);
            System.out.println("5");
            store.setRecord(6, names[4], 0, names[4].length);
            System.out.println("end saving names");
            byte[] scoreBytes = new byte[scores.length * 2];
            for (int i = 0; i < scores.length; ++i) {
                // Each score is stored as its quotient and remainder by 128, the inverse of the
                // decoding in load: 300 becomes 2 and 44.
                byte B = (byte) (scores[i] / 128);
                byte S = (byte) (scores[i] - B * 128);
                scoreBytes[i * 2] = B;
                scoreBytes[i * 2 + 1] = S;
                System.out.println("save " + i + ": " + scores[i] + " " + "B: " + B + " S: " + S);
            }
            System.out.println("end saving bytes");
            store.setRecord(7, scoreBytes, 0, scoreBytes.length);
            store.setRecord(8, settings, 0, settings.length);
            store.setRecord(9, extra, 0, extra.length);
            System.out.println("all save");
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save all: " + e);
        }
    }

    private void resetStore() {
        System.out.println("reset rms");
        try {
            RecordStore.deleteRecordStore("MARSrecord");
        } catch (Exception exception) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("MARSrecord", true);
            // Nine empty records are added first so that ids 1 to 9 exist for setRecord; a freshly
            // created store numbers its first record 1.
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            byte[] flag = new byte[1];
            flag[0] = 1;
            store.setRecord(1, flag, 0, flag.length);
            // The same default name bytes go into all five name records and into names in memory.
            byte[] aByte = {12, 20, 14, 19, 9, 11};
            store.setRecord(2, aByte, 0, 6);
            store.setRecord(3, aByte, 0, 6);
            store.setRecord(4, aByte, 0, 6);
            store.setRecord(5, aByte, 0, 6);
            store.setRecord(6, aByte, 0, 6);
            // b decodes to five scores of 0.
            byte[] b = new byte[scores.length * 2];
            for (int i = 0; i < 5; ++i) {
                names[i] = aByte;
                scores[i] = 0;
            }
            store.setRecord(7, b, 0, b.length);
            // Default settings are written alongside the zero scores; extra is saved with its
            // current contents.
            settings[0] = 60;
            settings[1] = 1;
            settings[2] = 0;
            settings[3] = 0;
            store.setRecord(8, settings, 0, settings.length);
            store.setRecord(9, extra, 0, extra.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("reset rms: " + e);
        }
    }
}
