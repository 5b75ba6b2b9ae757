import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists game settings, the named save slots, and the high-score table in a
 * single RMS record store.
 */
public final class SaveData implements Constants {

  private static RecordStore recordStore;
  private static String storeName = "RogueTrooper";

  public SaveData() {
    recordStore = null;
  }

  public static void saveGame() {
    try {
      // Deleting the store first means records are always added starting from ID 1, and loadGame
      // relies on that order.
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception e) {
    }
    try {
      recordStore = RecordStore.openRecordStore(storeName, true);
      // The layout is sound flag, sound setting and save count, then a name and level pair per
      // slot, then five name and score pairs. 25 entries allow for at most 6 slots.
      String[] values = new String[25];
      values[0] = String.valueOf(GameScreen.soundEnabled);
      values[1] = String.valueOf(GameScreen.soundSetting);
      values[2] = String.valueOf(GameScreen.saveCount);
      int fields = 3;
      for (int i = 0; i < GameScreen.saveCount; i++) {
        values[fields++] = GameScreen.playerNames[i];
        values[fields++] = String.valueOf(GameScreen.savedLevels[i]);
      }
      for (int i = 0; i < 5; i++) {
        values[fields++] = GameScreen.topNames[i];
        values[fields++] = String.valueOf(GameScreen.topScores[i]);
      }
      for (int i = 0; i < fields; i++) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        dataOut.writeUTF(values[i]);
        dataOut.flush();
        byte[] bytes = byteOut.toByteArray();
        recordStore.addRecord(bytes, 0, bytes.length);
        dataOut.close();
        byteOut.close();
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception closeError) {
      }
      return;
    }
  }

  public static void loadGame() {
    try {
      recordStore = RecordStore.openRecordStore(storeName, false);
      String[] values = new String[25];
      for (int i = 0; i < values.length; i++) {
        values[i] = "";
      }
      if (recordStore.getNumRecords() > 0) {
        // Record IDs are numbered from 1, so record i goes into index i - 1.
        for (int i = 1; i <= recordStore.getNumRecords(); i++) {
          int recordSize = recordStore.getRecordSize(i);
          if (recordSize > 0) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(i));
            DataInputStream dataIn = new DataInputStream(byteIn);
            values[i - 1] = dataIn.readUTF();
            dataIn.close();
            byteIn.close();
          }
        }
        // Parsing these numbers fails on empty or missing fields. The catch below then treats the
        // data as absent and resets the save count.
        GameScreen.saveCount = Integer.valueOf(values[2]).intValue();
        int fields = 3;
        for (int i = 0; i < GameScreen.saveCount; i++) {
          GameScreen.playerNames[i] = values[fields++];
          GameScreen.savedLevels[i] = Integer.valueOf(values[fields++]).intValue();
        }
        for (int i = 0; i < 5; i++) {
          GameScreen.topNames[i] = values[fields++];
          GameScreen.topScores[i] = Integer.valueOf(values[fields++]).intValue();
        }
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      // Any failure, including a store that does not exist yet, leaves no saves and marks sound as
      // ready. A store that did open is closed again.
      try {
        recordStore.closeRecordStore();
      } catch (Exception closeError) {
      }
      GameScreen.saveCount = 0;
      GameScreen.soundReady = true;
      return;
    }
  }
}
