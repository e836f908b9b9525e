/*
 * Draws a centred popup list of commands on a full-screen canvas and turns key and pointer input
 * into the chosen Command. In menu mode the commands sit in a vector kept in priority order, and
 * paint draws the last entry as a separator; the list is shown as a ring starting at firstIndex.
 * Layout is cached and rebuilt in paint when labelWidth is -1 or logicalWidth is 0, so every list
 * change resets one of them. The drawMenu helpers map logical coordinates onto the screen for
 * rotations 1 and 2, and saveAndClear swaps in a new list that handleKey puts back.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CommandMenu extends Canvas {
  public boolean visible;

  public boolean menuMode;

  /**
   * Cleared by saveAndClear and set by each toggle, so the toggle that opens a swapped-in list
   * keeps it and the next one restores savedCommands.
   */
  public boolean restorePending;

  private Vector commands;

  private Vector savedCommands;

  /**
   * Widest label in pixels, or -1 when paint must redo the layout.
   */
  private int labelWidth;

  private int lineHeight;

  /**
   * Row in the visible window, not a list index; the entry under it is firstIndex plus this,
   * wrapped by the list size.
   */
  private int selectedRow;

  private int visibleRows;

  private int firstIndex;

  private int padding;

  private int menuX;

  private int menuY;

  private int menuWidth;

  private int menuHeight;

  private Font font;

  private int escapeKey;

  private int selectKey;

  private int rotation;

  private Hashtable imageCache;

  private int logicalWidth;

  private int logicalHeight;

  public CommandMenu(int escapeKey, int selectKey, int orientation, boolean cleanDisplay) {
    this.padding = 10;
    this.imageCache = new Hashtable();

    // Without cleanDisplay no list is built: insertCommand passes the displayable on and
    // discardCommand uses the canvas's own removeCommand.
    if (!cleanDisplay) return;

    this.menuMode = true;
    this.escapeKey = escapeKey;
    this.selectKey = selectKey;
    this.rotation = orientation;
    this.labelWidth = -1;

    // On devices picked out by DeviceInfo, full screen is set later by paint through the shared
    // DisplayManager flag.
    if (DeviceInfo.isSonyEricsson()) {
      DisplayManager.fullScreenPending = true;
    } else {
      setFullScreenMode(true);
    }

    this.commands = new Vector();
    insertCommand(null, "-", Command.ITEM, 65536); // separator, sorted last and drawn as a line
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    this.lineHeight = 1 + this.font.getHeight();
  }

  /**
   * Keeps the current list for handleKey to restore and starts an empty one that again ends with
   * the separator.
   */
  public final void saveAndClear() {
    this.savedCommands = this.commands;
    this.commands = new Vector();
    this.restorePending = false;
    this.labelWidth = -1;
    if (!this.menuMode) return;
    insertCommand(null, "-", Command.ITEM, 65536);
  }

  /**
   * Fills a box given in logical coordinates. Rotation 1 maps logical x to screen y and measures
   * screen x back from logicalHeight; rotation 2 maps logical y to screen x and measures screen y
   * back from logicalWidth; both swap width and height. Example, rotation 1, logicalHeight 240: a
   * 100x20 box at (10, 30) becomes 20x100 at (190, 10).
   */
  public final void fillMenuRect(Graphics context, int itemX, int itemY, int itemWidth, int itemHeight) {
    if (this.rotation == 0) {
      context.fillRect(itemX, itemY, itemWidth, itemHeight);
      return;
    } else if (this.rotation == 1) {
      context.fillRect(-itemY+this.logicalHeight-itemHeight, itemX, itemHeight, itemWidth);
      return;
    } else {
      context.fillRect(itemY, -itemX+this.logicalWidth-itemWidth, itemHeight, itemWidth);
      return;
    }
  }

  public final void drawMenuRect(Graphics context, int itemX, int itemY, int itemWidth, int itemHeight) {
    if (this.rotation == 0) {
      context.drawRect(itemX, itemY, itemWidth, itemHeight);
      return;
    } else if (this.rotation == 1) {
      context.drawRect(-itemY+this.logicalHeight-itemHeight, itemX, itemHeight, itemWidth);
      return;
    } else {
      context.drawRect(itemY, -itemX+this.logicalWidth-itemWidth, itemHeight, itemWidth);
      return;
    }
  }

  /**
   * Only the anchor is mapped; the image itself is drawn unrotated.
   */
  public final void drawMenuImage(Graphics context, Image image, int itemX, int itemY) {
    if (this.rotation == 0) {
      context.drawImage(image, itemX, itemY, 0);
      return;
    } else if (this.rotation == 1) {
      context.drawImage(image, -itemY+this.logicalHeight-image.getWidth(), itemX, 0);
      return;
    } else {
      context.drawImage(image, itemY, -itemX+this.logicalWidth-image.getHeight(), 0);
      return;
    }
  }

  /**
   * End points map against logicalHeight-1 or logicalWidth-1. Example, rotation 2, logicalWidth
   * 320: (0, 5) becomes (5, 319).
   */
  public final void drawMenuLine(Graphics ctx, int x1, int y1, int x2, int y2) {
    if (this.rotation == 0) {
      ctx.drawLine(x1, y1, x2, y2);
      return;
    } else if (this.rotation == 1) { 
      ctx.drawLine(-y1+this.logicalHeight-1, x1,-y2+this.logicalHeight-1,x2);
      return;
    } else {
      ctx.drawLine(y1, -x1+this.logicalWidth-1, y2, -x2+this.logicalWidth-1);
      return;
    }
  }

  /**
   * Rotated text is rendered to an offscreen image, turned by a sprite transform and cached under
   * label plus colour, so each pair is built once.
   */
  public final void drawMenuText(Graphics context, String text, int itemX, int itemY) {
    if (this.rotation == 0) {
      context.drawString(text, itemX, itemY, Graphics.TOP | Graphics.HCENTER);
      return;
    } else {
      Image savedImage;
      if ((savedImage = (Image)this.imageCache.get(text+context.getColor())) == null) {
        this.font = context.getFont();
        int textWidth = this.font.stringWidth(text);
        int textHeight = this.font.getHeight();

        Image textImage = null;
        Graphics graphics;
        (graphics = (textImage = Image.createImage(textWidth, textHeight)).getGraphics()).setColor((context.getColor() == 0 ? 0xffffff : 0));
        graphics.fillRect(0, 0, textWidth, textHeight);
        graphics.setColor(context.getColor());
        graphics.setFont(this.font);
        graphics.drawString(text, 0, 0, 0);

        if (this.rotation == 1) {
          savedImage = Image.createImage(textImage, 0, 0, textWidth, textHeight, Sprite.TRANS_ROT90);
        } else {
          savedImage = Image.createImage(textImage, 0, 0, textWidth, textHeight, Sprite.TRANS_ROT270);
        }
        this.imageCache.put(text+context.getColor(), savedImage);
      }
      // The turned image's height is the text width, so half of it is subtracted to centre the
      // label on itemX.
      if (this.rotation == 1) {
        context.drawImage(savedImage,-itemY+this.logicalHeight-savedImage.getWidth(),itemX-savedImage.getHeight()/2,Graphics.TOP | Graphics.LEFT);
      } else {
        context.drawImage(savedImage,itemY,-itemX+this.logicalWidth-savedImage.getHeight()/2,Graphics.TOP | Graphics.LEFT);
      }
      return;
    }
  }

  protected void paint(Graphics context) {
    boolean mustCrop = false;
    try {
      if (DisplayManager.fullScreenPending) {
        setFullScreenMode(true);
        DisplayManager.fullScreenPending = false;
      }

      // Rotations 1 and 2 swap the canvas sides so the layout can work upright.
      if (this.logicalWidth == 0) {
        if (this.rotation == 0) {
          this.logicalWidth = getWidth();
          this.logicalHeight = getHeight();
        } else {
          this.logicalWidth = getHeight();
          this.logicalHeight = getWidth();
        }
      }

      if (!this.visible) {
        this.selectedRow = 0;
        this.firstIndex = 0;
      }
      if (this.visible) {
        context.setFont(this.font);

        // Relayout: widest label, then the rows that fit inside the padding, at most the entries
        // before the separator. Example: height 320, padding 10, lineHeight 20 fit 15 rows; four
        // commands plus separator cap it at 4.
        if (this.labelWidth == -1) {
          this.selectedRow = 0;
          this.firstIndex = 0;

          int i = 0;
          while (i < this.commands.size()) {
            int width = this.font.stringWidth(((Command)this.commands.elementAt(i)).getLabel());
            if (width > this.labelWidth) {
              this.labelWidth = width;
            }
            ++i;
          }

          this.visibleRows = (this.logicalHeight - this.padding*2) / this.lineHeight;
          if (this.visibleRows > this.commands.size()-1) {
            this.visibleRows = this.commands.size()-1;
          }
        }

        this.menuHeight = this.visibleRows * this.lineHeight + (this.padding*2);

        if (this.menuHeight > this.logicalHeight) {
          this.menuHeight = this.logicalHeight;
        }

        // A padding each side between frame and bar and another between bar and label; a menu too
        // wide takes the full width and loses its side borders.
        this.menuWidth = this.labelWidth + this.padding*4;
        if (this.menuWidth > this.logicalWidth) {
          this.menuWidth = this.logicalWidth;
          mustCrop = true;
        }

        this.menuX = (this.logicalWidth - this.menuWidth) / 2;
        this.menuY = (this.logicalHeight - this.menuHeight) / 2;

        context.setColor(0xffffff);
        fillMenuRect(context, this.menuX, this.menuY, this.menuWidth, this.menuHeight);
        context.setColor(0x000000);

        int rowY = this.menuY + this.padding + 1;
        
        // Rows run from firstIndex and wrap to index 0 past the end, so the separator marks where
        // the ring restarts.
        int idx = this.firstIndex;
        int i;
        for (i = 0; i < this.visibleRows;) {
          if (i == this.selectedRow) {
            context.setColor(0x000000);
            if (mustCrop == false) {
              fillMenuRect(context, this.menuX+this.padding, rowY-1, this.menuWidth-(this.padding*2), this.lineHeight+1);
            } else {
              fillMenuRect(context,0,rowY-1, this.menuWidth, this.lineHeight+1);
            }
            context.setColor(0xffffff);
          }

          // The last entry is drawn as three stacked lines, the middle one a pixel longer at each
          // end.
          if (idx != this.commands.size()-1) {
            drawMenuText(context, ((Command)this.commands.elementAt(idx)).getLabel(), this.logicalWidth/2, rowY);
          } else {
            drawMenuLine(context,this.menuX+this.padding*2+1, rowY+this.lineHeight/2-1, this.menuX+this.menuWidth-this.padding*2-1, rowY+this.lineHeight/2-1);
            drawMenuLine(context,this.menuX+this.padding*2, rowY+this.lineHeight/2, this.menuX+this.menuWidth-this.padding*2, rowY+this.lineHeight/2);
            drawMenuLine(context, this.menuX+this.padding*2+1, rowY+this.lineHeight/2+1, this.menuX+this.menuWidth-this.padding*2-1, rowY+this.lineHeight/2+1);
          }

          if (i == this.selectedRow) {
            context.setColor(0x000000);
          }

          rowY += this.lineHeight;
          ++idx;
          if (idx >= this.commands.size()) {
            idx = 0;
          }
          ++i;
        }

        drawMenuLine(context, this.menuX, this.menuY, this.menuX + this.menuWidth, this.menuY);
        drawMenuLine(context, this.menuX, this.menuY + this.menuHeight, this.menuX + this.menuWidth, this.menuY + this.menuHeight);
        drawMenuLine(context, this.menuX + 3, this.menuY + 3, this.menuX + this.menuWidth - 3, this.menuY + 3);
        drawMenuLine(context, this.menuX + 3, this.menuY + this.menuHeight - 3, this.menuX + this.menuWidth - 3, this.menuY + this.menuHeight - 3);

        if (mustCrop == false) {
          drawMenuLine(context,this.menuX, this.menuY, this.menuX, this.menuY+this.menuHeight);
          drawMenuLine(context,this.menuX+this.menuWidth, this.menuY, this.menuX+this.menuWidth, this.menuY+this.menuHeight);
          drawMenuLine(context,this.menuX+3, this.menuY+3, this.menuX+3, this.menuY+this.menuHeight-3);
          drawMenuLine(context,this.menuX+this.menuWidth-3, this.menuY+3, this.menuX+this.menuWidth-3, this.menuY+this.menuHeight-3);
        }

        // Arrows show when commands outnumber rows, or when all fit but the ring is scrolled from
        // its start.
        if (this.visibleRows < this.commands.size()-1 || (this.visibleRows == this.commands.size()-1) && this.firstIndex != 0) {
          for (i = 0; i < 4; ++i) {
            drawMenuLine(context, this.logicalWidth/2-i, this.menuY+5+i, this.logicalWidth/2+i, this.menuY+5+i);
          }
          for (i = 0; i < 4; ++i) {
            drawMenuLine(context, this.logicalWidth/2-i, (this.menuY+this.menuHeight-5)-i, this.logicalWidth/2+i, (this.menuY+this.menuHeight-5)-i);
          }
        }
      }
    } catch (Exception ex) {
      ImageLoader.reportError("mp", this, ex);
    }
  }

  /**
   * In menu mode the command goes before the first entry whose priority is not lower, so equal
   * priorities end newest first: 1, 5, 65536 plus a new 5 gives 1, new 5, 5, 65536.
   */
  public final Command insertCommand(Displayable displayable, String label, int command, int priority) {
    if (this.menuMode) {
      displayable = null;
    }

    Command obj = ImageLoader.addCommand(displayable, label, command, priority);
    if (this.menuMode) {
      int linePos = 0;
      while (linePos < this.commands.size() && ((Command)this.commands.elementAt(linePos)).getPriority() < priority) {
        linePos += 1;
      }
      this.commands.insertElementAt(obj, linePos);
      this.labelWidth = -1;
    }
    return obj;
  }

  /**
   * Null is ignored; in menu mode the entry leaves the list and the layout is redone.
   */
  public final void discardCommand(Command x) {
    if (x == null) return;
    if (this.menuMode) {
      this.commands.removeElement(x);
      this.labelWidth = -1;
    } else {
      removeCommand(x);
    }
  }

  /**
   * Returns the chosen command, or null. Toggle keys work at any time in menu mode; other keys
   * only while the menu is shown.
   */
  public final Command handleKey(int keyCode) {
    if (!this.menuMode) {
      return null;
    }

    boolean shouldSelect = false;
    if (27 == keyCode || KEY_NUM5 == keyCode || (this.escapeKey != 0 && this.escapeKey == keyCode)) {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.visible = !this.visible;
      repaint();
      // Clearing both layout markers makes paint measure the restored list afresh.
      if (this.savedCommands != null && this.restorePending) {
        this.commands = this.savedCommands;
        this.logicalWidth = 0;
        this.labelWidth = -1;
        this.savedCommands = null;
      }
      this.restorePending = true;
      return null;
    } else if (this.visible) {
      if (this.selectKey != 0 && this.selectKey == keyCode) {
        shouldSelect = true;
      }

      int gameAction = 0;
      // getGameAction throws for key codes the device does not know; such keys are ignored.
      try {
        gameAction = translateKey(keyCode);
      } catch (Exception ex) {
        return null;
      }

      // Keys 2, 4, 6 and 8 bypass the rotation mapping.
      if (keyCode == KEY_NUM2) gameAction = Canvas.UP;
      if (keyCode == KEY_NUM4) gameAction = Canvas.LEFT;
      if (keyCode == KEY_NUM6) gameAction = Canvas.RIGHT;
      if (keyCode == KEY_NUM8) gameAction = Canvas.DOWN;

      switch (gameAction) {
      // Moves up, scrolling at the top row; from index 0 firstIndex wraps to size-2, the last
      // entry before the separator. Loops while the separator is highlighted, unless it is the
      // only entry.
      case Canvas.UP:
        for (;;) {
          --this.selectedRow;
          if (this.selectedRow < 0) {
            this.selectedRow = 0;
            if (this.firstIndex != 0) {
              --this.firstIndex;
            } else {
              this.firstIndex = this.commands.size()-2;
            }
          }
          int sel = this.selectedRow + this.firstIndex;
          if (sel >= this.commands.size()) {
            sel -= this.commands.size();
          }

          if (sel != this.commands.size()-1 || this.commands.size() <= 1) break;
        }
        break;
      // Mirror of UP: past the bottom row the window scrolls, and firstIndex wraps to 0 at the
      // list size.
      case Canvas.DOWN:
        for (;;) {
          ++this.selectedRow;
          if (this.selectedRow >= this.visibleRows) {
            this.selectedRow = this.visibleRows-1;
            ++this.firstIndex;
          }
          if (this.firstIndex >= this.commands.size()) {
            this.firstIndex = 0;
          }

          int sel = this.selectedRow + this.firstIndex;
          if (sel >= this.commands.size()) {
            sel -= this.commands.size();
          }

          if (sel != this.commands.size()-1 || this.commands.size() <= 1) break;
        }
        break;
      case Canvas.LEFT:
      case Canvas.RIGHT:
      case Canvas.FIRE:
        shouldSelect = true;
        break;
      }

      repaint();
      // Example: size 6, firstIndex 4, selectedRow 3 gives 7, so index 1. Any saved list is back
      // before the command returns.
      if (shouldSelect) {
        int sel = this.selectedRow + this.firstIndex;
        if (sel >= this.commands.size()) {
          sel -= this.commands.size();
        }
        this.visible = false;
        Command obj = (Command)this.commands.elementAt(sel);

        if (this.savedCommands != null) {
          this.commands = this.savedCommands;
          this.logicalWidth = 0;
          this.labelWidth = -1;
          this.savedCommands = null;
        }
        return obj;
      }
      return null;
    }
    return null;

  }
  
  /**
   * mapKeyCode's result wins when non-zero, else the canvas game action. Directions then turn a
   * quarter to match the rotated drawing; in rotation 1 logical up is screen right, so RIGHT
   * becomes UP.
   */
  public final int translateKey(int keyCode) {
    int gameKey;
    if ((gameKey = GooerController.mapKeyCode(keyCode)) == 0) {
      gameKey = getGameAction(keyCode);
    }

    if (this.rotation == 1) {
      switch (gameKey) {
      case Canvas.UP:
        gameKey = Canvas.LEFT;
        break;
      case Canvas.DOWN:
        gameKey = Canvas.RIGHT;
        break;
      case Canvas.LEFT:
        gameKey = Canvas.DOWN;
        break;
      case Canvas.RIGHT:
        gameKey = Canvas.UP;
        break;
      }
    }

    if (this.rotation == 2) {
      switch (gameKey) {
      case Canvas.UP:
        gameKey = Canvas.RIGHT;
        break;
      case Canvas.DOWN:
        gameKey = Canvas.LEFT;
        break;
      case Canvas.LEFT:
        gameKey = Canvas.UP;
        break;
      case Canvas.RIGHT:
        gameKey = Canvas.DOWN;
        break;
      }
    }

    return gameKey;
  }

  /**
   * Key 5 toggles, so this also opens a hidden menu.
   */
  public final void closeMenu() {
    handleKey(KEY_NUM5);
  }

  /**
   * Returns true only for a point on a visible row, which becomes the highlighted row; the bands
   * above and below the rows scroll, and any other point toggles the menu.
   */
  public final boolean handlePointer(int pX, int pY) {
    if (this.rotation != 0) {
      if (this.rotation == 1) {
        int tmp = pX;
        pX = pY;
        pY = this.logicalHeight - tmp;
      } else {
        int tmp = pX;
        pX = pY;
        pY = tmp;
      }
    }
    int idx = 0;
    // A band spans the bar's width, from a pixel above its row top to the next row top: with menuY
    // 100, padding 10 and lineHeight 20 the up band is 90 to 110 and row 0 is 110 to 130, the
    // shared pixel going to the up band, which is tested first.
    int ypos = this.menuY + this.padding+1 - this.lineHeight;
    if (this.menuX+this.padding <= pX && ypos-1 <= pY && this.menuX+this.menuWidth-this.padding > pX && ypos+this.lineHeight > pY) {
      handleKey(KEY_NUM2);
      return false;
    }
    ypos += this.lineHeight;
    do {
      if (idx >= this.visibleRows) {
        break;
      }

      if (this.menuX+this.padding <= pX && ypos-1 <= pY && this.menuX+this.menuWidth-this.padding > pX && ypos+this.lineHeight > pY) {
        break;
      }
      ++idx;
      ypos += this.lineHeight;
    } while(true);
    if (idx == this.visibleRows) {
      if (this.menuX+this.padding <= pX && ypos-1 <= pY && this.menuX+this.menuWidth-this.padding > pX && ypos+this.lineHeight > pY) {
        handleKey(KEY_NUM8);
      } else {
        closeMenu();
      }
      return false;
    }
    this.selectedRow = idx;
    return true;
  }
}
