// A queued input event for the remote session.
public final class PortQueue {
   public int type = 0;
   public int flags = 0;
   public int x = 0;
   public int y = 0;

   public PortQueue(int type, int flags, int x, int y) {
      this.type = type;
      this.flags = flags;
      this.x = x;
      this.y = y;
   }
}
