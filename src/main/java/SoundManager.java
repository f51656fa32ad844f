/*
 * Plays one sound at a time through the Mobile Media API. A sound id indexes soundTable, which
 * gives a resource path and its content type. play releases the current player, checks the volume
 * and sound settings in GameScreen2, then builds a new player from that entry, sets looping and
 * volume, and starts it. Every call shares the single player field, so a new sound cuts off the
 * previous one. SoundThread makes the same play call on a separate thread.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{
  public static final byte SOUND_0 = 0;
  public static final byte SOUND_1 = 1;
  public static final byte SOUND_2 = 2;
  public static final byte SOUND_3 = 3;
  public static final byte SOUND_4 = 4;
  public static final byte SOUND_5 = 5;
  public static final byte SOUND_6 = 6;
  public static final byte SOUND_7 = 7;
  public static final byte SOUND_8 = 8;
  public static final byte SOUND_9 = 9;
  public static final byte SOUND_10 = 10;
  public static final byte SOUND_11 = 11;
  public static final byte SOUND_12 = 12;
  public static final byte SOUND_13 = 13;
  public static final byte SOUND_14 = 14;
  public static final byte SOUND_15 = 15;
  public static final byte SOUND_16 = 16;
  public static final byte SOUND_17 = 17;
  public static final byte SOUND_18 = 18;
  public static final byte SOUND_19 = 19;
  public static final byte SOUND_20 = 20;
  public static final byte SOUND_21 = 21;
  public static final byte SOUND_22 = 22;
  public static final byte SOUND_23 = 23;
  public static final byte SOUND_24 = 24;
  public static final byte SOUND_25 = 25;
  public static final byte SOUND_26 = 26;
  public static final byte SOUND_27 = 27;
  public static final byte SOUND_28 = 28;
  public static final byte SOUND_29 = 29;
  public static final byte SOUND_30 = 30;
  public static final byte SOUND_31 = 31;
  public static final byte SOUND_32 = 32;
  public static final byte SOUND_33 = 33;
  public static final byte SOUND_34 = 34;
  public static final byte SOUND_35 = 35;
  public static final byte SOUND_36 = 36;
  public static final byte SOUND_37 = 37;
  public static final byte SOUND_38 = 38;
  public static final byte SOUND_39 = 39;
  public static final byte SOUND_40 = 40;
  public static final byte SOUND_41 = 41;
  public static final byte SOUND_42 = 42;
  public static final byte SOUND_43 = 43;
  public static final byte SOUND_44 = 44;
  public static final byte SOUND_45 = 45;
  /**
   * Indexed by sound id: column 0 is the resource path passed to getResourceAsStream, and column 1
   * the MIME type passed to Manager.createPlayer.
   */
  String[][] soundTable = {
    { "/snd/0.mid", "audio/midi" }, { "/snd/1.mid", "audio/midi" }, { "/snd/2.mid", "audio/midi" }, { "", "" }, { "/snd/4.mid", "audio/midi" }, { "", "" }, { "/snd/6.mid", "audio/midi" }, { "/snd/7.wav", "audio/x-wav" }, { "/snd/8.mid", "audio/midi" }, { "/snd/9.wav", "audio/x-wav" }, { "/snd/10.wav", "audio/x-wav" }, { "/snd/11.wav", "audio/x-wav" }, { "/snd/12.wav", "audio/x-wav" }, { "/snd/13.mid", "audio/midi" }, { "/snd/14.mid", "audio/midi" }, { "/snd/15.mid", "audio/midi" }, { "/snd/16.wav", "audio/x-wav" }, { "/snd/17.wav", "audio/x-wav" }, { "/snd/18.wav", "audio/x-wav" }, { "/snd/19.mid", "audio/midi" }, { "/snd/20.wav", "audio/x-wav" }, { "/snd/21.wav", "audio/x-wav" }, { "/snd/22.wav", "audio/x-wav" }, { "/snd/23.wav", "audio/x-wav" }, { "/snd/24.wav", "audio/x-wav" }, { "/snd/25.wav", "audio/x-wav" }, { "/snd/26.wav", "audio/x-wav" }, { "/snd/27.wav", "audio/x-wav" }, { "/snd/28.wav", "audio/x-wav" }, { "/snd/29.wav", "audio/x-wav" }, { "", "" }, { "/snd/31.wav", "audio/x-wav" }, { "/snd/32.wav", "audio/x-wav" }, { "/snd/33.mid", "audio/midi" }, { "/snd/34.wav", "audio/x-wav" }, { "/snd/35.wav", "audio/x-wav" }, { "/snd/36.wav", "audio/x-wav" }, { "/snd/37.mid", "audio/midi" }, { "/snd/38.wav", "audio/x-wav" }, { "/snd/39.wav", "audio/x-wav" }, { "/snd/40.wav", "audio/x-wav" }, { "/snd/41.mid", "audio/midi" }, { "/snd/42.wav", "audio/x-wav" }, { "/snd/43.mid", "audio/midi" }, { "/snd/44.wav", "audio/x-wav" }, { "/snd/45.wav", "audio/x-wav" }
  };
  /**
   * The only live player; it is null after releaseAll, and play checks for that to skip a failed
   * load.
   */
  Player player;
  int loopState = -1;
  static int currentSoundId = -1;
  private static SoundManager instance = null;
  String path;
  int lastSoundId;
  InputStream stream;
  static boolean muted = false;
  boolean playing;
  int position;
  int duration;
  static int maxVolume = 10;
  
  /**
   * Preloads sound 0, though the first play releases this player before loading its own.
   */
  private SoundManager()
  {
    loadSound(0);
  }
  
  /**
   * Any failure while creating or preparing the player is swallowed, so the field keeps whatever
   * player it held before. Callers cannot tell a failed load from a good one; play first releases
   * the previous player (clearState), so after a failed load there is none.
   */
  public void loadSound(int soundId)
  {
    try
    {
      this.player = Manager.createPlayer(getClass().getResourceAsStream(this.soundTable[soundId][0]), this.soundTable[soundId][1]);
      // Realizing and then prefetching acquires the media resources up front, so start has less
      // left to do.
      this.player.realize();
      this.player.prefetch();
    }
    catch (Exception ex) {}
  }
  
  /**
   * Created lazily on first call.
   */
  public static SoundManager getInstance()
  {
    if (instance == null) {
      instance = new SoundManager();
    }
    return instance;
  }
  
  /**
   * A volume level of 6 or sound off (settings row 1) is silent here. A sound id of -1 still
   * updates currentSoundId before the method returns.
   */
  public void play(int soundId)
  {
    currentSoundId = soundId;
    clearState();
    if ((currentSoundId == -1) || (GameScreen2.volumeLevel == 6) || !GameScreen2.soundOn) {
      return;
    }
    loadSound(soundId);
    if (this.player == null) {
      return;
    }
    // Sounds 0, 4, 41 and 43 loop forever (count -1) and every other sound plays once.
    if ((soundId != 0) && (soundId != 4) && (soundId != 41) && (soundId != 43)) {
      this.player.setLoopCount(1);
    } else {
      this.player.setLoopCount(-1);
    }
    // MicroEmulator's wav player has no VolumeControl (getControl gives null).
    VolumeControl volume = (VolumeControl)this.player.getControl("VolumeControl");
    if (volume != null) {
      // Maps the setting onto 50..100: level 0 gives 50 and level 5 gives 100.
      volume.setLevel(50 + GameScreen2.volumeLevel * 10);
    }
    try
    {
      this.player.start();
    }
    catch (Exception ex)
    {
      // A failed start leaves the player allocated until the next play or clearState releases it.
      ex.printStackTrace();
    }
  }
  
  public void onPause() {}
  
  public void update() {}
  
  /**
   * Only one sound plays at a time: a new sound, sound off and volume 6 first stop the current one.
   */
  public void clearState()
  {
    releaseAll();
  }
  
  public void playSound(int soundId)
  {
    play(soundId);
  }
  
  /**
   * Plays like play, on the caller's thread.
   */
  public void playSoundNow(int soundId)
  {
    play(soundId);
  }
  
  /**
   * Stops, frees and closes the player, then drops the reference; play relies on that null to tell
   * when a load failed.
   */
  public void releaseAll()
  {
    try
    {
      if (this.player != null)
      {
        this.player.stop();
        this.player.deallocate();
        this.player.close();
        this.player = null;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * The constructor starts a new Thread wrapping this object, so run, and with it play, executes
   * on that wrapper thread; the SoundThread itself is never started.
   */
  static class SoundThread
    extends Thread
  {
    int soundId;
    private final SoundManager manager;
    
    public SoundThread(SoundManager manager, int soundId)
    {
      this.manager = manager;
      this.soundId = soundId;
      new Thread(this).start();
    }
    
    public void run()
    {
      this.manager.play(this.soundId);
    }
  }
}
