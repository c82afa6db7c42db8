import javax.microedition.rms.RecordStore;

public final class Painter {
   private static RecordStore recordStore;
   /**
    * A 7-byte header, then room for 20 saved states of slotStates.length + 2 bytes each. Length 10
    * gives 247.
    */
   private static int recordSize = 6 + 20 * (Config.slotStates.length + 2) + 1;

   static void loadState() {
      try {
         recordStore = RecordStore.openRecordStore("AMA_FWSS", true);
         // A new store gets record 1 built from the current state, which the other methods then
         // read and overwrite.
         if (recordStore.getNumRecords() < 1) {
            byte[] data;
            encodeState(data = new byte[recordSize]);
            recordStore.addRecord(data, 0, recordSize);
         } else {
            try {
               byte[] record = recordStore.getRecord(1);
               int offset = 0;
               offset++;
               Config.bonusIndex = Config.level = record[0];
               offset++;
               GameLogic.phase = record[1];
               offset++;
               Config.stageIndex = record[2];
               offset++;
               GameLogic.menuRow = GameLogic.savedMenuRow = record[3];
               // Big-endian short; masking stops the low byte's sign from spreading.
               GameLogic.menuColumn = GameLogic.savedMenuColumn = (short)((record[4] & 255) << 8 | record[5] & 255);
               offset += 2;
               offset++;
               // Any failure here leaves the fields read so far and is ignored.
               if ((GameLogic.savedStateCount = record[6]) != 0) {
                  for(int slot = 0; slot < GameLogic.savedStateCount; ++slot) {
                     GameLogic.savedStates[slot] = new byte[Config.slotStates.length + 2];

                     for(int pos = 0; pos < GameLogic.savedStates[slot].length; ++pos) {
                        GameLogic.savedStates[slot][pos] = record[offset++];
                     }
                  }
               }
            } catch (Exception e) {
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Does nothing unless loadState opened the store, since the exception is swallowed.
    */
   static void saveState() {
      try {
         byte[] data;
         encodeState(data = new byte[recordSize]);
         recordStore.setRecord(1, data, 0, recordSize);
      } catch (Exception e) {
      }
   }

   // Layout: cursor, phase, level, menu row, menu column (2 bytes), state count, then the saved states.
   private static void encodeState(byte[] data) {
      int offset = 0;
      offset++;
      data[0] = (byte)Config.level;
      offset++;
      data[1] = GameLogic.phase;
      offset++;
      // Level is stored as cursorY * 3, not as Config.stageIndex. Saving also resets level, menu row
      // and column to these values.
      data[2] = (byte)(Config.level * 3);
      Config.stageIndex = (byte)(Config.level * 3);
      offset++;
      data[3] = (byte)GameLogic.savedMenuRow;
      GameLogic.menuRow = GameLogic.savedMenuRow;
      short column = (short)GameLogic.savedMenuColumn;
      byte[] columnBytes;
      (columnBytes = new byte[2])[0] = (byte)(column >> 8);
      columnBytes[1] = (byte)column;
      System.arraycopy(columnBytes, 0, data, 4, 2);
      offset += 2;
      GameLogic.menuColumn = GameLogic.savedMenuColumn;
      offset++;
      // At most 20 states fit in recordSize.
      data[6] = (byte)GameLogic.savedStateCount;
      if (GameLogic.savedStateCount != 0) {
         for(int slot = 0; slot < GameLogic.savedStateCount; ++slot) {
            for(int pos = 0; pos < GameLogic.savedStates[slot].length; ++pos) {
               data[offset++] = GameLogic.savedStates[slot][pos];
            }
         }

      }
   }

   public static void closeStore() {
      if (recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }
}
