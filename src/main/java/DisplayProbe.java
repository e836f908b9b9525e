/*
 * Shows a full-screen splash with the name and version and records the display size. A background
 * thread then waits until ready is true and DisplayManager.worker exists, and until a key or
 * pointer press arrives or delay milliseconds have passed. Then it returns to the screen that was
 * showing before, or, when there was none, calls connect(-1) on the worker.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Splash screen: measures the display, then goes back to the previous screen or starts the program.
public final class DisplayProbe extends Canvas implements Runnable {
   public int width = 0;
   public int height = 0;
   /**
    * Until this becomes true the thread keeps waiting, whatever presses or elapsed time have
    * occurred.
    */
   public boolean ready = false;
   public long delay = 2000L;
   private boolean pressed = false;
   private Displayable previous = null;

   public DisplayProbe() {
      this.setFullScreenMode(true);
      Display display = Display.getDisplay(DisplayManager.midlet);
      // The previous screen is captured before setCurrent(this), so it never refers to this splash
      // canvas.
      if ((this.previous = DisplayManager.currentScreen) == null) {
         this.previous = display.getCurrent();
      }

      display.setCurrent(this);
      this.width = this.getWidth();
      this.height = this.getHeight();
      (new Thread(this)).start();
   }

   protected final void paint(Graphics g) {
      // The size is re-read on each paint because full-screen mode can change it after
      // construction.
      this.width = this.getWidth();
      this.height = this.getHeight();
      g.setColor(16777215);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(0);
      int y = this.height / 2 - g.getFont().getHeight();
      g.drawString("GooerMobile_RDP", this.width / 2, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString("ver. 1.0.3", this.width / 2, y + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
   }

   protected final void keyPressed(int keyCode) {
      this.pressed = true;
   }

   protected final void pointerPressed(int x, int y) {
      this.pressed = true;
   }

   public final void run() {
      long start = System.currentTimeMillis();

      try {
         while(!this.ready || DisplayManager.worker == null || !this.pressed && System.currentTimeMillis() - start < this.delay) {
            // Polls every 100 ms; an interruption ends the wait early and falls through to the
            // screen switch.
            Thread.sleep(100L);
         }
      } catch (Exception e) {
      }

      if (this.previous != null) {
         DisplayManager.show(this.previous);
      } else {
         DisplayManager.worker.connect(-1);
      }
   }
}
