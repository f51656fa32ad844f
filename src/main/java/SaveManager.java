/*
 * Keeps game settings and progress in the MIDP record store, and separately in a byte buffer laid
 * out as numbered slots. Options, scores and a full save each go to their own store ("options",
 * "Score", and the one opened by openStore) as a single record. Each is written field by field
 * with DataOutputStream and read back in the same order into static fields of GameCanvas,
 * GameScreen and GameScreen2. The singleton computes one offset per slot at construction and fills
 * the buffer through getValue, setValue and setBytes, which decode each slot by its number.
 * getInstance reaches the instance, and creating it runs init.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveManager
{
  private static SaveManager instance = null;
  public static final byte SLOT_0 = 0;
  public static final byte SLOT_1 = 1;
  public static final byte SLOT_2 = 2;
  public static final byte SLOT_3 = 3;
  public static final byte SLOT_4 = 4;
  public static final byte SLOT_5 = 5;
  public static final byte SLOT_6 = 6;
  public static final byte SLOT_7 = 7;
  public static final byte SLOT_8 = 8;
  public static final byte SLOT_9 = 9;
  public static final byte SLOT_10 = 10;
  public static final byte SLOT_11 = 11;
  public static final byte SLOT_12 = 12;
  public static final byte SLOT_13 = 13;
  public static final byte SLOT_14 = 14;
  public static final byte SLOT_15 = 15;
  public static final byte SLOT_16 = 16;
  public static final byte SLOT_17 = 17;
  public static final byte SLOT_18 = 18;
  public static final byte SLOT_19 = 19;
  public static final byte SLOT_20 = 20;
  public static final byte SLOT_21 = 21;
  public static final byte SLOT_22 = 22;
  public static final byte SLOT_23 = 23;
  public static final byte SLOT_24 = 24;
  public static final byte SLOT_25 = 25;
  public static final byte SLOT_26 = 26;
  public static final byte SLOT_27 = 27;
  public static final byte SLOT_28 = 28;
  public static final byte SLOT_29 = 29;
  public static final byte SLOT_30 = 30;
  public static final byte SLOT_31 = 31;
  public static final byte SLOT_32 = 32;
  public static final byte SLOT_33 = 33;
  public static final byte SLOT_34 = 34;
  public static final byte SLOT_35 = 35;
  public static final byte SLOT_36 = 36;
  public static final byte SLOT_37 = 37;
  public static final byte SLOT_38 = 38;
  public static final byte SLOT_39 = 39;
  public static final byte SLOT_40 = 40;
  public static final byte SLOT_41 = 41;
  public static final byte SLOT_42 = 42;
  /**
   * Start offset in data of each of the 43 slots; for example slot 15 starts at 15, slot 34 at 91,
   * slot 38 at 139 and slot 39 at 143.
   */
  private static int[] offsets;
  /**
   * Zero-filled at construction, so getValue(0) is 0 and ensureDefaults takes its first-run
   * branch.
   */
  private byte[] data;
  boolean loaded;
  /**
   * Handle shared by openStore, saveAll, loadAll and close.
   */
  RecordStore recordStore;
  static final String STORE_NAME = "Nexon";
  /**
   * Outcome of the last saveAll.
   */
  boolean saved;
  
  private SaveManager()
  {
    offsets = new int[43];
    int index = 0;
    // Slots below 15 and 40..42 take one byte; 15..33 an int, 34..37 twelve bytes, 38 four bytes, 39 a short.
    for (int i = 0; i < offsets.length; i++)
    {
      // The offset is recorded before index advances, so each slot starts where the previous one
      // ended.
      offsets[i] = index;
      if ((i >= 15) && ((i < 40) || (i > 42)))
      {
        if (i < 34) {
          index += 4;
        } else if (i < 38) {
          index += 12;
        } else if (i == 38) {
          index += 4;
        } else if (i == 39) {
          index += 2;
        }
      }
      else {
        index++;
      }
    }
    // After the loop index is 148 (15 one-byte slots, 19 ints, four 12-byte blocks, 4, 2, then 3
    // one-byte slots), so data gets 158 bytes.
    this.data = new byte[index + 10];
    init();
  }
  
  /**
   * Written first in both the Score record and the full save, and restored by loadScore and
   * loadAll.
   */
  boolean progressSaved = false;
  /** A progress save exists: the saved progressSaved, read back by loadAll. */
  boolean hasRecord;
  
  /**
   * Takes progressSaved as it is now, so calling this before loadAll or loadScore gives the
   * in-memory value, not the stored one.
   */
  public void hasRecordCheck()
  {
    this.hasRecord = this.progressSaved;
  }
  
  /**
   * Puts progress back to a new game. Every visitedFlags[i][0][0] becomes true and all other flags
   * false, counters and tutorialOffered are cleared, the first five scores and slotValues are
   * zeroed, firstPlay is set, and only character 6 is unlocked. scores and slotValues must hold at
   * least five entries or the loops throw.
   */
  public void resetGameState()
  {
    this.progressSaved = false;
    for (byte i = 0; i < GameCanvas.visitedFlags.length; i = (byte)(i + 1)) {
      for (byte j = 0; j < GameCanvas.visitedFlags[i].length; j = (byte)(j + 1)) {
        for (byte k = 0; k < GameCanvas.visitedFlags[i][j].length; k = (byte)(k + 1)) {
          if ((j == 0) && (k == 0)) {
            GameCanvas.visitedFlags[i][j][k] = true;
          } else {
            GameCanvas.visitedFlags[i][j][k] = false;
          }
        }
      }
    }
    for (int i = 0; i < GameCanvas.counters.length; i++) {
      GameCanvas.counters[i] = 0;
    }
    for (int i = 0; i < GameCanvas.tutorialOffered.length; i++) {
      GameCanvas.tutorialOffered[i] = false;
    }
    for (int i = 0; i < 5; i++) {
      GameCanvas.counters[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      GameCanvas.scores[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      GameCanvas.slotValues[i] = 0;
    }
    GameScreen.firstPlay = true;
    for (int i = 0; i < GameScreen.charUnlocked.length; i++) {
      GameScreen.charUnlocked[i] = (i == 6);
    }
  }
  
  /**
   * Opens or creates the store; on failure the exception is dropped and recordStore keeps its
   * earlier value, which may be null or a store already closed, so saveAll and loadAll then fail
   * inside their own try blocks.
   */
  public void openStore()
  {
    try
    {
      this.recordStore = RecordStore.openRecordStore("Nexon", true);
    }
    catch (Exception ex) {}
  }
  
  /**
   * The record is a volume byte, a sound boolean, a speed byte and a vibrate boolean, the same
   * layout loadOptions reads and saveAll starts with. An existing record 1 is overwritten;
   * otherwise one is added.
   */
  public void saveOptions()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("options", true);
      ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bytestream);
      dout.writeByte(GameScreen2.volumeLevel);
      dout.writeBoolean(GameScreen2.soundOn);
      dout.writeByte(GameCanvas.speedIndex);
      dout.writeBoolean(GameScreen2.vibrateOn);
      byte[] out = bytestream.toByteArray();
      if (store.getNumRecords() > 0) {
        store.setRecord(1, out, 0, out.length);
      } else {
        store.addRecord(out, 0, out.length);
      }
      store.closeRecordStore();
      dout.close();dout = null;
      bytestream.close();bytestream = null;
      out = null;
    }
    catch (Exception ex)
    {
      // If opening failed, store is null and this close throws as well; the inner catch drops
      // that.
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
  }
  
  /**
   * An empty or new store gives the defaults volume 5, sound on, speed 1 and vibrate off. A read
   * failure part way through leaves the fields already read holding their new values.
   */
  public void loadOptions()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("options", true);
      if ((store == null) || (store.getNumRecords() <= 0))
      {
        GameScreen2.volumeLevel = 5;
        GameScreen2.soundOn = true;
        GameCanvas.speedIndex = 1;
        GameScreen2.vibrateOn = false;
        store.closeRecordStore();
        return;
      }
      byte[] in = store.getRecord(1);
      ByteArrayInputStream bytestream = new ByteArrayInputStream(in);
      DataInputStream din = new DataInputStream(bytestream);
      GameScreen2.volumeLevel = din.readByte();
      GameScreen2.soundOn = din.readBoolean();
      GameCanvas.speedIndex = din.readByte();
      GameScreen2.vibrateOn = din.readBoolean();
      store.closeRecordStore();
      din.close(); din = null;
      bytestream.close(); bytestream = null;
      in = null;
    }
    catch (Exception ex) {}
  }
  
  /**
   * The record is progressSaved followed by one int per score, so it takes 1 + 4 × scores.length
   * bytes; with five scores that is 21.
   */
  public void saveScore()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("Score", true);
      ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bytestream);
      System.out.println("0--00000000000000000009-9");
      int len = GameCanvas.scores.length;
      dout.writeBoolean(this.progressSaved);
      for (int i = 0; i < len; i++) {
        dout.writeInt(GameCanvas.scores[i]);
      }
      byte[] out = bytestream.toByteArray();
      if (store.getNumRecords() > 0) {
        store.setRecord(1, out, 0, out.length);
      } else {
        store.addRecord(out, 0, out.length);
      }
      store.closeRecordStore();
      dout.close(); dout = null;
      bytestream.close(); bytestream = null;
      out = null;
    }
    catch (Exception ex)
    {
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
  }
  
  /**
   * With no record, scores are zeroed but progressSaved keeps its value. A record shorter than the
   * current scores array ends in an EOFException, caught here, leaving the remaining scores
   * unchanged.
   */
  public void loadScore()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("Score", true);
      int len = GameCanvas.scores.length;
      if ((store == null) || (store.getNumRecords() <= 0))
      {
        for (int i = 0; i < len; i++) {
          GameCanvas.scores[i] = 0;
        }
        return;
      }
      byte[] in = store.getRecord(1);
      ByteArrayInputStream bytestream = new ByteArrayInputStream(in);
      DataInputStream din = new DataInputStream(bytestream);
      this.progressSaved = din.readBoolean();
      for (int i = 0; i < len; i++) {
        GameCanvas.scores[i] = din.readInt();
      }
      store.closeRecordStore();
      din.close(); din = null;
      bytestream.close(); bytestream = null;
      in = null;
    }
    catch (Exception ex) {}
  }
  
  /**
   * Writes everything into one record. Fields go in the order options, progressSaved, visitedFlags,
   * counters, scores, charUnlocked, and loadAll reads them back in the same order. saved stays
   * false whenever any step fails, including the case where openStore returned nothing.
   */
  public void saveAll()
  {
    openStore();
    try
    {
      ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bytestream);
      dout.writeByte(GameScreen2.volumeLevel);
      dout.writeBoolean(GameScreen2.soundOn);
      dout.writeByte(GameCanvas.speedIndex);
      dout.writeBoolean(GameScreen2.vibrateOn);
      dout.writeBoolean(this.progressSaved);
      for (int i = 0; i < GameCanvas.visitedFlags.length; i++) {
        for (int j = 0; j < GameCanvas.visitedFlags[i].length; j++) {
          for (int k = 0; k < GameCanvas.visitedFlags[i][j].length; k++) {
            dout.writeBoolean(GameCanvas.visitedFlags[i][j][k]);
          }
        }
      }
      // Each counter is stored as one byte, so only -128..127 survive a round trip; 200 would read
      // back as -56.
      for (int i = 0; i < GameCanvas.counters.length; i++) {
        dout.writeByte(GameCanvas.counters[i]);
      }
      for (int i = 0; i < GameCanvas.scores.length; i++) {
        dout.writeInt(GameCanvas.scores[i]);
      }
      for (int i = 0; i < GameScreen.charUnlocked.length; i++) {
        dout.writeBoolean(GameScreen.charUnlocked[i]);
      }
      byte[] out = bytestream.toByteArray();
      // Overwrites record 1 whenever the store has any record, so the store holds a single save.
      if (this.recordStore.getNumRecords() > 0) {
        this.recordStore.setRecord(1, out, 0, out.length);
      } else {
        this.recordStore.addRecord(out, 0, out.length);
      }
      // Set before closing, so a failure in closeRecordStore still reaches the catch, which turns
      // it back to false.
      this.saved = true;
      this.recordStore.closeRecordStore();
      dout.close(); dout = null;
      bytestream.close(); bytestream = null;
      out = null;
    }
    catch (Exception ex)
    {
      this.saved = false;
      close();
    }
  }
  
  /**
   * Reads the record back in exactly the order saveAll wrote it. The byte count consumed depends
   * on the current lengths of visitedFlags, counters, scores and charUnlocked, so changing any of
   * them makes an older record misalign or run short. A short record throws an EOFException,
   * caught silently, with the fields read so far already overwritten.
   */
  public void loadAll()
  {
    openStore();
    try
    {
      // With no save, progress goes back to a new game through resetGameState, while the option
      // fields keep their current values.
      if ((this.recordStore == null) || (this.recordStore.getNumRecords() <= 0))
      {
        this.progressSaved = false;
        resetGameState();
        close();
        return;
      }
      byte[] in = this.recordStore.getRecord(1);
      ByteArrayInputStream bytestream = new ByteArrayInputStream(in);
      DataInputStream din = new DataInputStream(bytestream);
      GameScreen2.volumeLevel = din.readByte();
      GameScreen2.soundOn = din.readBoolean();
      GameCanvas.speedIndex = din.readByte();
      GameScreen2.vibrateOn = din.readBoolean();
      this.progressSaved = din.readBoolean();
      for (int i = 0; i < GameCanvas.visitedFlags.length; i++) {
        for (int j = 0; j < GameCanvas.visitedFlags[i].length; j++) {
          for (int k = 0; k < GameCanvas.visitedFlags[i][j].length; k++) {
            GameCanvas.visitedFlags[i][j][k] = din.readBoolean();
          }
        }
      }
      for (int i = 0; i < GameCanvas.counters.length; i++) {
        GameCanvas.counters[i] = din.readByte();
      }
      for (int i = 0; i < GameCanvas.scores.length; i++) {
        GameCanvas.scores[i] = din.readInt();
      }
      for (int i = 0; i < GameScreen.charUnlocked.length; i++) {
        GameScreen.charUnlocked[i] = din.readBoolean();
      }
      this.recordStore.closeRecordStore();
      din.close(); din = null;
      bytestream.close(); bytestream = null;
      in = null;
    }
    catch (Exception ex) {}
  }
  
  /**
   * Errors, such as the store already being closed, are ignored.
   */
  public void close()
  {
    try
    {
      if (this.recordStore != null) {
        this.recordStore.closeRecordStore();
      }
    }
    catch (Exception ex) {}
  }
  
  public void clearPending() {}
  
  /**
   * Built lazily on first call; construction lays out the slot offsets and runs init.
   */
  public static SaveManager getInstance()
  {
    if (instance == null) {
      instance = new SaveManager();
    }
    return instance;
  }
  
  public void snapshot()
  {
    byte[] bytes = new byte[this.data.length];
    
    System.arraycopy(this.data, 0, bytes, 0, this.data.length);
    
    bytes = null;
  }
  
  /**
   * isAlternateBuild returns false here, so ensureDefaults runs; any exception from it is dropped.
   */
  public void init()
  {
    try
    {
      if (!isAlternateBuild()) {
        ensureDefaults();
      } else {
        System.out.println("demo\u79fb\u52a8");
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Clears slots 8 through 35 and 39 through 42, then sets 8 and 11 to 1, with slot 39 ending at
   * 32768. The calls for 34 and 35 reach setValue, which writes nothing for them, so those 12-byte
   * blocks keep their content.
   */
  public void setDefaults()
  {
    for (int i = 8; i <= 35; i++) {
      setValue(i, 0);
    }
    setValue(40, 0);
    setValue(42, 0);
    setValue(41, 0);
    setValue(39, 0);
    setValue(39, 32768);
    setValue(8, 1);
    setValue(11, 1);
    snapshot();
  }
  
  /**
   * Slot 0 marks initialisation. When it is 0, as in a fresh buffer, the first-run values are
   * written and slot 0 becomes 1, so a later call resets through setDefaults instead.
   */
  public void ensureDefaults()
  {
    if (getValue(0) == 0)
    {
      setValue(1, 3);
      setValue(2, 1);
      setValue(3, 2);
      setValue(4, 1);
      setValue(5, 1);
      setValue(0, 1);
      // The 3 bytes are padded with one zero to fill the 4-byte slot 38.
      setBytes(38, "SKT".getBytes());
      setValue(39, 32768);
      // getBytes uses the platform default encoding, so the byte count varies; setBytes keeps at
      // most 12.
      setBytes(36, "\u6c60\u90ca\u845b\u5b98\u8001".getBytes());
      setBytes(34, "\u9f8b\u83ab\u7edd\u6f9c".getBytes());
      setValue(8, 1);
      setValue(11, 1);
      setValue(6, 1);
    }
    else
    {
      setDefaults();
    }
    snapshot();
  }
  
  public boolean isAlternateBuild()
  {
    return false;
  }
  
  /**
   * Decodes by slot number. One-byte slots come back signed (a stored 200 reads as -56), 15..33 as
   * big-endian ints, and 39 as an unsigned short 0..65535. Slots 34..38 give only the first byte
   * of their block.
   */
  public int getValue(int slot)
  {
    int result = 0;
    if ((slot < 15) || ((slot >= 40) && (slot <= 42))) {
      result = this.data[offsets[slot]];
    } else if (slot < 34) {
      result = readInt(offsets[slot]);
    } else if (slot == 39) {
      result = readShort(offsets[slot]);
    } else {
      result = this.data[offsets[slot]];
    }
    return result;
  }
  
  /**
   * Slots below 38 return a 12-byte copy and 38 a 4-byte copy; any other slot gives null. Only
   * slot < 38 is checked, so getting exactly one block needs a slot in 34..37.
   */
  public byte[] readBytes(int slot)
  {
    byte[] result = null;
    if (slot < 38)
    {
      result = new byte[12];
      System.arraycopy(this.data, offsets[slot], result, 0, 12);
    }
    else if (slot == 38)
    {
      result = new byte[4];
      System.arraycopy(this.data, offsets[slot], result, 0, 4);
    }
    return result;
  }
  
  /**
   * Byte slots keep only the low 8 bits (300 stores 44) and slot 39 the low 16. Slots 34..38 are
   * left untouched here; setBytes writes them.
   */
  public void setValue(int slot, int value)
  {
    if ((slot < 15) || ((slot >= 40) && (slot <= 42))) {
      this.data[offsets[slot]] = ((byte)value);
    } else if (slot < 34) {
      writeInt(offsets[slot], value);
    } else if (slot == 39) {
      writeShort(offsets[slot], value);
    }
  }
  
  /**
   * Builds a zero-filled block of the slot's size and copies it over the slot, so shorter input is
   * padded with zeros and longer input is cut to 12 bytes. For slot 38 the value must be at most 4
   * bytes or arraycopy throws; any other slot is treated as a 12-byte block.
   */
  public void setBytes(int slot, byte[] value)
  {
    byte[] slotBytes = null;
    if (slot == 38)
    {
      slotBytes = new byte[4];
      System.arraycopy(value, 0, slotBytes, 0, value.length);
    }
    else
    {
      slotBytes = new byte[12];
      if (value.length <= 12) {
        System.arraycopy(value, 0, slotBytes, 0, value.length);
      } else if (value.length > 12) {
        System.arraycopy(value, 0, slotBytes, 0, 12);
      }
    }
    System.arraycopy(slotBytes, 0, this.data, offsets[slot], slotBytes.length);
  }
  
  public void writeShort(int offset, int value)
  {
    // Big-endian: 32768 becomes 0x80 then 0x00.
    this.data[(offset++)] = ((byte)((value & 0xFF00) >>> 8));
    this.data[(offset++)] = ((byte)(value & 0xFF));
  }
  
  public int readShort(int offset)
  {
    return (this.data[offset] & 0xFF) << 8 | this.data[(offset + 1)] & 0xFF;
  }
  
  public void writeLong(int offset, long value)
  {
    this.data[(offset++)] = ((byte)(int)(value >>> 56));
    this.data[(offset++)] = ((byte)(int)(value >>> 48));
    this.data[(offset++)] = ((byte)(int)(value >>> 40));
    this.data[(offset++)] = ((byte)(int)(value >>> 32));
    this.data[(offset++)] = ((byte)(int)(value >>> 24));
    this.data[(offset++)] = ((byte)(int)(value >>> 16));
    this.data[(offset++)] = ((byte)(int)(value >>> 8));
    this.data[(offset++)] = ((byte)(int)(value >>> 0));
  }
  
  public long readLong(int offset)
  {
    // The top byte needs no mask because shifting it by 56 discards any sign extension; the lower
    // bytes are masked to stay unsigned.
    return ((long)this.data[(offset++)] << 56) + ((long)(this.data[(offset++)] & 0xFF) << 48) + ((long)(this.data[(offset++)] & 0xFF) << 40) + ((long)(this.data[(offset++)] & 0xFF) << 32) + ((long)(this.data[(offset++)] & 0xFF) << 24) + ((this.data[(offset++)] & 0xFF) << 16) + ((this.data[(offset++)] & 0xFF) << 8) + ((this.data[(offset++)] & 0xFF) << 0);
  }
  
  private int readInt(int offset)
  {
    // Big-endian inverse of writeInt: the bytes 0x00 0x00 0x01 0x2C give 300.
    return (this.data[offset] & 0xFF) << 24 | (this.data[(offset + 1)] & 0xFF) << 16 | (this.data[(offset + 2)] & 0xFF) << 8 | this.data[(offset + 3)] & 0xFF;
  }
  
  private void writeInt(int offset, int value)
  {
    this.data[offset] = ((byte)((value & 0xFF000000) >>> 24));
    this.data[(offset + 1)] = ((byte)((value & 0xFF0000) >>> 16));
    this.data[(offset + 2)] = ((byte)((value & 0xFF00) >>> 8));
    this.data[(offset + 3)] = ((byte)(value & 0xFF));
  }
}
