/*
 * Saves and restores game progress in record 1 of the "AMA_FWSS" record store. loadState opens or
 * creates the store, then either writes a record encoded from the current state or decodes the
 * existing one into Config and GameLogic. saveState overwrites that record with a fresh encoding,
 * and closeStore closes the store. saveState uses the store that loadState opened, and every
 * exception in these methods is swallowed, so a failed load or save gives no sign.
 */
import javax.microedition.rms.RecordStore;

public final class Painter {
   private static RecordStore recordStore;
   /**
    * A 7-byte header, then room for 20 saved outfits of slotStates.length + 2 bytes each. Seven
    * slots give 187.
    */
   private static int recordSize = 6 + 20 * (Config.slotStates.length + 2) + 1;

   /**
    * On a new store the first added record gets id 1, which getRecord and setRecord rely on.
    */
   static void loadState() {
      try {
         recordStore = RecordStore.openRecordStore("AMA_FWSS", true);
         if (recordStore.getNumRecords() < 1) {
            byte[] data = new byte[recordSize];
            encodeState(data);
            recordStore.addRecord(data, 0, recordSize);
         } else {
            try {
               byte[] record = recordStore.getRecord(1);
               int offset = 0;
               offset++;
               Config.bonusIndex = Config.level = record[0];
               offset++;
               GameLogic.introShown = record[1];
               offset++;
               Config.stageIndex = record[2];
               offset++;
               GameLogic.styleMeter = GameLogic.savedStyleMeter = record[3];
               // Points are stored big-endian in two bytes and read back as a signed short: bytes
               // 0x01 and 0x2C give 300.
               GameLogic.points = GameLogic.savedPoints = (short)((record[4] & 255) << 8 | record[5] & 255);
               offset += 2;
               offset++;
               // After the seven header bytes offset is 7, so outfits start at byte 7, each
               // slotStates.length + 2 bytes long.
               if ((GameLogic.savedOutfitCount = record[6]) != 0) {
                  for(int slot = 0; slot < GameLogic.savedOutfitCount; ++slot) {
                     GameLogic.savedOutfits[slot] = new byte[Config.slotStates.length + 2];

                     for(int pos = 0; pos < GameLogic.savedOutfits[slot].length; ++pos) {
                        GameLogic.savedOutfits[slot][pos] = record[offset++];
                     }
                  }
               }
            } catch (Exception e) {
            }
         }
      } catch (Exception e) {
      }
   }

   static void saveState() {
      try {
         byte[] data = new byte[recordSize];
         encodeState(data);
         // Overwrites the single record in place, always with recordSize bytes.
         recordStore.setRecord(1, data, 0, recordSize);
      } catch (Exception e) {
      }
   }

   // Layout: level, introShown, stage index, style meter, points (2 bytes), outfit count, then the saved outfits.
   private static void encodeState(byte[] data) {
      int offset = 0;
      offset++;
      data[0] = (byte)Config.level;
      offset++;
      data[1] = GameLogic.introShown;
      offset++;
      // The stage index is stored as level * 3, not as Config.stageIndex. Saving also resets the
      // stage index, style meter and points to these values.
      data[2] = (byte)(Config.level * 3);
      Config.stageIndex = (byte)(Config.level * 3);
      offset++;
      data[3] = (byte)GameLogic.savedStyleMeter;
      GameLogic.styleMeter = GameLogic.savedStyleMeter;
      short savedPoints = (short)GameLogic.savedPoints;
      // High byte first, matching the decoding in loadState.
      data[4] = (byte)(savedPoints >> 8);
      data[5] = (byte)savedPoints;
      offset += 2;
      GameLogic.points = GameLogic.savedPoints;
      offset++;
      // At most 20 outfits fit in recordSize.
      data[6] = (byte)GameLogic.savedOutfitCount;
      if (GameLogic.savedOutfitCount != 0) {
         for(int slot = 0; slot < GameLogic.savedOutfitCount; ++slot) {
            for(int pos = 0; pos < GameLogic.savedOutfits[slot].length; ++pos) {
               data[offset++] = GameLogic.savedOutfits[slot][pos];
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
