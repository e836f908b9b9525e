/**
 * A mutable rectangle whose position and size start at zero and change only through its setters,
 * plus a public integer flag. Nothing here checks the values, so negative widths or heights are
 * accepted as given.
 */
public final class ViewRect {
  private int xPos;

  private int yPos;

  private int width;

  private int height;

  /**
   * Public, with no getter or setter; the constructor and reset set it to zero.
   */
  public int active;

  public ViewRect() {
    this.xPos = 0;
    this.yPos = 0;
    this.width = 0;
    this.height = 0;
    this.active = 0;
  }

  public final int getXPos() {
    return this.xPos;
  }

  public final int getYPos() {
    return this.yPos;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final void setXPos(int new_xpos) {
    this.xPos = new_xpos;
  }

  public final void setYPos(int new_ypos) {
    this.yPos = new_ypos;
  }

  public final void setWidth(int new_width) {
    this.width = new_width;
  }

  public final void setHeight(int new_height) {
    this.height = new_height;
  }

  /**
   * Returns every field, including active, to the state the constructor gives, so a reused
   * instance matches a new one.
   */
  public final void reset() {
    this.xPos = 0;
    this.yPos = 0;
    this.width = 0;
    this.height = 0;
    this.active = 0;
  }
}
