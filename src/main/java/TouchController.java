/*
 * Turns pointer events on a RemoteScreenCanvas into canvas actions and draws a movable control
 * image over the view. onTouch passes each event through an intro gate, the control screen and
 * canvas.visible before treating it as part of a gesture. A gesture starting on one of the image's
 * hit boxes acts on that region when released near its start, or drags the image if it goes
 * farther; other gestures become cursor commands, or view scrolling in canvas mode 1. updateImage
 * picks the image from fullImageMode and keeps it inside the view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchController {
  private Vector regions;

  private RemoteScreenCanvas canvas;

  private Image currentImage;

  private Image imageOff;

  private Image imageOn;

  private int imageX;

  private int imageY;

  private int imageHeight;

  private int imageWidth;

  private int touchX;

  private int touchY;

  private int lastX;

  private int lastY;

  private long lastSendTime;

  /**
   * 0 shows imageOff and 1 shows imageOn; the initial -2 makes the first updateImage apply.
   */
  private int state;

  /**
   * Hit box of the current gesture (5 when a search found none); -1 after the image was dragged,
   * so its release does nothing.
   */
  public int activeRegion;

  public long tapTime;

  public long holdTime;

  public boolean introPending;

  public boolean dragging;

  public boolean regionPressed;

  /**
   * {x, y, width, height} relative to the image: 0 is the centre square, and 1 to 4 lie above,
   * below, left and right of it.
   */
  private final int[][] hitBoxes = { { 19, 19, 24, 24 }, { 19, 0, 24, 19 },
      { 19, 43, 24, 19 }, { 0, 19, 19, 24 }, { 43, 19, 19, 24 } };

  public TouchController(GooerController controller, RemoteScreenCanvas canvas) {
    this.imageX = -1;
    // Far off, so the first command is never snapped to an earlier point.
    this.lastX = this.lastY = -1000;
    this.state = -2;
    this.introPending = true;

    this.canvas = canvas;

    // Without fullKeyboard only the on image is loaded; load failures leave images null.
    try {
      if (canvas.fullKeyboard) {
        this.imageOff = ImageLoader.loadImage(10, canvas.rotation);
      } else {
        this.imageOff = null;
      }
      this.imageOn = ImageLoader.loadImage((canvas.fullKeyboard ? 11 : 12),
          canvas.rotation);
    } catch (Exception e) {
    }
  }

  /**
   * Hidden in canvas mode 3 and while the control screen is up.
   */
  public final void drawOverlay(Graphics context) {
    try {
      if (this.canvas.mode == 3 || this.canvas.controlVisible) {
        return;
      }
      updateImage();
      if (this.currentImage != null) {
        context.drawImage(this.currentImage, this.imageX, this.imageY, 0);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Acts only when fullImageMode switches between zero and non-zero. The first placement is 10
   * pixels from the canvas's bottom-right corner, then rotated into view coordinates: a 240x320
   * canvas and a 62-pixel image give (168, 248) upright.
   */
  public final void updateImage() {
    int imgState = 0;

    if (this.canvas.fullImageMode != 0) {
      imgState = 1;
    }

    if (this.state != imgState) {
      this.canvas.repaint();

      this.state = imgState;

      if (this.state != 0) {
        this.currentImage = this.imageOn;
      } else {
        this.currentImage = this.imageOff;
      }

      if (this.imageX == -1) {
        this.imageX = this.canvas.canvasW - this.currentImage.getWidth()
            - 10;
        this.imageY = this.canvas.canvasH - this.currentImage.getHeight()
            - 10;

        if (this.canvas.rotation != 0) {
          int imgTmp = this.imageX;

          if (this.canvas.rotation == 1) {
            this.imageX = (this.canvas.viewWidth - this.imageY - this.currentImage
                .getHeight());
            this.imageY = imgTmp;
          } else {
            this.imageX = this.imageY;
            this.imageY = (this.canvas.viewHeight - imgTmp - this.currentImage
                .getHeight());
          }
        }
      }
      // An image larger than the view ends aligned with the right or bottom edge.
      if (this.imageX < 0) {
        this.imageX = 0;
      }
      if (this.imageY < 0) {
        this.imageY = 0;
      }

      this.imageHeight = this.currentImage.getHeight();
      this.imageWidth = this.currentImage.getWidth();

      if (this.imageX + this.imageWidth > this.canvas.viewWidth) {
        this.imageX = this.canvas.viewWidth - this.imageWidth;
      }
      if (this.imageY + this.imageHeight > this.canvas.viewHeight) {
        this.imageY = this.canvas.viewHeight - this.imageHeight;
      }
    }
  }

  public final synchronized void onTouch(int eventType, int pX, int pY) {
    int cX = pX, cY = pY;

    // Events are dropped until the first type 5, which ends the intro.
    if (introPending) {
      if (eventType == 5) {
        introPending = false;
        canvas.repaint();
      }
      return;
    }

    // Type 6 repeats the scroll of a held region.
    if (eventType == 6) {
      if (activeRegion > 0) {
        canvas.scrollView(activeRegion, 0, 0);
      }
      tapTime = System.currentTimeMillis();
      return;
    }
    if (canvas.mode == 3 && eventType == 5 && !canvas.controlVisible) {
      canvas.handleScreenKey(Canvas.KEY_POUND);
      return;
    }
    // Only type 5 counts here. Points are rotated into canvas coordinates and tested against the
    // added regions with strict bounds; a miss sends key 6 for the right half and key 4 for the
    // left, swapped in rotation 1.
    if (canvas.controlVisible) {
      Hotspot raEv = null;

      if (eventType != 5) {
        return;
      }

      if (canvas.rotation != 0) {
        if (canvas.rotation == 1) {
          cX = pY;
          cY = canvas.canvasH - pX;
        } else {
          cX = canvas.canvasW - pY;
          cY = pX;
        }
      }

      for (int i = 0; i < regions.size(); i++) {
        raEv = (Hotspot) regions.elementAt(i);

        if (raEv.x < cX && cX < raEv.x + raEv.width) {
          if (raEv.y < cY && cY < raEv.y + raEv.height) {
            canvas.pressCounter = i;
            canvas.repaint();

            holdTime = System.currentTimeMillis();
            regionPressed = true;
            return;
          }
        }
      }

      if (cX > canvas.canvasW / 2) {
        if (canvas.rotation != 1) {
          canvas.handleScreenKey(Canvas.KEY_NUM6);
          return;
        }
        canvas.handleScreenKey(Canvas.KEY_NUM4);
        return;
      }

      if (canvas.rotation != 1) {
        canvas.handleScreenKey(Canvas.KEY_NUM4);
        return;
      }
      canvas.handleScreenKey(Canvas.KEY_NUM6);
      return;
    }
    // While canvas.visible is set, a type 5 accepted by canvas.handlePointer is followed by key 6.
    if (canvas.visible) {
      touchX = cX;
      touchY = cY;

      if (eventType == 5) {
        if (canvas.handlePointer(cX, cY)) {
          canvas.handleScreenKey(Canvas.KEY_NUM6);
        }
      }
      return;
    }
    // Type 3 starts a gesture; dragging stays true unless it lands on a hit box. In state 0 only
    // the centre box counts, and only with fullKeyboard; otherwise the search starts at box 0, or
    // at box 1 without fullKeyboard.
    if (eventType == 3) {
      touchX = cX;
      touchY = cY;

      dragging = true;
      activeRegion = 0;

      if (state == 0) {
        if (canvas.fullKeyboard) {
          int imgX = cX - imageX;
          int imgY = cY - imageY;

          if (hitBoxes[activeRegion][0] <= imgX
              && hitBoxes[activeRegion][1] <= imgY) {
            if (hitBoxes[activeRegion][0] + hitBoxes[activeRegion][2] > imgX
                && hitBoxes[activeRegion][1] + hitBoxes[activeRegion][3] > imgY) {
              dragging = false;
            }
          }
        }
      } else {
        int imgX = cX - imageX;
        int imgY = cY - imageY;

        if (!canvas.fullKeyboard) {
          activeRegion = 1;
        }

        while (activeRegion < 5) {
          if (hitBoxes[activeRegion][0] <= imgX
              && hitBoxes[activeRegion][1] <= imgY) {
            if (hitBoxes[activeRegion][0] + hitBoxes[activeRegion][2] > imgX
                && hitBoxes[activeRegion][1] + hitBoxes[activeRegion][3] > imgY) {
              break;
            }
          }
          activeRegion++;
        }

        if (activeRegion < 5) {
          dragging = false;
        }

        tapTime = System.currentTimeMillis();
      }
      if (dragging == true && canvas.mode != 1) {
        sendTouchCommand(eventType, 36864, touchX, touchY);
      }
      return;
    }

    try {
      if (dragging) {
        // Pans by five times the finger's step from the last event: x going from 100 to 90 scrolls
        // by +50.
        if (canvas.mode == 1) {
          canvas.scrollView(-1, (touchX - cX) * 5, (touchY - cY) * 5);
          touchX = cX;
          touchY = cY;
        } else {
          if (eventType == 5) {
            sendTouchCommand(eventType, 4096, cX, cY);
          }
          if (eventType == 4) {
            sendTouchCommand(eventType, 2048, cX, cY);
          }
        }
      } else if (touchX - cX <= 20 && touchY - cY <= 20 && touchX - cX >= -20
          && touchY - cY >= -20) {
        // Within 20 pixels of the start a type 5 is a tap: the centre box runs closeMenu and the
        // others run scrollView.
        if (eventType == 5 && activeRegion >= 0) {
          if (activeRegion == 0) {
            canvas.closeMenu();
          } else {
            canvas.scrollView(activeRegion, 0, 0);
          }
          activeRegion = 0;
        }
      } else {
        // Keeps the grab offset: touch 100, image 50 and finger 130 put the image at 80. The point
        // becomes the new anchor, so the image moves again only once the finger is more than 20
        // pixels from it.
        imageX = cX - (touchX - imageX);
        imageY = cY - (touchY - imageY);

        touchX = cX;
        touchY = cY;

        if (imageX < 0) {
          imageX = 0;
        }
        if (imageY < 0) {
          imageY = 0;
        }

        if (imageX + imageWidth > canvas.viewWidth) {
          imageX = canvas.viewWidth - imageWidth;
        }
        if (imageY + imageHeight > canvas.viewHeight) {
          imageY = canvas.viewHeight - imageHeight;
        }

        canvas.repaint();
        activeRegion = -1;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Type 4 passes straight through. Other sends within a second of the last one snap back to the
   * last point when within a twentieth of the canvas size: on 240x320, (105, 103) after (100, 100)
   * is sent as (100, 100).
   */
  private final void sendTouchCommand(int eventType, int flags, int cX, int cY) {
    if (eventType == 4) {
      canvas.moveCursorTo(flags, cX, cY);
    } else {
      if (lastSendTime + 1000L > System.currentTimeMillis()) {
        if (lastX - cX < canvas.canvasW / 20
            && lastY - cY < canvas.canvasH / 20
            && lastX - cX > -canvas.canvasW / 20
            && lastY - cY > -canvas.canvasH / 20) {
          canvas.moveCursorTo(flags, lastX, lastY);
        } else {
          canvas.moveCursorTo(flags, cX, cY);
          lastX = cX;
          lastY = cY;
        }
      } else {
        canvas.moveCursorTo(flags, cX, cY);
        lastX = cX;
        lastY = cY;
      }
      lastSendTime = System.currentTimeMillis();
    }
  }

  /**
   * Must run before addRegion and before the control screen takes touches, as both use this
   * vector.
   */
  public final void clearRegions() {
    regions = new Vector();
  }

  /**
   * onTouch reports a hit on this region by its list index in pressCounter.
   */
  public final void addRegion(int imgX, int imgY, int imgW, int imgH) {
    Hotspot trEvent = new Hotspot(0, imgX, imgY, imgW, imgH, false);
    regions.addElement(trEvent);
  }
}
