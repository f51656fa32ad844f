/*
 * MIDlet entry point: the constructor publishes the static instance and builds the GameCanvas, and
 * startApp shows that canvas and runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Board
  extends MIDlet
{
  public Board()
  {
    instance = this;
    this.display = Display.getDisplay(this);
    this.gameView = new GameCanvas(this);
  }
  
  public static int readUShort(byte[] b, int offset)
  {
    // Big-endian with both bytes masked, so the result is 0..65535; bytes 0x01, 0x02 give 258.
    return (b[offset] & 0xFF) << 8 | b[(offset + 1)] & 0xFF;
  }
  
  public static void log(String str)
  {
    if (!quietLog)
    {
      System.out.println("" + str);
    }
  }
  
  static Board instance = null;
  public GameCanvas gameView;
  public Display display;
  private Thread gameThread;
  static boolean quietLog = false;
  
  public void startApp()
  {
    this.gameView.show();
    this.gameThread = new Thread(this.gameView);
    this.gameThread.start();
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {}
  
  public void onShown()
  {
    this.gameView.showNotify();
  }
}
