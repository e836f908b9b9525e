// A touch region of the screen.
public final class Hotspot {
   public int id = 0;
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   public boolean flag = false;

   /**
    * Stores the rectangle and flag as given; sizes are not checked, so zero or negative width and
    * height are kept.
    */
   public Hotspot(int id, int x, int y, int width, int height, boolean flag) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.flag = flag;
   }
}
