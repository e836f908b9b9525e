/*
 * MIDlet lifecycle: startApp starts the worker of a DisplayManager bound to this MIDlet, and
 * destroyApp releases DisplayManager's static resources.
 */
import javax.microedition.midlet.MIDlet;

public class GooerMobileEntry extends MIDlet
{   
  public DisplayManager controller = new DisplayManager(this);
  
  public final void destroyApp(boolean unconditional)
  {
    DisplayManager.shutdownResources();
  }
  
  public final void startApp()
  {
    this.controller.initWorker();
  }
  
  public final void pauseApp() { }
}
