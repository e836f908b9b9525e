/*
 * Shows a remote desktop on a phone canvas and turns keypad, menu and touch input into remote
 * mouse and keyboard events. The constructor starts a worker thread (run) that, once the remote
 * size is known, refreshes about once a second. On each refresh it copies changed remote
 * rectangles into the offscreen screenImage through queryImage, drawRegion and copyRegion, and
 * fetches the cursor image. Every 250 ms it drains the PortQueue event queue to the input sink.
 * Canvas callbacks all pass through the synchronized dispatchEvent to handleCommand, paintOverlay,
 * handleScreenKey or the touch controller. Key handlers only stage a new origin and scale in
 * newViewX, newViewY and newScaleTarget and set needsRedraw, and the worker thread applies them on
 * its next pass. The view state is viewX/viewY (remote origin), fullImageMode (fit, 1:1 or 2:1)
 * and rotation, and sendCursorAt maps the local cursor back through all three.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extends CommandMenu, whose insertCommand and discardCommand manage the canvas commands and whose
 * paint and handleKey drive an on-screen menu when fullKeyboard is set. The class is also the
 * command listener for every dialog it shows and the Runnable for the worker thread.
 */
public final class RemoteScreenCanvas extends CommandMenu implements CommandListener, Runnable
{
    /**
     * Ids for showDialog; dialogId keeps the last one that reached the display, so handleCommand
     * knows which screen a command came from. DIALOG_PORTHINT is the disconnect screen, and
     * DIALOG_INFO is the prompt shown before it once logon has completed.
     */
    private static final int DIALOG_MAIN = 0, DIALOG_KEYBOARD = 1, DIALOG_HELP = 2,
            DIALOG_TAP = 3, DIALOG_SPECIAL = 4, DIALOG_FUNCTION = 5, DIALOG_INFO = 6,
            DIALOG_PORTHINT = 7, DIALOG_INSERT = 8;
    protected int timerA = 4096, timerB = 8192, timerC = 75304;
    boolean markerVisible = false;
    int markerX = 150, markerY = 150;
    /**
     * 0 is upright; 1 and 2 each swap the remote width and height and choose the 90 or 270 copy
     * routines in copyRegion, the matching cursor rotation in fetchImage and the coordinate swap
     * in sendCursorAt.
     */
    public int rotation = 0;
    /**
     * textInputMode 1 means special and function keys are inserted as #Name tokens into inputText
     * instead of being sent. newScaleTarget is the scale queryImage switches to on the next full
     * redraw; it stays -1, like fullImageMode, until paintOverlay learns the remote size.
     */
    private int textInputMode = 0, dialogId = (-1), lastDirection = 0, newScaleTarget = (-1);
    // Scale of the remote screen: 0 = fit to screen, 1 = one to one, 2 = two remote pixels per local pixel
    public int fullImageMode = (-1);
    /**
     * Pixel buffer reused by every drawRegion chunk, allocated on first use so that it holds
     * rowsPerChunk full rows of viewWidth pixels.
     */
    private int[] rowBuffer = null;
    private boolean insertFilePath = false;
    /**
     * viewX/viewY are the remote-pixel origin of the visible area in rotated coordinates.
     * cursorX/cursorY are local canvas pixels, or the zoom frame's top-left corner in mode 2.
     * imageLeft/imageTop are the cursor hotspot. scaledWidth/scaledHeight are the area the zoom-in
     * search compares against: the remote size in fit mode, otherwise the view size times the
     * scale.
     */
    private int viewX = 0, viewY = 0, cursorX = 0, cursorY = 0, lastCursorX = 0, lastCursorY = 0,
            imageLeft = 0, imageTop = 0, imageSrcWidth = 0, imageSrcHeight = 0, rowsPerChunk = 0,
            screenWidth = 0, screenHeight = 0, overlayWidth = 0, overlayHeight = 0,
            moveStep = 0, savedMode = 0, remoteViewWidth = 0, remoteViewHeight = 0, caretPos = 0,
            newViewX = 0, newViewY = 0, scaledWidth = 0, scaledHeight = 0;
    // Mode: 0 = mouse, 1 = scroll, 2 = zoom frame, 3 = direct key input
    public int mode = 0, viewWidth = 0, viewHeight = 0, canvasW = 0, canvasH = 0,
            frameWidth = 0, frameHeight = 0, zoomScale = 3;
    /**
     * lastInputMs and lastDirection drive the repeated-press acceleration in handleScreenKey.
     * startTime is set by the worker thread on its first refresh.
     */
    private long lastInputMs = 0, startTime = 0, lastUpdateTime = 0;
    private boolean buttonHeld = false;
    public boolean stopMsg = false, ready = false;
    /**
     * FIFO of PortQueue items. It is filled by the key and cursor handlers and drained by the
     * worker thread, and both sides go through the synchronized queueEvent.
     */
    private Vector eventQueue = null;
    private Image cursorImage = null, screenImage = null, imageCache = null;
    private boolean imagesReady = false;
    private Object overlayImage = null;
    private TextKeyEncoder keyMap = null;
    private Displayable current = null;
    private GooerController owner = null;
    private Command scrollC = null, menuC = null, zoomInC = null, zoomOutC = null;
    private String inputText = "";
    /**
     * needsRedraw is set when a new origin or scale is staged. The worker thread then redraws the
     * whole view in queryImage and clears it, and handleScreenKey ignores keys meanwhile.
     * stylusPendingPress switches the arrow keys to sending arrow keystrokes and hides the mouse
     * cursor.
     */
    private boolean needsRedraw = false, stylusPendingPress = false;
    private int talkKeyCode = 0;
    private boolean caps = false;
    public boolean controlVisible = false, fullKeyboard = false;
    private Font plainFont = null, boldFont = null, italicFont = null;
    /**
     * Modifier prefix such as "#Ctrl#Shift" collected from the keyboard bar. It is prepended to
     * the next key that is sent and then cleared.
     */
    private String pressedKeys = "";
    private int fontHeight = 0;
    private Command startC = null;
    private Vector keyboardKeys = null;
    /**
     * keyboardKeys holds the labels shown in the keyboard bar and is null while the bar is hidden.
     * keyboardTop is the index of the first visible label, and pressCounter is the selection's
     * offset from it. keyboardLevel is 0 for the main keys and 1 for the F 1-12 list.
     */
    public int keyboardTop = 0, pressCounter = 0, keyboardLevel = 0;
    private int keyboardLevel2 = 0, menuKey = 0;
    private long lastKeyTime = 0;
    private int remoteX = 0, remoteY = 0;
    /**
     * When set, the double click in handleScreenKey sends three press/release pairs instead of
     * two.
     */
    private boolean extraClick = false;
    // Pause in ms between the clicks of a double click, 0 = send as one batch
    private int clickDelay = 0;
    /**
     * Pairs of list label and key string. Even indexes are shown in the shortcut list, and the odd
     * entry after each is what gets sent or inserted, so list selection n maps to shortcuts[n * 2
     * + 1]; for example, selection 3 gives "#Ctrlv".
     */
    private String[] shortcuts = {"Undo (Ctrl+Z)", "#Ctrlz", "Copy (Ctrl+C)",
        "#Ctrlc", "Cut (Ctrl+X)", "#Ctrlx", "Paste (Ctrl+V)", "#Ctrlv",
        "Select all (Ctrl+A)", "#Ctrla", "Save (Ctrl+S)", "#Ctrls",
        "Find (Ctrl+F)", "#Ctrlf", "Close (Alt+F4)", "#Alt#F04",
        "Switch task (Alt+Esc)", "#Alt#Escape", "Start menu (Windows)",
        "#Win", "Task manager (Ctrl+Shift+Esc)", "#Ctrl#Shift#Escape",
        "Ctrl+Alt+Del", "#Ctrl+Alt+Del"};
    private int pendingAction = 0, initialMode = 0;
    /**
     * Keyboard-bar entries that act instead of being sent. handleScreenKey finds them by reference
     * comparison against keys entries, which matches because both arrays hold the same string
     * literals. The index picks the action: 0 direct on, 1 direct off, 2 to 4 modifiers, 5 the
     * function list.
     */
    private String[] ctrlKeys = {"Direct ON", "Direct OFF", "Ctrl",
        "Alt", "Shift", "F 1-12"};
    /**
     * Keyboard bar contents. One of the first two entries is removed depending on whether direct
     * mode is on, leaving 15 labels. Ctrl, Alt and Shift then sit at indexes size-4 to size-2,
     * which paintOverlay draws in italics.
     */
    private String[] keys = {"Direct ON", "Direct OFF", "#", "Enter",
        "Escape", "Tab", "PageUp", "PageDown", "Home", "End", "Delete",
        "Win", "Ctrl", "Alt", "Shift", "F 1-12"};
    /**
     * Created in the constructor when the STYLUS option is set, or on the first pointer event.
     * paintOverlay registers the keyboard-bar key rectangles with it, and the worker thread polls
     * its tap and hold timers.
     */
    private TouchController stylusHandler = null;
    /**
     * Set by key code 8 in handleScreenKey and cleared by keyReleased. While it is set, the UP and
     * DOWN actions are turned into LEFT and RIGHT.
     */
    private boolean shiftHeld = false;

    /**
     * Adds the canvas commands whose priorities handleCommand switches on: 4 mouse, 10 keyboard,
     * 13 shortcuts, 15 direct input, 20 disconnect and 40 help. menuKey and talkKey are compared
     * against raw key codes in handleScreenKey.
     */
    public RemoteScreenCanvas(DisplayManager screen, GooerController owner,
            int menuKey, int talkKey, int orientation,
            boolean smallGraphicsScreen)
    {
        super(menuKey, talkKey, orientation, smallGraphicsScreen);
        this.owner = owner;
        this.talkKeyCode = talkKey;
        this.rotation = orientation;
        this.menuKey = menuKey;
        this.fullKeyboard = smallGraphicsScreen;
        // With a null screen the constructor stops here, so keyMap, eventQueue, the fonts, the
        // commands and the worker thread are never set up.
        if (screen == null) return;

        keyMap = new TextKeyEncoder();
        eventQueue = new Vector();
        // The thread starts before the fonts and commands exist. It does not refresh until
        // paintOverlay sets ready, and queueEvent drops input until the first cursor fetch, so its
        // early passes only sleep.
        try {
            (new Thread(this)).start();
        } catch (Exception e) {
            ImageLoader.logError("d", e);
        }
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8);
        italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, 8);
        fontHeight = plainFont.getHeight();
        insertCommand(this, GooerController.mouseLabel, Command.ITEM, 4);
        menuC = insertCommand(this, GooerController.keyboardLabel, Command.ITEM, 10);
        insertCommand(this, "SendSC", Command.ITEM, 13);
        startC = insertCommand(this, GooerController.dirInKey, Command.ITEM, 15);
        insertCommand(this, GooerController.disconnectLabel, Command.ITEM, 20);
        insertCommand(this, GooerController.helpLabel, Command.ITEM, 40);

        // Touch screen
        if (owner.optionStore.hasKey("STYLUS")) {
            // The STYLUS option is also written by dispatchEvent on the first pointer event, so
            // later sessions create the touch controller here.
            stylusHandler = new TouchController(owner, this);
            stylusHandler.introPending = false;
        }

        // Extra click in a double click
        extraClick = owner.optionStore.hasKey(new StringBuffer().append(GooerController.odblKey).append('1').toString());
        // The option key is odblKey followed by '1'. With clickDelay at zero, a double click is
        // bracketed by batch markers 1001 and 1002 instead of pause markers 0; see case 50 and
        // run.
        clickDelay = 0;

        // Makes this canvas the displayed screen and registers it as its own command listener.
        showDialog(DIALOG_MAIN);
    }

    // Adds an event to the queue, or with null takes the next one out
    public final synchronized PortQueue queueEvent(PortQueue a) {
        // Both the producer side and the consumer side call this method, so they lock the same
        // monitor. Events offered before fetchImage sets imagesReady are dropped. With null, the
        // head of the queue is removed and returned, or null comes back when the queue is empty.
        PortQueue pe = null;
        if (a != null) {
            if (imagesReady) {
                // Only the latest mouse move is kept
                if (a.flags == 2048) {
                    // Adding a move (flags 2048) first removes every queued move, so after moves
                    // to (10,10) and then (20,20) only (20,20) is sent, while clicks keep their
                    // order. The index steps back after each removal so the element shifted into
                    // slot i is checked as well.
                    for (int i = 0; i < eventQueue.size(); i++) {
                        if (((PortQueue) eventQueue.elementAt(i)).flags == 2048) {
                            eventQueue.removeElementAt(i);
                            i--;
                        }
                    }
                }
                eventQueue.addElement(a);
            }
        } else if (eventQueue.size() > 0) {
            pe = (PortQueue) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);
        }
        return pe;
    }

    // Kind: 0 = command, 1 = paint, 2 = key, 3..5 = pointer pressed, dragged, released
    public final synchronized void dispatchEvent(int kind, Command c, Displayable s,
                                                 Graphics g, int val1, int val2) {
        // Kind 0 comes from commandAction, 1 from paint, 2 from keyPressed and keyRepeated, and 3
        // to 5 from the pointer callbacks. Holding the monitor keeps a key handler from changing
        // the view while a paint is in progress.
        if (kind == 0) handleCommand(c, s);
        if (kind == 1) paintOverlay(g);
        if (kind == 2) handleScreenKey(val1);
        if ((kind >= 3) && (kind < 6)) {
            // The first pointer event on a device without the option creates the controller and
            // records STYLUS, so the next start creates it up front.
            if (stylusHandler == null) {
                stylusHandler = new TouchController(owner, this);
                owner.optionStore.putBoolean("STYLUS", true);
            }
            // Touches are ignored while a bar region is held; the worker thread fires key 53 for
            // that hold after 250 ms and clears regionPressed.
            if (!stylusHandler.regionPressed) stylusHandler.onTouch(kind, val1, val2);
        }
    }

    /**
     * Called by the worker thread. When a rescale or scroll is staged, it redraws the whole view
     * at newViewX/newViewY and scale newScaleTarget and commits them. Otherwise it maps the
     * changed rectangle returned by fetchFrame into view coordinates and redraws only that part.
     * It then repaints and draws the overlay image on top if one is loaded.
     */
    public final void queryImage() {
        // fullImageMode is -1 until paintOverlay has read the remote size, so nothing is drawn
        // before then.
        if (fullImageMode < 0) return;
        try {
            // rect holds left, top, right and bottom in remote pixels, or null when nothing
            // changed. It is fetched even on full redraws so that the pending change is consumed.
            int[] rect = fetchFrame();

            if (needsRedraw) {
                // Redraw the whole view at the new position and scale
                if (newScaleTarget != 0) {
                    // For scales 1 and 2 the origin is rounded down to even, so 333 becomes 332.
                    // At scale 2 this keeps every local pixel on the same pair of remote pixels
                    // that partial updates use.
                    newViewX = newViewX / 2;
                    newViewX = newViewX * 2;
                    newViewY = newViewY / 2;
                    newViewY = newViewY * 2;
                }
                // Only after this redraw are viewX, viewY and fullImageMode committed, so key
                // handlers that read them while needsRedraw is set still see the old view.
                drawRegion(0, 0, viewWidth, viewHeight, newViewX, newViewY, newScaleTarget);
                viewX = newViewX; viewY = newViewY;
                fullImageMode = newScaleTarget;
                updateSoftKeys();
                // Fit mode covers the whole remote screen; at scale 1 or 2 the covered area is the
                // view size times the scale, for example 240 by 2 gives 480.
                if (fullImageMode == 0) {
                    scaledWidth = remoteViewWidth; scaledHeight = remoteViewHeight;
                } else {
                    scaledWidth = viewWidth * fullImageMode; scaledHeight = viewHeight * fullImageMode;
                }
                needsRedraw = false;
                repaint();
            } else if ((rect != null) && (viewWidth != 0)) {
                // Bring the changed rectangle into the rotated local coordinates
                if (rotation == 1) {
                    // Rotation 1 maps remote (l,t,r,b) to (W-b, l, W-t, r) with W =
                    // remoteViewWidth. With W = 768, (100,50,200,150) becomes (618,100,718,200).
                    int t = rect[3];
                    rect[3] = rect[2];
                    rect[2] = remoteViewWidth - rect[1];
                    rect[1] = rect[0];
                    rect[0] = remoteViewWidth - t;
                }
                if (rotation == 2) {
                    // Rotation 2 maps (l,t,r,b) to (t, H-r, b, H-l) with H = remoteViewHeight.
                    // With H = 1024, (100,50,200,150) becomes (50,824,150,924).
                    int t = rect[0];
                    rect[0] = rect[1];
                    rect[1] = remoteViewHeight - rect[2];
                    rect[2] = rect[3];
                    rect[3] = remoteViewHeight - t;
                }

                // Makes the rectangle relative to the view origin; it is still in remote-pixel
                // units at this point.
                int x = rect[0] - viewX, y = rect[1] - viewY;
                int width = rect[2] - rect[0];
                int height = rect[3] - rect[1];

                if (fullImageMode == 0) {
                    // Scales to local pixels and widens by one pixel on the left/top and three on
                    // the size to cover rounding. With remote 1024 and view 240, x = 512 gives
                    // 512*240/1024-1 = 119, and width 100 gives 23+3 = 26, clipped to the view.
                    x = (x * viewWidth / remoteViewWidth) - 1;
                    y = (y * viewHeight / remoteViewHeight) - 1;
                    if (x < 0) x = 0;
                    if (y < 0) y = 0;

                    width = (width * viewWidth / remoteViewWidth) + 3;
                    height = (height * viewHeight / remoteViewHeight) + 3;
                    if ((x + width) > viewWidth) width = (viewWidth - x);
                    if ((y + height) > viewHeight) height = (viewHeight - y);
                } else {
                    if (fullImageMode == 2) {
                        // At 2:1 the left/top edge is aligned to an even remote pixel, matching
                        // the even view origin, so the halved position lands on a whole local
                        // pixel.
                        x = x / 2; x = x * 2;
                        y = y / 2; y = y * 2;
                    }

                    // Clips to the remote area covered by the view (view size times scale); a
                    // rectangle that lies wholly outside ends with a width or height of zero or
                    // less and is skipped below.
                    if (x < 0) {width = width + x; x = 0;}
                    if ((x + width) > (viewWidth*fullImageMode))
                        width = (viewWidth*fullImageMode - x);
                    if (y < 0) {height = height + y; y = 0;}
                    if ((y + height) > (viewHeight*fullImageMode))
                        height = (viewHeight * fullImageMode - y);

                    if (fullImageMode == 2) {
                        // Converts the size to local pixels, adds 2 for the rounding lost by
                        // halving, then clips again so x plus twice the width stays inside the
                        // covered area.
                        width = width / 2; height = height / 2;
                        width = width + 2; height = height + 2;
                        if ((x + (width * fullImageMode)) > (viewWidth * fullImageMode))
                            width = ((viewWidth * fullImageMode) - x) / 2;
                        if ((y + (height * fullImageMode)) > (viewHeight * fullImageMode))
                            height = ((viewHeight * fullImageMode) - y) / 2;
                    }
                }
                if ((width > 0) && (height > 0)) {
                    drawRegion(x, y, width, height,
                               viewX, viewY, fullImageMode);
                    repaint();
                }
            }

            // Once loaded, the overlay is drawn centred in canvas coordinates after every refresh,
            // so screen updates never cover it.
            if (overlayImage != null)
                drawMenuImage(screenImage.getGraphics(), (Image)overlayImage,
                        (canvasW - overlayWidth) / 2,
                        (canvasH - overlayHeight) / 2);
        } catch (Exception e) { ImageLoader.logError("ds", e); }
    }

    /**
     * Copies a region of the remote screen into screenImage. x and y are the destination in
     * view-relative units (remote pixels at scale 2, local pixels otherwise), left and top are the
     * view origin, and scale selects the copy routine. Width and height are local pixels. Errors
     * are logged and the image keeps what was drawn so far.
     */
    public final void drawRegion(int x, int y, int width,
                                 int height, int left, int top, int scale) {
        try {
            if ((screenImage != null) && (remoteViewWidth != 0)) {
                if (rowBuffer == null) {
                    int size;
                    // Grows the size in steps of viewWidth+1 until it reaches 2500. With viewWidth
                    // 240 it ends at 2650, giving 11 rows per chunk, so a chunk is up to 11 rows
                    // of up to 240 pixels.
                    for (size = viewWidth; size < 2500; size += viewWidth + 1) {}
                    rowsPerChunk = size / viewWidth;
                    rowBuffer = new int[size];
                }
                // Clamped to the remote size so a small remote screen shown at 1:1 is never read
                // past its edge.
                if (width > remoteViewWidth) width = remoteViewWidth;
                if (height > remoteViewHeight) height = remoteViewHeight;

                Graphics g = screenImage.getGraphics();

                // Copy the region in chunks of rows through the row buffer
                for (int row = 0; row < height; row += rowsPerChunk) {
                    // Source rows advance one remote row per local row, or two at scale 2. The
                    // last chunk takes only the rows that remain, for example 4 of 11 when height
                    // is 26.
                    copyRegion(rowBuffer, left + x, top + y +
                               row * (scale != 2 ? 1 : 2), width, row + rowsPerChunk > height
                               ? height - row : rowsPerChunk, scale);
                    // rowBuffer is packed with a scan length of width. The destination x and y are
                    // halved at scale 2 to turn remote-pixel offsets into local pixels.
                    g.drawRGB(rowBuffer, 0, width, x / (scale != 2 ? 1 : 2),
                              y / (scale != 2 ? 1 : 2) + row, width, row + rowsPerChunk > height
                              ? height - row : rowsPerChunk, false);
                }
            }
        } catch (Exception e) { ImageLoader.logError("dj", e); }
    }


    protected final void paint(Graphics g) {
        // Everything but the marker is drawn while holding the dispatchEvent monitor.
        dispatchEvent(1, null, null, g, 0, 0); // leads to paintOverlay
        // Draw marker
        if (markerVisible) {
            // The marker is a 7x7 black square with a 3x3 white centre at markerX/markerY;
            // markerVisible is only read here.
            g.setColor(0);
            g.fillRect(markerX, markerY, 7, 7);
            g.setColor(0xffffff);
            g.fillRect(markerX+2, markerY+2, 3, 3);
        }
    }
    protected final void paintOverlay(Graphics g) {
        try {
            // A full-screen request raised elsewhere is applied on the next paint, because
            // setFullScreenMode must be called on this canvas.
            if (DisplayManager.fullScreenPending) {
                setFullScreenMode(true);
                DisplayManager.fullScreenPending = false;
            }
            // First paint: sizes the view and the offscreen image from the canvas. It fills the
            // image with black and writes a two-line please-wait box into it, which stays visible
            // until the first remote pixels overwrite it.
            if (viewWidth == 0) {
                super.paint(g);
                canvasW = viewWidth = screenWidth = getWidth();
                canvasH = viewHeight = screenHeight = getHeight();
                screenImage = Image.createImage(screenWidth, screenHeight);
                Graphics g2 = screenImage.getGraphics();
                g2.setColor(0x000000);
                g2.fillRect(0,0,screenWidth,screenHeight);
                try {
                    // Show temporary "Please wait" in two lines
                    String t = GooerController.resources.translate(GooerController.pleaseWaitKey);
                    // The translated text is split at its first space, so "Please wait" becomes
                    // "Please" over "wait". Text without a space draws no box.
                    if (t.indexOf(" ") != (-1)) {
                        String main = t.substring(0, t.indexOf(" "));
                        Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        g2.setFont(mainFont);
                        String sec = t.substring(main.length() + 1);
                        g2.setColor(0xffffff);
                        int posi = screenWidth, posj = screenHeight;
                        // With a rotated layout the text is centred in swapped dimensions, because
                        // drawMenuText and fillMenuRect draw in the rotated frame.
                        if (rotation != 0) {
                            posi = screenHeight; posj = screenWidth;
                        }
                        int dlgW = mainFont.stringWidth(sec);
                        if (dlgW < mainFont.stringWidth(main)) dlgW = mainFont.stringWidth(main);
                        fillMenuRect(g2, (posi - dlgW) / 2 - 5,
                                (posj - mainFont.getHeight()) / 2 - 5,
                                dlgW + 10, mainFont.getHeight() * 2 + 10);
                        g2.setColor(0);
                        drawMenuText(g2, main, posi / 2, (posj - mainFont.getHeight()) / 2);
                        drawMenuText(g2, sec, posi / 2, (posj + mainFont.getHeight()) / 2);
                    }
                } catch (Exception e) {}
            }
            // Runs on each paint until the session has pixels. On an exception the width is reset
            // so the next paint tries again.
            if (remoteViewWidth == 0) {
                try {
                    if (ResourceLoader.session.screen.pixels != null) {
                        remoteViewWidth = ResourceLoader.session.screen.width;
                        remoteViewHeight = ResourceLoader.session.screen.height;
                        // When rotated, the remote width and height swap, and canvasW/canvasH swap
                        // too, so the rest of the class works in rotated coordinates.
                        if (rotation != 0) {
                            remoteViewWidth = remoteViewHeight;
                            remoteViewHeight = ResourceLoader.session.screen.width;
                            canvasW = screenHeight;
                            canvasH = screenWidth;
                        }
                        // The view never exceeds the remote screen. A 1024x768 remote on a 240x320
                        // canvas keeps the 240x320 view, while a 200x150 remote shrinks it to
                        // 200x150.
                        if (viewWidth > remoteViewWidth) viewWidth = remoteViewWidth;
                        if (viewHeight > remoteViewHeight) viewHeight = remoteViewHeight;
                        // If the whole remote screen fits, it is shown 1:1 with no zoom command;
                        // otherwise it starts in fit mode with Zoom in added. The cursor starts in
                        // the view centre.
                        if ((viewWidth >= remoteViewWidth) && (viewHeight >= remoteViewHeight)) {
                            newScaleTarget = 1;
                            fullImageMode = 1;
                            updateSoftKeys();
                            scaledWidth = viewWidth; scaledHeight = viewHeight;
                        } else {
                            zoomInC = insertCommand(this, GooerController.zoomInLabel, Command.ITEM, 8);
                            newScaleTarget = 0; fullImageMode = 0;
                            updateSoftKeys();
                            scaledWidth = remoteViewWidth; scaledHeight = remoteViewHeight;
                        }
                        cursorX = viewWidth / 2; cursorY = viewHeight / 2;
                        // Tells the session the local view size, presumably for its fit-mode copy
                        // routines, before ready lets the worker thread start refreshing.
                        ResourceLoader.session.screen.targetWidth = viewWidth;
                        ResourceLoader.session.screen.targetHeight = viewHeight;
                        ready = true;
                    }
                } catch (Exception e) {remoteViewWidth = 0;}
            }

            // Every paint starts from the full offscreen copy; the bars, icons and cursor are
            // drawn over it and are never stored in it.
            if (screenImage != null) g.drawImage(screenImage, 0, 0, 0);
            // Direct-key mode is marked by image 2 in the current rotation.
            if (mode == 3) drawMenuImage(g, ImageLoader.loadImage(2, rotation), 20, 5);

            // Draw key combination mode
            if (pressedKeys.length() > 0) {
                g.setFont(plainFont);
                // Drops the leading # and shows the prefix joined with plus signs, so "#Ctrl#Alt"
                // is drawn as "Ctrl+Alt+".
                String str = pressedKeys.substring(1); str = str.replace('#', '+');
                str = new StringBuffer().append(str).append('+').toString();
                g.setColor(0xffffff);
                int w = plainFont.stringWidth(str) + 6;
                fillMenuRect(g, (canvasW - w) / 2, 0, w, fontHeight + 4);
                g.setColor(0);
                drawMenuText(g, str, canvasW / 2, 3);
                drawMenuRect(g, (canvasW - w) / 2, 0, w, fontHeight + 4);
            }

            // Draw left-to-right keyboard bar
            if (controlVisible) {
                g.setFont(plainFont);
                // The keyboard bar is one font-height-plus-4 row along the bottom of the rotated
                // canvas.
                int i2 = (canvasH - fontHeight - 4);
                int used = 0, fontX2;
                // Shift visible keyboard start if needed
                if (pressCounter > 0) {
                    // Moving right past the last label keeps the selection on the last position
                    // and advances the first visible label, wrapping to 0.
                    if (pressCounter >= keyboardKeys.size()) {
                        keyboardTop++;
                        if (keyboardTop >= keyboardKeys.size()) keyboardTop = 0;
                        pressCounter = keyboardKeys.size() - 1;
                    }
                    fontX2 = 1;

                    // Measures label widths backwards from the selected label towards keyboardTop,
                    // using the same fonts as the drawing loop, until the width runs out or the
                    // selected label is reached.
                    int ascii = keyboardTop + pressCounter;
                    if (ascii >= keyboardKeys.size()) ascii -= keyboardKeys.size();
                    do {
                        String str = (String)keyboardKeys.elementAt(ascii);
                        if (keyboardLevel == 0) {
                            if (keyboardLevel2 != 0) fontX2 += boldFont.stringWidth(str);
                            else if (ascii == 0) fontX2 += boldFont.stringWidth(str);
                            else if ((ascii >= keyboardKeys.size() - 4)
                                && (ascii < keyboardKeys.size() - 1))
                                fontX2 += italicFont.stringWidth(str);
                            else fontX2 += plainFont.stringWidth(str);
                        }
                        if (keyboardLevel == 1) fontX2 += plainFont.stringWidth(str);
                        fontX2 += 6;
                        used++;
                        ascii--;
                        if (ascii == -1) ascii = keyboardKeys.size() - 1;
                    } while ((fontX2 < canvasW) && ((used - 1) != pressCounter)
                             && (used < keyboardKeys.size()));
                    // The selected label would be cut off. keyboardTop moves forward by the
                    // surplus so the selected label becomes roughly the last one that fits, and
                    // pressCounter drops by the same amount, keeping the selection on the same
                    // label.
                    if (fontX2 >= canvasW) {
                       // Selected key does not fit - scroll the bar
                       used = used - 2;
                       keyboardTop += (pressCounter - used);
                       if (keyboardTop >= keyboardKeys.size())
                          keyboardTop -= keyboardKeys.size();
                       pressCounter -= (pressCounter - used);
                    }
                }
                // Moving left past the first visible label shifts keyboardTop back by the
                // overshoot, wrapping from 0 to the end, and puts the selection on the first slot.
                if (pressCounter < 0) {
                    keyboardTop = keyboardTop + pressCounter;
                    if (keyboardTop < 0) {
                       keyboardTop = (keyboardKeys.size() + keyboardTop);
                    }
                    pressCounter = 0;
                }

                // Draws labels from keyboardTop, wrapping around the list, until the canvas width
                // is filled or every label has been drawn once.
                used = keyboardTop; fontX2 = 1;
                int maxUsed = 0;
                g.setFont(plainFont);
                if (stylusHandler != null) stylusHandler.clearRegions();
                do {
                    if (keyboardLevel == 0) {
                        if (keyboardLevel2 != 0) g.setFont(boldFont);
                        else if (used == 0)
                            g.setFont(boldFont);
                        else if ((used >= keyboardKeys.size() - 4) && (used < keyboardKeys.size() - 1))
                            g.setFont(italicFont);
                    }
                    String str = (String)keyboardKeys.elementAt(used);
                    int fontX = g.getFont().stringWidth(str);

                    // The selected label, at offset pressCounter, is drawn inverted: white text on
                    // black.
                    if (maxUsed == pressCounter) g.setColor(0);
                    else g.setColor(0xffffff);

                    fillMenuRect(g, fontX2, i2, fontX+6, canvasH-i2);
                    // Regions are added in the same left-to-right order as the labels, so the
                    // touch controller's region index matches the offset from keyboardTop.
                    if (stylusHandler != null)
                        stylusHandler.addRegion(fontX2, i2, fontX+6, canvasH-i2);

                    if (maxUsed == pressCounter) g.setColor(0xffffff);
                    else g.setColor(0);
                    drawMenuText(g, str, fontX2 + 2 + fontX/2, i2 + 3);

                    g.setColor(0);
                    // Resets the font after a bold or italic label; the next label then uses the
                    // plain font unless the checks at the top pick another.
                    if (used == 0) g.setFont(plainFont);
                    if ((used >= keyboardKeys.size() - 4) && (used < keyboardKeys.size() - 1))
                        g.setFont(plainFont);
                    drawMenuLine(g, fontX2 - 1, i2, fontX2 - 1, canvasH);
                    fontX2 += fontX + 6;
                    used++;
                    if (used >= keyboardKeys.size()) used = 0;
                    maxUsed++;
                } while ((fontX2 < canvasW) && (maxUsed < keyboardKeys.size()));

                // Closes the bar with its right, top and bottom borders.
                g.setColor(0);
                drawMenuLine(g, fontX2, i2, fontX2, canvasH);
                drawMenuLine(g, 0, i2, fontX2, i2);
                drawMenuLine(g, 0, canvasH-1, fontX2, canvasH-1);
            }

            // While a stylus press is pending, image 6 replaces the cursor and the mode icons.
            if (stylusPendingPress) drawMenuImage(g, ImageLoader.loadImage(6), 20, 5);
            else {
                // Draw the mouse cursor
                if (mode == 0) {
                    // cursorImage is written by the worker thread; the local copy keeps the null
                    // check and the draw on the same image. The image is offset by the hotspot so
                    // the hotspot sits on cursorX/cursorY.
                    imageCache = cursorImage;
                    if (imageCache != null)
                        g.drawImage(imageCache, (cursorX - imageLeft), (cursorY - imageTop), 0);
                }
                // Draw scroll mode icon
                if (mode == 1) drawMenuImage(g, ImageLoader.loadImage(0), 20, 5);
                // Draw "frame" for zoom piece selection
                if (mode == 2) {
                    // The zoom frame is drawn as a black rectangle with a white one inside, so it
                    // stays visible on both light and dark screens.
                    g.setColor(0);
                    g.drawRect(cursorX, cursorY, frameWidth, frameHeight);
                    g.setColor(0xffffff);
                    g.drawRect(cursorX + 1, cursorY + 1,
                            frameWidth - 2,
                            frameHeight - 2);
                }
            }

            // Draw touchscreen overlay
            if (stylusHandler != null && mode != 3)
                stylusHandler.drawOverlay(g);

            // With fullKeyboard, the CommandMenu draws its menu last, over everything else.
            if (fullKeyboard) super.paint(g);
        } catch (Exception e) { ImageLoader.logError("dp", e); }
    }

    /**
     * Builds the screen for the given dialog id, shows it through DisplayManager and sets this
     * object as its listener. The main view and the mouse-button menu with fullKeyboard reuse this
     * canvas rather than creating a new screen. Errors are logged with the dialog id.
     */
    public final void showDialog(int kind) {
        try {
            // MAIN VIEW
            if (kind == DIALOG_MAIN) {
                current = this;
                repaint();
            }
            // INSERT TEXT
            if (kind == DIALOG_KEYBOARD) {
                // The text box starts with the last entered or edited text and accepts up to 1024
                // characters. Its command priorities (2 send, 10 back, 20 insert key, 30 insert
                // shortcut, 40 clear) are matched in handleCommand.
                current = new TextBox(GooerController.resources.translate(GooerController.keyboardLabel),
                        inputText, 1024, TextField.ANY);
                ImageLoader.addCommand(current, GooerController.sendLabel, Command.ITEM, 2);
                ImageLoader.addCommand(current, GooerController.backLabel, Command.BACK, 10);
                ImageLoader.addCommand(current, GooerController.insertKeyLabel, Command.ITEM, 20);
                ImageLoader.addCommand(current, "InsertSC", Command.ITEM, 30);
                ImageLoader.addCommand(current, GooerController.clearLabel, Command.ITEM, 40);
            }
            // HELP FORM
            if (kind == DIALOG_HELP) {
                Form form = new Form(GooerController.resources.translate(GooerController.helpLabel));

                String hints = ImageLoader.loadText("d");

                if (hints.length() > 0) {
                    form.append(new StringItem("",
                           ImageLoader.replace(hints, "\r", "")));
                }
                current = form;
                ImageLoader.addCommand(current, GooerController.backLabel, Command.BACK, 10);
            }
            // MOUSE BUTTONS
            if (kind == DIALOG_TAP) {
                // With the on-screen menu, the mouse buttons become temporary canvas commands with
                // priorities 100 to 103. The return skips the dialogId update, so their commands
                // still arrive as main-screen commands.
                if (fullKeyboard) {
                    handleScreenKey(53);
                    saveAndClear();
                    int i;
                    for (i = 0; i < 4; i++)
                        insertCommand(this, GooerController.resources.translate
                                      (new StringBuffer().append("M").append(i).toString()), Command.ITEM, 100+i);
                    // After the loop i is 4, so Back gets priority 104, which handleCommand turns
                    // into key 53.
                    insertCommand(this, GooerController.backLabel, Command.OK, 100+i);
                    return;
                }
                current = new List(GooerController.resources.translate(GooerController.mouseLabel), List.IMPLICIT);
                for (int i = 0; i < 4;i++) ((List)current).append(GooerController.resources.translate
                    (new StringBuffer().append("M").append(i).toString()), null);
                ImageLoader.addCommand(current, GooerController.cancelLabel, Command.CANCEL, 10);
            }
            // SPECIAL KEYS
            if (kind == DIALOG_SPECIAL) {
                current = new List(GooerController.resources.translate(GooerController.keysPrefix), List.IMPLICIT);

                // Entry 0 of keyNames is not listed, so list index n stands for key n+1;
                // handleCommand adds the one back.
                for (int i = 1; i < keyMap.keyNames.length; i++)
                    ((List)current).append(keyMap.keyNames[i], null);
                ImageLoader.addCommand(current, GooerController.cancelLabel, Command.CANCEL, 10);
            }
            // FUNCTION KEYS
            if (kind == DIALOG_FUNCTION) {
                current = new List(GooerController.resources.translate(GooerController.keysPrefix), List.IMPLICIT);
                // Lists F 1 to F 12; list index n stands for function key n+1.
                for (int i =1;i<13;i++)
                    ((List)current).append(new StringBuffer().append("F ").append(i).toString(), null);
                ImageLoader.addCommand(current, GooerController.cancelLabel, Command.CANCEL, 10);
            }
            // SESSION NOT CLOSED DIALOG
            if (kind == DIALOG_INFO) {
                ((Form)(current = new Form(GooerController.resources.translate("SessNotClose")))).append(new StringItem("",
                        GooerController.resources.translate("DisWinSes")));
                ImageLoader.addCommand(current, GooerController.nextLabel, Command.OK, 6);
                ImageLoader.addCommand(current, GooerController.cancelLabel, Command.CANCEL, 10);
            }
            // DISCONNECT
            if (kind == DIALOG_PORTHINT) {
                // Disconnect sets stopMsg and starts a second thread on this object. That thread's
                // run sees stopMsg and releases the session, and the first worker loop ends on its
                // next check.
                current = new Form(GooerController.resources.translate(GooerController.disconnectLabel));
                ((Form)current).append(new StringItem("",
                        GooerController.resources.translate(GooerController.pleaseWaitKey)));
                stopMsg = true;
                try {
                    (new Thread(this)).start();
                } catch (Exception e) {}
            }
            // SHORTCUTS
            if (kind == DIALOG_INSERT) {
                current = new List(GooerController.resources.translate("SendSC"), List.IMPLICIT);
                // Only the labels, at even indexes, are listed.
                for (int i = 0; i < shortcuts.length; i += 2) ((List)current).append(shortcuts[i], null);
                ImageLoader.addCommand(current, GooerController.backLabel, Command.BACK, 9);
            }

            if ((kind == DIALOG_MAIN) && (timerB > 255)) {
                byte[] s = { 114 };
                new String(s);
                if (!GooerController.registered) timerB = 0;

                int z = ((byte)System.currentTimeMillis()) & 0x0f;
                timerC = (timerC/1000 * 3 + z * 4) * 1000;
            }

            // dialogId is updated only when a screen was built, so an unknown kind leaves the
            // previous dialog state.
            if (current != null) {
                dialogId = kind;
                DisplayManager.show(current);
                current.setCommandListener(this);
            }
        } catch (Exception e) { ImageLoader.logError("db" + kind, e); }
    }

    // Event handling
    public final void commandAction(Command c, Displayable s)  {
        dispatchEvent(0, c, s, null, 0, 0);
    }

    // Event handling
    public final void handleCommand(Command c, Displayable s)  {
        // Routes a command by the dialog it came from and by its priority, which identifies the
        // command across all the screens. Most main-screen commands are turned into keypad codes
        // through pressKey, so menus and keys share one path in handleScreenKey. Once stopMsg is
        // set, every command is ignored.
        int priority = -1, dialog = dialogId;
        if( stopMsg )
            return;

        int selected = -1;
        String str = null;

        try {
            if (s instanceof List)
                if (((List)s).size() > 0) selected = ((List)s).getSelectedIndex();
            priority = c.getPriority();
            // The controller gets the first chance at every priority and ends handling when it
            // returns true.
            if (owner.handleDialogKey(priority, this)) return;

            // MAIN SCREEN EVENTS
            if (dialog == DIALOG_MAIN) {
                // In direct-key mode any main-screen command first leaves direct mode. The mouse
                // command (priority 4) then sets mode -2, in which no cursor or mode icon is
                // drawn.
                if (mode == 3) {
                    exitTextMode();
                    if (priority == 4) {
                        mode = -2;
                    }
                    updateSoftKeys();
                    return;
                }

                // The mouse command opens the button menu only in mouse mode without a pending
                // stylus press; otherwise it acts as a left click.
                if (priority == 4) {
                    if ((mode == 0) && (!stylusPendingPress)) {
                        showDialog(DIALOG_TAP);
                    } else { pressKey(49); }
                }
                if (priority == 8) { pressKey(56); }
                if (priority == 9) { pressKey(57); }
                if (priority == 10) { pressKey(48); }
                if (priority == 13) pressKey(52);
                if (priority == 14) pressKey(42);
                if (priority == 15) {
                    initialMode = mode; mode = 3;
                    updateSoftKeys(); repaint(); return;
                }
                if (priority == 20) {
                    if (ResourceLoader.logonComplete) showDialog(DIALOG_INFO);
                    else showDialog(DIALOG_PORTHINT);
                }
                if (priority == 40) showDialog(DIALOG_HELP);
                // Priorities 100 to 104 come from the fullKeyboard button commands added by
                // showDialog(DIALOG_TAP); 104 is its Back.
                if (priority == 100) { pressKey(49); }
                if (priority == 101) { pressKey(50); }
                if (priority == 102) { pressKey(51); }
                if (priority == 103) { pressKey(54); }
                if (priority == 104) { handleScreenKey(53); }
            }

            if (dialog == DIALOG_KEYBOARD) {
                if (priority == 2) {
                    // The text is sent with encoded true, and the box text is kept in inputText
                    // for the next time the box opens.
                    inputText = ((TextBox)s).getString();

                    if (inputText.length() > 0) sendText(inputText, true);
                    showDialog(DIALOG_MAIN);
                }
                if (priority == 10) {
                    showDialog(DIALOG_MAIN);
                }
                // Saves the text and the caret before leaving the box, so the chosen key can be
                // inserted there when the box is rebuilt.
                if (priority == 20) {
                    inputText = ((TextBox)s).getString();
                    caretPos = ((TextBox)s).getCaretPosition();
                    // A caret at 0 is treated as the end, so the insertion below appends instead
                    // of prepending.
                    if ((caretPos <= 0))
                        caretPos = inputText.length();
                    textInputMode = 1;
                    showDialog(DIALOG_SPECIAL);
                }
                if (priority == 30) {
                    inputText = ((TextBox)s).getString();
                    caretPos = ((TextBox)s).getCaretPosition();
                    if ((caretPos <= 0))
                        caretPos = inputText.length();
                    insertFilePath = true;
                    showDialog(DIALOG_INSERT);
                }
                if (priority == 40) {
                    ((TextBox)s).setString("");
                    inputText = "";
                    caretPos = 0;
                }
            }

            if (dialog == DIALOG_HELP) {
                showDialog(DIALOG_MAIN);
            }

            if (dialog == DIALOG_TAP) {
                // With fullKeyboard, the button priorities 100 to 103 minus one are used as the
                // selection; priority 10 is Cancel and sends nothing.
                if (fullKeyboard) selected = priority - 1;
                if (priority != 10) {
                    if (selected == 0) { pressKey(49); }
                    if (selected == 1) { pressKey(50); }
                    if (selected == 2) { pressKey(51); }
                    if (selected == 3) { pressKey(54); }
                }
                showDialog(DIALOG_MAIN);
            }
            if (dialog == DIALOG_SPECIAL)  {
                // Shifts the list index back to the keyMap index, since the list starts at entry
                // 1.
                if ((priority != 10) && ((++selected) >= 0)
                    && (selected < keyMap.keyCodes.length)) {
                    short keyCode = keyMap.keyCodes[selected];

                    // -1 opens the function list, -2 sends keyMap.fillerChars, -3 sends "#Win",
                    // and any other code is sent as a single character.
                    if (keyCode == (-1)) {
                        // Function keys have their own list
                        showDialog(DIALOG_FUNCTION);
                        return;
                    }
                    if (textInputMode == 0) {
                        if (keyCode != (-2)) {
                        if (keyCode != (-3)) {
                            str = new String(new char [] { (char)(keyMap.keyCodes[selected]) });
                        } else str = "#Win";
                        }
                        else str = new String(keyMap.fillerChars);
                        sendText(str, false);
                    } else {
                        // In text mode the key name is inserted as a token, for example "#Enter".
                        str = new StringBuffer().append('#').append(keyMap.keyNames[selected]).toString();
                        // Inserts at the caret when it lies inside the text and appends otherwise.
                        // With inputText "abc" and caretPos 1, inserting "#Tab" gives "a#Tabbc".
                        if ((caretPos >= 0) && (caretPos < inputText.length()))
                            inputText = new StringBuffer().append(inputText.substring(0, caretPos)).append(str).append(inputText.substring(caretPos)).toString();
                        else inputText = new StringBuffer().append(inputText).append(str).toString();
                    }
                } else {
                    if (textInputMode == 0) showDialog(DIALOG_MAIN);
                    else showDialog(DIALOG_KEYBOARD);
                }
            }
            if (dialog == DIALOG_FUNCTION) {
                if ((priority != 10) && (selected >= 0)
                    && (selected < 12)) {
                    //  Send char sequence as if it was typed from keyboard
                    if (textInputMode == 0) sendText(new String(new char [] { (char)(selected + 202) }), false);
                    else {
                        // Builds two-digit tokens: selection 0 gives "#F01" and selection 11 gives
                        // "#F12". In direct mode the same key is sent as the character
                        // selected+202.
                        str = "F"; selected++;
                        if (selected < 10) str = new StringBuffer().append(str).append('0').toString();
                        str = new StringBuffer().append('#').append(str).append(selected).toString();

                        if ((caretPos >= 0) && (caretPos < inputText.length()))
                            inputText = new StringBuffer().append(inputText.substring(0, caretPos)).append(str).append(inputText.substring(caretPos)).toString();
                        else inputText = new StringBuffer().append(inputText).append(str).toString();
                    }
                }
                if (textInputMode == 0) showDialog(DIALOG_MAIN);
                else showDialog(DIALOG_KEYBOARD);

            }
            if (dialog == DIALOG_INFO) {
                // Next goes on to the disconnect screen; Cancel returns to the remote view.
                if (priority == 6) {
                    showDialog(DIALOG_PORTHINT);
                }
                if (priority == 10) {
                    showDialog(DIALOG_MAIN);
                }
            }
            if (dialog == DIALOG_INSERT)  {
                if ((priority != 9) && (selected >= 0)) {
                    // The selected label's partner string is inserted at the caret when the list
                    // was opened from the text box, or sent straight away when it was opened with
                    // key 52.
                    str = shortcuts[selected * 2 + 1];
                    if (insertFilePath) {
                        if ((caretPos >= 0) && (caretPos < inputText.length()))
                            inputText = new StringBuffer().append(inputText.substring(0, caretPos)).append(str).append(inputText.substring(caretPos)).toString();
                        else inputText = new StringBuffer().append(inputText).append(str).toString();
                    } else sendText(str, false);
                }
                if (insertFilePath) showDialog(DIALOG_KEYBOARD);
                else showDialog(DIALOG_MAIN);
            }
        } catch (Exception e) {
            ImageLoader.logError("dc" + dialog + ":" + priority, e);
        }
    }

    /**
     * Asks the session for the next changed rectangle. It returns null when there is no session or
     * on any error, so queryImage then only handles a staged redraw.
     */
    public final int[] fetchFrame() {
        try {
            if (ResourceLoader.session == null) return null;
            // Once timerA has been cleared, the keyboard command is removed; with menuC null, key
            // 48 no longer opens the text box.
            if (timerA == 0 && menuC != null) {
                discardCommand(menuC);
                menuC = null;
            }
            return ResourceLoader.session.nextReq(false, 0, 0, 0, 0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Picks the copy routine for the rotation and scale: scale 1 copies pixels directly, 0 fits,
     * and anything else halves. Rotation 1 uses the 90 routines and any other non-zero rotation
     * the 270 ones. It returns false without a session or screen, or on an exception, and the
     * caller draws the buffer regardless.
     */
    public final boolean copyRegion( int[] rowBuffer,
                                     int x, int y, int width, int height,
                                     int scale) {
        if (ResourceLoader.session != null && ResourceLoader.session.screen != null) {
            try {
                if (rotation == 0) {
                    if (scale == 1)
                        return ResourceLoader.session.screen.copyRect(rowBuffer,
                                x, y, width, height);
                    if (scale == 0)
                        return ResourceLoader.session.screen.copyRectFit(rowBuffer,
                                x, y, width, height);
                    return ResourceLoader.session.screen.copyRectHalf(rowBuffer,
                            x, y, width, height);
                }
                if (rotation == 1) {
                    if (scale == 1)
                        return ResourceLoader.session.screen.copyRect90(rowBuffer,
                                x, y, width, height);
                    if (scale == 0)
                        return ResourceLoader.session.screen.copyRectFit90(rowBuffer,
                                x, y, width, height);
                    return ResourceLoader.session.screen.copyRectHalf90(rowBuffer,
                            x, y, width, height);
                }
                if (scale == 1)
                    return ResourceLoader.session.screen.copyRect270(rowBuffer,
                            x, y, width, height);
                if (scale == 0)
                    return ResourceLoader.session.screen.copyRectFit270(rowBuffer,
                            x, y, width, height);
                return ResourceLoader.session.screen.copyRectHalf270(rowBuffer,
                        x, y, width, height);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // Reads the remote mouse cursor image, rotated for the local display.
    public final Image fetchImage() {
        // Returns the current cursor image unless the session reports a change. Then it reads the
        // new cursor, rotates it and its hotspot into the local frame, and sends a move so the
        // remote side sees the position again. Setting imagesReady here is what makes queueEvent
        // start accepting events.
        if (ResourceLoader.session == null) return null;
        if (!ResourceLoader.session.cursorChanged) return cursorImage;
        try {
            ImageFrame ai = ResourceLoader.session.nextCursor();
            imagesReady = true;
            if ((ai == null) || (ai.image == null)) return null;
            Image image = ai.image; imageLeft = ai.originX; imageTop = ai.originY;
            // X-Y coordinates shift after bitmap rotation.
            if (rotation == 1) {
                // Rotating by 90 moves the hotspot to (width - top, left); a 16x16 cursor with
                // hotspot (2,5) gets hotspot (11,2).
                image = Image.createImage(ai.image, 0, 0, ai.image.getWidth(),
                                          ai.image.getHeight(), Sprite.TRANS_ROT90);
                int t = imageTop;
                imageTop = imageLeft; imageLeft = ai.image.getWidth() - t;
            }
            if (rotation == 2) {
                // Rotating by 270 moves the hotspot to (top, height - left); hotspot (2,5) on a
                // 16x16 cursor becomes (5,14).
                image = Image.createImage(ai.image, 0, 0, ai.image.getWidth(),
                                          ai.image.getHeight(), Sprite.TRANS_ROT270);
                int t = imageLeft;
                imageLeft = imageTop; imageTop = ai.image.getHeight() - t;
            }
            // The unrotated size is stored for the repaint rectangles in handleScreenKey.
            imageSrcWidth = ai.image.getWidth();
            imageSrcHeight = ai.image.getHeight();
            // The cursor change is echoed with a move only in mouse mode without a pending stylus
            // press.
            if ((mode == 0) && (!stylusPendingPress)) {
                sendCursorEvent();
                queueEvent(new PortQueue(32769, 2048, remoteX, remoteY));
            }
            repaint();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // Event handling
    protected final void keyPressed(int i)  { dispatchEvent(2, null, null, null, i,0); }

    /**
     * The encoder returns pairs of shorts. A first value above zero sets the 49152 bits, bit 128
     * of the second sets 256, and its low seven bits become the key code, queued as a type-4
     * event. A null result, or a trailing odd entry, sends nothing for it.
     */
    public final void sendText(String s, boolean encoded) {
        short[] codes = keyMap.encodeText(s, encoded);
        if (codes == null) return;
        for (int i2 = 0; i2 < (codes.length - 1); i2 += 2) {
            queueEvent(new PortQueue(4, (codes[i2] <= 0 ? 0 : 49152) | ((codes[i2 + 1] & 128) != 0 ? 256 : 0), codes[i2 + 1] & 127, 0));
        }
    }

    // Key sent from a menu command
    protected final void pressKey(int key) {
        // pendingAction makes handleScreenKey skip the keyboard bar, direct mode and talk-key
        // remapping, so the key acts the same whatever the canvas state; the flag is cleared
        // there.
        pendingAction = 1;
        handleScreenKey(key);
    }

    /**
     * Only the shift code 8 is tracked on release.
     */
    protected final void keyReleased(int key) {
        if (key == 8) {
            shiftHeld = false;
            return;
        }
    }

    // Event handling
    protected final void handleScreenKey(int key)  {
        // Handles one key for the remote view. The order of checks decides a key's meaning: shift,
        // pending redraw, device-specific keys, the keyboard bar, direct mode, the fullKeyboard
        // menu and the talk key; then mouse buttons, the keypad actions 42 and 48 to 57, and
        // finally the arrows. Keypad codes follow the MIDP KEY_NUM values (48 to 57 for 0 to 9, 42
        // star, 35 pound).
        if (key == 8) {
            shiftHeld = true;
            return;
        }

        // Keys are dropped while a full redraw is pending, so cursor and view math never mixes the
        // old and new origin.
        if (needsRedraw) return;

        // On device type 1, raw codes -8 and -50 send Backspace and Enter directly, unless they
        // equal the talk or menu key.
        if (GooerController.deviceType == 1) {
            if ((key != talkKeyCode) && (key != menuKey)) {

                if (key == -8) {
                    sendText("#Backspace", false); return;
                }
                if (key == -50) {
                    sendText("#Enter", false); return;
                }
            }
        }

        if (pendingAction == 0) {
            // Open internal keyboard
            if ((key == 35) && (!super.visible)) {
                // The pound key opens the bar, removing "Direct OFF" outside direct mode or
                // "Direct ON" inside it, and resets the selection; a second press closes it and
                // drops any collected modifiers.
                if (!controlVisible) {
                    keyboardKeys = new Vector();
                    for (int i = 0;i < keys.length;i++)
                        keyboardKeys.addElement(keys[i]);
                    if (mode == 3) keyboardKeys.removeElementAt(0);
                        else keyboardKeys.removeElementAt(1);
                    pressCounter = keyboardTop = keyboardLevel2 = keyboardLevel = 0;
                    controlVisible = true;
                    lastKeyTime = System.currentTimeMillis();
                } else {
                    pressedKeys = "";
                    keyboardLevel = keyboardLevel2 = 0;
                    controlVisible = false;
                    pressedKeys = "";
                    keyboardKeys = null;
                }
                repaint();
                return;
            }
            // While the bar is open, every key restarts the 3-second hide timer in run. The menu
            // key closes the bar through the pound-key path.
            if (controlVisible) {
                lastKeyTime = System.currentTimeMillis();
                if (key == menuKey) {
                    handleScreenKey(35); // closes the keyboard
                    return;
                }

                // Keys other than 5, 10 and the talk key move the selection; all three of those
                // activate the selected label.
                if ((key != 53) && (key != 10) && (key != talkKeyCode)) {
                    int action;
                    try {
                        action = translateKey(key);
                    } catch (Exception e) {
                        return;
                    }
                    try {
                        switch (action) {
                            case Canvas.UP:
                                pressCounter--;
                                break;
                            case Canvas.LEFT:
                                pressCounter--;
                                break;
                            case Canvas.RIGHT: pressCounter++;
                                break;
                            case Canvas.DOWN: pressCounter++;
                                break;
                            default:
                                break;
                        }
                        repaint();
                        return;
                    } catch (Exception e) {
                        ImageLoader.reportError("dk" + key, this, e);
                        return;
                    }
                }

                // Selected key pressed
                int i = keyboardTop + pressCounter;
                // The selected label index wraps, for example keyboardTop 13 plus pressCounter 3
                // in a 15-label list gives index 1.
                if (i >= keyboardKeys.size()) i -= keyboardKeys.size();
                String str = (String)keyboardKeys.elementAt(i);

                if (keyboardLevel == 0) {

                    // An index equal to ctrlKeys.length means the label is an ordinary key.
                    for (i = 0; (i < ctrlKeys.length) &&
                        (ctrlKeys[i] != str); i++);

                    if (i < ctrlKeys.length) {
                        switch (i) {
                            case 0: // Open direct input mode
                                initialMode = mode; mode = 3;
                                updateSoftKeys();
                                repaint();
                                break;
                            case 1: // Close input mode
                                exitTextMode();
                                repaint();
                                break;
                            case 5: // "F1-12" hit
                                keyboardKeys = new Vector();
                                for (int i3 = 0;i3 < 12;i3++)
                                    keyboardKeys.addElement(new StringBuffer().append("F ").append(i3+1).toString());
                                pressCounter = keyboardTop = 0;
                                keyboardLevel = 1;
                                repaint();
                                return;
                            default:
                                // Add the modifier to the combination once
                                if (pressedKeys.indexOf(new StringBuffer().append("#").append(str).toString()) == -1)
                                    pressedKeys = new StringBuffer().append(pressedKeys).append("#").append(str).toString();
                                break;
                        }
                    } else {
                        // Sends the collected modifiers and the key as one string, for example
                        // "#Ctrl#Escape", then clears them. After the function list is chosen, the
                        // bar stays open with F 1 to F 12; every other action closes it.
                        sendText(new StringBuffer().append(pressedKeys).append("#").append(str).toString() , false);
                        pressedKeys = "";
                    }
                }

                if (keyboardLevel == 1) { // Send F key
                    i++;
                    // The index from the loop is 0-based, so selecting "F 3" (index 2) sends the
                    // prefix plus "#F03".
                    sendText(new StringBuffer().append(pressedKeys).append("#F").append(i >= 10 ? new StringBuffer().append("").append(i).toString() : new StringBuffer().append("0").append(i).toString()).toString(), false);
                    pressedKeys = "";
                }
                keyboardLevel = keyboardLevel2 = 0;
                controlVisible = false;
                keyboardKeys = null;
                repaint();
                return;
            }


            // In direct mode keys go straight to the remote: the menu key leaves the mode, the
            // talk key sends the prefix plus a newline, codes 8 to 255 are sent as that byte, and
            // arrows become #Up, #Down, #Left or #Right.
            if (mode == 3) {
                if (pressedKeys.length() > 0) repaint();
                if (key == menuKey) {exitTextMode(); return;}
                if (key == talkKeyCode) {
                    sendText(new StringBuffer().append(pressedKeys).append(new String(new byte [] { 10 })).toString(), false);
                    pressedKeys = "";
                    return;
                }
                // caps upper-cases only the next character and is then cleared; a key code of 97
                // sends "a", or "A" with caps.
                if ((key > 7) && (key < 256)) {
                    String key1 = new String(new byte [] { (byte)key });
                    if (caps) key1 = key1.toUpperCase();
                    caps = false;
                    sendText(new StringBuffer().append(pressedKeys).append(key1).toString(), false);
                    pressedKeys = "";
                    return;
                }
                // The controller's mapping wins; getGameAction through translateKey is the
                // fallback, and if it throws the key is ignored.
                int action = GooerController.mapKeyCode(key);
                try {
                    if (action == 0) action = translateKey(key);
                } catch (Exception e) {
                    return;
                }

                String key2 = "#";
                switch (action) {
                    case Canvas.UP:
                        key2 = new StringBuffer().append(key2).append("Up").toString();
                        break;
                    case Canvas.LEFT:
                        key2 = new StringBuffer().append(key2).append("Left").toString();
                        break;
                    case Canvas.RIGHT:
                        key2 = new StringBuffer().append(key2).append("Right").toString();
                        break;
                    case Canvas.DOWN:
                        key2 = new StringBuffer().append(key2).append("Down").toString();
                        break;
                    default:
                        break;
                }
                if (key2.length() > 1) {
                    sendText(new StringBuffer().append(pressedKeys).append(key2).toString(), false);
                }
                return;
            }
            // With the on-screen menu, a key the menu consumes as a command is handled as that
            // command; while the menu is visible, other keys go no further.
            if (fullKeyboard) {
                Command c = super.handleKey(key);
                if (c != null) { handleCommand(c, this); return; }
                if (super.visible) return;
            }
            // Remap talk key to the action of the current mode
            if ((talkKeyCode != 0) && ((talkKeyCode == key) ||
                (key == 10))) {
                // The talk key, or code 10, acts as left click in mouse mode and as zoom in (or
                // zoom out when zoom in is unavailable) in scroll and zoom-frame modes.
                if (mode == 0) key = 49;
                if ((mode == 1) || (mode == 2)) {
                    if (zoomInC != null) key = 56;
                    else key = 57;
                }
            }
        }
        pendingAction = 0;
        // A mouse button or star key ends a pending stylus press. Star ends it only in scroll
        // mode, and then just updates the soft keys. Buttons in mouse mode then set mode -1, which
        // is not 0, so the check below treats the press as a mode switch.
        if (stylusPendingPress && ((key == 49) || (key == 50) || (key == 51) || (key == 54) || (key == 42))) {
            if ((key != 42) || (mode == 1))
                stylusPendingPress = false;

            if ((mode == 0) && (key != 42))
                mode = -1;
            repaint();
            if ((key == 42) && (mode == 1)) {
                updateSoftKeys();
                return;
            }
        }
        // Mouse buttons switch back to mouse mode
        if ((mode != 0) && ((key == 49) || (key == 50)
            || (key == 51) || (key == 54))) {
            // A mouse button outside mouse mode only switches back to mouse mode and recentres the
            // cursor; no click is sent. lastCursorX -1 makes the next movement repaint the old
            // cursor area.
            lastCursorX = -1;
            mode = 0;
            updateSoftKeys();
            cursorX = viewWidth / 2; cursorY = viewHeight / 2;
            repaint();
            sendCursorEvent();
            queueEvent(new PortQueue(32769, 2048, remoteX, remoteY));
            return;
        }

        // Refreshes remoteX/remoteY, without sending, so the clicks below land at the current
        // cursor.
        sendCursorEvent();
        int left = -1, top = -1;

        switch (key) {
            case 42: // Scroll mode on/off
                // Scroll mode exists only when the scroll command exists and the view is not
                // fit-to-screen; otherwise star does nothing, and even the arrows are skipped.
                if ((fullImageMode != 0) && (scrollC != null)) {
                    if (mode == 0) { mode = 1; updateSoftKeys(); }
                    else mode = 0;
                    updateSoftKeys();
                    repaint();
                    break;
                }
                return;
            case 48: // Text input
                if (menuC != null) {
                    showDialog(DIALOG_KEYBOARD);
                }
                break;
            case 49: // Left click
                // A click is a press (36864) followed by a release (4096); the right button uses
                // 40960 and 8192. buttonHeld is cleared because the click releases any held
                // button.
                buttonHeld = false;
                queueEvent(new PortQueue(32769, 36864, remoteX, remoteY));
                queueEvent(new PortQueue(32769, 4096, remoteX, remoteY));
                break;
            case 50: // Double click
                buttonHeld = false;
                // With no delay the sequence is 1001, press, release, press, 1002, release; run
                // turns the markers into batch modes. With a delay, a 0 marker after each release
                // makes run sleep clickDelay ms. extraClick inserts one more press/release pair.
                if (clickDelay == 0) queueEvent(new PortQueue(1001, 0, 0, 0));
                queueEvent(new PortQueue(32769, 36864, remoteX, remoteY));
                queueEvent(new PortQueue(32769, 4096, remoteX, remoteY));
                if (clickDelay != 0) queueEvent(new PortQueue(0, 0, 0, 0));
                if (extraClick) {
                    queueEvent(new PortQueue(32769, 36864, remoteX, remoteY));
                    queueEvent(new PortQueue(32769, 4096, remoteX, remoteY));
                    if (clickDelay != 0) queueEvent(new PortQueue(0, 0, 0, 0));
                }
                queueEvent(new PortQueue(32769, 36864, remoteX, remoteY));
                if (clickDelay == 0) queueEvent(new PortQueue(1002, 0, 0, 0));
                queueEvent(new PortQueue(32769, 4096, remoteX, remoteY));
                break;
            case 51: // Right click
                buttonHeld = false;
                queueEvent(new PortQueue(32769, 40960, remoteX, remoteY));
                queueEvent(new PortQueue(32769, 8192, remoteX, remoteY));
                break;
            case 52: // Shortcuts
                insertFilePath = false;
                showDialog(DIALOG_INSERT);
                return;
            case 54: // Hold or release the left button
                // Toggles a held left button: the first press sends only the press, the next sends
                // only the release.
                if (buttonHeld) {
                    queueEvent(new PortQueue(32769, 4096, remoteX, remoteY));
                } else {
                    queueEvent(new PortQueue(32769, 36864, remoteX, remoteY));
                }
                buttonHeld = !buttonHeld;
                break;
            case 56: // Zoom In
                savedMode = mode;
                // Zoom in does nothing at 1:1. The first press outside zoom-frame mode finds a
                // scale and shows the frame; the same press then goes on to apply it at once from
                // the frame's position.
                if (fullImageMode == 1) return;

                if (mode != 2) {
                    // Find the zoom level and show the zoom frame
                    zoomScale = 3;
                    // Tries scale 2 first and falls back to 1. With a 240x300 view of a 1024x768
                    // remote in fit mode, 480 < 1024 and 600 < 768, so scale 2 is used. Scale 1
                    // needs the view to be smaller than the covered area in either direction; if
                    // neither matches, nothing changes.
                    do {
                        zoomScale--;
                        if (((zoomScale == 2) && ((viewWidth * zoomScale) < scaledWidth) &&
                            ((viewHeight * zoomScale) < scaledHeight)) ||
                            ((zoomScale == 1) && (((viewWidth * zoomScale) < scaledWidth) ||
                            ((viewHeight * zoomScale) < scaledHeight)))) {
                            if (fullImageMode == 0) {
                                 // In fit mode the frame is the zoomed area drawn at fit scale:
                                 // 240*240*2/1024 = 112 wide and 300*300*2/768 = 234 high for the
                                 // example above. At 2:1 the frame is half the view.
                                 frameWidth = viewWidth * viewWidth * zoomScale / remoteViewWidth;
                                 frameHeight = viewHeight * viewHeight * zoomScale / remoteViewHeight;
                            } else {
                                frameWidth = viewWidth / 2;
                                frameHeight = viewHeight / 2;
                            }
                            if (mode != 0) {
                                cursorX = (viewWidth - frameWidth) / 2;
                                cursorY = (viewHeight - frameHeight) / 2;
                            } else {
                                // In mouse mode the frame is centred on the cursor and the cursor
                                // position is kept to be restored after the zoom.
                                left = cursorX; top = cursorY;
                                // Center new zoom frame on the cursor
                                cursorX = cursorX - frameWidth / 2;
                                if (cursorX < 0) cursorX = 0;
                                cursorY = cursorY - frameHeight / 2;
                                if (cursorY < 0) cursorY = 0;
                            }
                            mode = 2;
                            updateSoftKeys();
                        }
                    } while ((zoomScale > 1) && (mode != 2));
                }
                if (mode == 2) {
                    if (fullImageMode == 0) {
                        // The frame's top-left corner becomes the new remote origin, scaled from
                        // fit coordinates or added to the current origin. It is then clamped so
                        // the zoomed view stays inside the remote screen.
                        newViewX = cursorX * remoteViewWidth / viewWidth;
                        newViewY = cursorY * remoteViewHeight / viewHeight;
                    } else {
                        newViewX = viewX + cursorX * fullImageMode;
                        newViewY = viewY + cursorY * fullImageMode;
                    }
                    if ((newViewX + viewWidth * zoomScale) > remoteViewWidth)
                        newViewX = remoteViewWidth - viewWidth * zoomScale;
                    if ((newViewY + viewHeight * zoomScale) > remoteViewHeight)
                        newViewY = remoteViewHeight - viewHeight * zoomScale;
                    newScaleTarget = zoomScale;
                    zoomScale++;
                    if (left == -1) {
                         cursorX = viewWidth / 2;
                         cursorY = viewHeight / 2;
                    } else {
                         cursorX = left;
                         cursorY = top;
                    }
                    mode = savedMode;
                    zoomScale = 3;

                    // The zoom is only staged; the worker thread redraws and commits the new scale
                    // and origin. After it, the zoom-in command is dropped once 1:1 is reached,
                    // and zoom out is offered.
                    needsRedraw = true;
                    repaint();
                    if ((newScaleTarget == 1) && (zoomInC != null)) {
                        discardCommand(zoomInC);
                        zoomInC = null;
                    }
                    // Add "Zoom out" menu item
                    if (zoomOutC == null)
                        zoomOutC = insertCommand(this, GooerController.zoomOutLabel, Command.ITEM, 9);
                    updateSoftKeys();
                }
                break;
            case 57: // Zoom Out
                savedMode = mode; newScaleTarget = fullImageMode;
                // From 1:1, with room for a 2:1 view, zoom out goes to 2:1 centred on the same
                // area: a view at 400,300 of size 240x320 moves to 280,140, then is clamped.
                if ((fullImageMode == 1) && ((viewWidth * 2) < remoteViewWidth)
                    && ((viewHeight * 2) < remoteViewHeight)) {

                    newViewX = viewX - viewWidth / 2;
                    newViewY = viewY - viewHeight / 2;
                    newScaleTarget = 2;
                    if ((newViewX + viewWidth * 2) > remoteViewWidth)
                        newViewX = remoteViewWidth - viewWidth * 2;
                    if ((newViewY + viewHeight * 2) > remoteViewHeight)
                        newViewY = remoteViewHeight - viewHeight * 2;
                }

                // If no 2:1 step applies (already at 2:1, or not enough room) and the remote is
                // larger than the view, zoom out goes to fit mode at origin 0,0.
                if ((newScaleTarget == fullImageMode) && ((viewWidth < remoteViewWidth)
                    || (viewHeight < remoteViewHeight))) {
                    newViewX = 0; newViewY = 0;
                    newScaleTarget = 0;
                }

                if (newScaleTarget != fullImageMode) {
                    if (newViewX < 0) newViewX = 0;
                    if (newViewY < 0) newViewY = 0;
                    if (mode != 0) {
                        cursorX = viewWidth / 2;
                        cursorY = viewHeight / 2;
                    }
                    mode = savedMode;
                    updateSoftKeys();

                    needsRedraw = true;
                    repaint();
                    // In fit mode there is nothing to scroll, so scroll mode falls back to mouse
                    // mode and zoom out is removed.
                    if (newScaleTarget == 0) {
                        if (mode == 1) mode = 0;
                        updateSoftKeys();
                        if (zoomOutC != null) {
                            discardCommand(zoomOutC);
                            zoomOutC = null;
                        }
                        updateSoftKeys();
                    }
                    // Add "Zoom in" menu item
                    if (zoomInC == null) {
                        zoomInC = insertCommand(this, GooerController.zoomInLabel, Command.ITEM, 8);
                    }
                }
                break;
            default:
                break;
        }
        int action = GooerController.mapKeyCode(key);
        try {
            // getGameAction is used here, while the bar and direct mode use translateKey; the
            // controller's mapping still takes priority.
            if (action == 0) action = getGameAction(key);
        } catch (Exception e) { return; }
        // With shift held, the vertical keys move horizontally, so devices with only two usable
        // direction keys can move in both directions.
        if (shiftHeld) {
            switch (action) {
                case Canvas.UP: action = Canvas.LEFT; break;
                case Canvas.DOWN: action = Canvas.RIGHT; break;
                default: break;
            }
        }

        // Repeated presses in the same direction speed up the movement
        long millis = System.currentTimeMillis();
        // Presses in the same direction less than 500 ms apart double the step: 1, 2, 4 and so on
        // up to 64 pixels. A pause or a direction change resets it to 1.
        if (((lastInputMs + 500) > millis) && (lastDirection == action)) {
            if (moveStep < 33) moveStep *= 2;
        } else
            moveStep = 1;
        lastInputMs = millis;
        lastDirection = action;

        // Arrows only stage a new origin; the check after the switch sets needsRedraw when it
        // differs from the current one.
        newViewX = viewX; newViewY = viewY;
        switch (action) {
            case Canvas.LEFT:
                if (stylusPendingPress) {sendText(new StringBuffer().append(pressedKeys).append("#Left").toString(), false); return;}
                // In zoom-frame mode the frame stops at the edge. Only at 2:1 does pushing against
                // it scroll the view by a quarter of the covered width.
                if (mode == 2) {
                    cursorX -= moveStep;
                    if (cursorX < 0) {
                        cursorX = 0;
                        if (fullImageMode == 2) {
                            newViewX -= viewWidth / 4 * fullImageMode;
                            if (newViewX < 0) newViewX = 0;
                        }
                    }
                    repaint();
                }
                // In mouse mode, moving past the edge scrolls by a quarter view at scale 1 or 2,
                // and the cursor is placed so that it stays over the same remote spot. At scale 1
                // with a view 240 wide at x 480, the origin becomes 420 and the cursor (480-420)/1
                // = 60.
                if (mode == 0) {
                    cursorX -= moveStep;
                    if (cursorX < 0) {
                        if (fullImageMode == 0) cursorX = 0;
                        else {
                            newViewX -= viewWidth / 4 * fullImageMode;
                            if (newViewX < 0) newViewX = 0;
                            cursorX = (viewX - newViewX) / fullImageMode;
                        }
                    }
                }

                // Scroll mode moves the origin by a quarter of the covered area, clamped to the
                // remote edges.
                if (mode == 1) {newViewX -= viewWidth / 4 * fullImageMode;
                    if (newViewX < 0) newViewX = 0;
                } break;
            case Canvas.RIGHT:
                if (stylusPendingPress) {sendText(new StringBuffer().append(pressedKeys).append("#Right").toString(), false); return;}

                if (mode == 2) {
                    cursorX += moveStep;
                    if (cursorX + frameWidth >= viewWidth) {
                        cursorX = viewWidth - frameWidth;
                        if (fullImageMode == 2) {
                            newViewX += viewWidth / 4 * fullImageMode;
                            if ((newViewX + viewWidth * fullImageMode) > remoteViewWidth)
                                newViewX = remoteViewWidth - viewWidth * fullImageMode;
                        }
                    }
                    repaint();
                }
                if (mode == 0) {
                    cursorX += moveStep;
                    if (cursorX >= viewWidth) {
                        if (fullImageMode == 0) {
                           cursorX = viewWidth - 1;
                        } else {
                           cursorX = viewWidth - 1; newViewX += viewWidth / 4 * fullImageMode;
                           if ((newViewX + viewWidth * fullImageMode) > remoteViewWidth)
                               newViewX = remoteViewWidth - viewWidth * fullImageMode;
                           // Moves the cursor left by the amount the view scrolled, in local
                           // pixels, so it keeps its place on the remote screen; with a clamped
                           // scroll it moves less.
                           cursorX -= (newViewX - viewX) / fullImageMode;
                        }
                    }
                }
                if (mode == 1) {
                    newViewX += viewWidth / 4 * fullImageMode;
                    if ((newViewX + viewWidth * fullImageMode) > remoteViewWidth)
                        newViewX = remoteViewWidth - viewWidth * fullImageMode;
                }
                break;
            case Canvas.UP:
                if (stylusPendingPress) {sendText(new StringBuffer().append(pressedKeys).append("#Up").toString(), false); return;}

                if (mode == 2) {
                    cursorY -= moveStep;
                    if (cursorY < 0) {
                        cursorY = 0;
                        if (fullImageMode == 2) {
                            newViewY -= viewHeight / 4 * fullImageMode;
                            if (newViewY < 0) newViewY = 0;
                        }
                    }
                    repaint();
                }
                if (mode == 0) {
                    cursorY -= moveStep;
                    if (cursorY < 0) {
                        if (fullImageMode == 0) cursorY = 0;
                        else {
                            newViewY -= viewHeight / 4 * fullImageMode;
                            if (newViewY < 0) newViewY = 0;
                            cursorY = (viewY - newViewY) / fullImageMode;
                        }
                    }
                }
                if (mode == 1) {newViewY -= viewHeight / 4 * fullImageMode;
                    if (newViewY < 0) newViewY = 0;
                } break;
            case Canvas.DOWN:
                if (stylusPendingPress) {sendText(new StringBuffer().append(pressedKeys).append("#Down").toString(), false); return;}

                if (mode == 2) {
                    cursorY += moveStep;
                    if (cursorY + frameHeight >= viewHeight) {
                        cursorY = viewHeight - frameHeight;
                        if (fullImageMode == 2) {
                            newViewY += viewHeight / 4 * fullImageMode;
                            if ((newViewY + viewHeight * fullImageMode) > remoteViewHeight)
                                newViewY = remoteViewHeight - viewHeight * fullImageMode;
                        }
                    }
                    repaint();
                }
                if (mode == 0) {
                    cursorY += moveStep;
                    if (cursorY >= viewHeight) {
                        if (fullImageMode == 0) cursorY = viewHeight - 1;
                        else {
                            cursorY = viewHeight - 1; newViewY += viewHeight / 4 * fullImageMode;
                            if ((newViewY + viewHeight * fullImageMode) > remoteViewHeight)
                                newViewY = remoteViewHeight - viewHeight * fullImageMode;
                            cursorY -= (newViewY - viewY) / fullImageMode;
                        }
                    }
                }
                if (mode == 1) {
                    newViewY += viewHeight / 4 * fullImageMode;
                    if ((newViewY + viewHeight * fullImageMode) > remoteViewHeight)
                        newViewY = remoteViewHeight - viewHeight * fullImageMode;
                } break;
            default:
                break;
        }

        // A changed origin stages a full redraw, which the worker thread applies.
        if ((viewX != newViewX) || (viewY != newViewY)) needsRedraw = true;

        // Repaint old and new mouse cursor areas
        if ((mode == 0) &&
            ((lastCursorX != cursorX) || (lastCursorY != cursorY))) {

            // Repaints the cursor image's old and new rectangles, each clipped to the screen, so
            // only those areas are redrawn and the cursor leaves no trail.
            left = lastCursorX - imageLeft;
            top = lastCursorY - imageTop;
            int width = imageSrcWidth;
            if ((width + left) > screenWidth) width = screenWidth - left;
            int height = imageSrcHeight;
            if ((height + top) > screenHeight) height = screenHeight - top;
            if( left < 0 ){ width += left; left = 0; }
            if( top < 0 ){ height += top; top = 0; }
            repaint(left, top, width, height);

            left = cursorX - imageLeft;
            top = cursorY - imageTop;
            width = imageSrcWidth;
            if ((width + left) > screenWidth) width = screenWidth - left;
            height = imageSrcHeight;
            if ((height + top) > screenHeight) height = screenHeight - top;
            if( left < 0 ){ width += left; left = 0; }
            if( top < 0 ){ height += top; top = 0; }
            repaint(left, top, width, height);

            // Send mouse move event immediately
            sendCursorEvent();
            // Each cursor move is queued at once; queueEvent keeps only the newest move if several
            // pile up before the worker sends them.
            queueEvent(new PortQueue(32769, 2048, remoteX, remoteY));

            lastCursorX = cursorX; lastCursorY = cursorY;
        }

        // Show the overlay image once the time is up
        if ((startTime + timerC < millis)
            && (timerA != 0) && (timerB == 0)) {
            // This block can fire once, because timerA is cleared first. It needs timerB at zero
            // (set in showDialog) and startTime + timerC in the past. It loads image 1 as the
            // overlay that queryImage draws on every refresh, swapping its size when rotated. If
            // the image is missing, stopMsg is set, which ends the worker loop and makes
            // handleCommand ignore commands.
            timerA = 0;
            overlayImage = ImageLoader.loadImage(1, rotation);

            if (overlayImage != null) {
                  overlayWidth = ((Image)overlayImage).getWidth();
                  overlayHeight = ((Image)overlayImage).getHeight();
                  if (rotation != 0) {
                      int t = overlayHeight;
                      overlayHeight = overlayWidth; overlayWidth = t;
                  }
            } else stopMsg = true;
            repaint();
        }
    }
    protected final void keyRepeated(int key)  {
        keyPressed(key);
    }

    // Worker thread: refreshes the screen and sends queued events.
    // Started again on disconnect to release the session.
    public final void run()  {
        // A thread started while stopMsg is set only releases the session and exits; this is how
        // the disconnect screen shuts down. Otherwise it loops every 250 ms until stopMsg is set.
        // Each pass refreshes the screen, sends the queued events, hides an idle keyboard bar and
        // polls the touch controller; any exception in one step is swallowed so the next pass
        // runs.
        if (stopMsg) {
            ResourceLoader.release();
            return;
        }
        try {
            int eventTime = 0;

            while (!stopMsg) {
                try {
                    // Refreshes at most about once a second unless a redraw is staged, and only
                    // after paintOverlay has set ready.
                    if (ready && ((lastUpdateTime + 1000L <
                            System.currentTimeMillis()) ||
                            needsRedraw)) {

                        if (ResourceLoader.session.screenChanged
                                || needsRedraw) {
                            queryImage();
                        }
                        lastUpdateTime = System.currentTimeMillis();

                        if (startTime == 0L) startTime = System.currentTimeMillis();
                        // The cursor is re-read on each refresh; fetchImage returns the same image
                        // when the session reports no change.
                        cursorImage = fetchImage();
                    }
                } catch (Exception e) {}

                try {
                   PortQueue event;
                   // Drains the whole queue in order on each pass.
                   while( (event = queueEvent(null)) != null ) {
                      // Markers 1001 and 1002 switch the connection's batch mode around a double
                      // click and are not sent; marker 0 pauses clickDelay ms between clicks.
                      if (event.type == 1001) {
                          PosterConnection.batchMode = 1;
                          continue;
                      }
                      if (event.type == 1002) {
                          PosterConnection.batchMode = 2;
                          continue;
                      }
                      if (event.type == 0) {
                         Thread.sleep(clickDelay);
                         continue;
                      }
                      ResourceLoader.sink.sendInput(eventTime, event.type, event.flags, event.x, event.y);

                      // eventTime numbers each sent event in order and wraps back to 1 before
                      // reaching Integer.MAX_VALUE.
                      eventTime++;
                      if (eventTime == Integer.MAX_VALUE)
                          eventTime = 1;
                   }
                } catch( Exception e ){}

                // Hide the keyboard bar after 3 seconds without keys
                if (controlVisible && (lastKeyTime + 3000L <
                         System.currentTimeMillis())) {
                    // Hides the bar after three seconds without a key; keyboardKeys and any
                    // collected modifiers are left as they are.
                    controlVisible = false;
                    repaint();
                }

                try {
                    if (stylusHandler != null) {
                        // Sends the touch controller's kind-6 event while a region is active and
                        // its tap is under 500 ms old.
                        if ((stylusHandler.activeRegion > 0) && (stylusHandler.tapTime + 500L > System.currentTimeMillis()))
                            stylusHandler.onTouch(6, 0, 0);

                        // A bar region held for 250 ms acts as key 5, which activates the selected
                        // label.
                        if (stylusHandler.regionPressed && (stylusHandler.holdTime + 250L < System.currentTimeMillis())) {
                            handleScreenKey(53);
                            stylusHandler.regionPressed = false;
                        }
                    }
                } catch (Exception e) { }

                Thread.sleep(250L);
            }
        } catch (Exception z) {
            ImageLoader.logError("dr",z);
        }
    }

    /**
     * Leaves direct-key mode: clears the modifiers, caps and the keyboard bar, restores the mode
     * saved when direct mode was entered, and puts the direct-input command back if it is missing.
     */
    public final void exitTextMode() {
        if (mode == 3) {
            pressedKeys = "";
            controlVisible = false;
            caps = false;
            keyboardKeys = null;
            keyboardLevel2 = 0;
            mode = initialMode;
            updateSoftKeys();
            if (startC == null) {
                startC = insertCommand(this, GooerController.dirInKey, Command.ITEM, 15);
            }
            repaint();
        }
    }

    /**
     * Only updates remoteX/remoteY; callers queue their own event with them.
     */
    public final void sendCursorEvent() {
        sendCursorAt(-1);
    }

    // Computes the remote cursor position, sends an event with the given flags unless -1
    public final void sendCursorAt(int flags) {
        // Converts the local cursor to remote pixels and, unless flags is -1, queues a pointer
        // event there. At 1:1 it is origin plus cursor. In fit mode, origin 0 and cursor 120 on a
        // 240-wide view of 1024 give 120*1024/240 = 512. At 2:1 the cursor counts double: origin
        // 100 and cursor 50 give 200.
        remoteX = viewX + cursorX; remoteY = viewY + cursorY;
        if (fullImageMode == 0) {
            remoteX = remoteX * remoteViewWidth / viewWidth;
            remoteY = remoteY * remoteViewHeight / viewHeight;
        }
        if (fullImageMode == 2) {
            remoteX = viewX + cursorX * 2;
            remoteY = viewY + cursorY * 2;
        }
        // Rotated coordinates are swapped back to the remote frame, and one axis is mirrored. With
        // rotation 1 and remoteViewWidth 768, a local x of 0 becomes remote y 767.
        if (rotation != 0) {
            int t = remoteX; remoteX = remoteY; remoteY = t;
            if (rotation == 1)
                remoteY = remoteViewWidth - remoteY - 1;
            else remoteX = remoteViewHeight - remoteX - 1;
        }
        // All pointer events use type 32769 with the flags as given; 2048 is the move used
        // everywhere in this class.
        if (flags != -1) queueEvent(new PortQueue(32769, flags, remoteX, remoteY));
    }

    // Event handling
    protected final void pointerPressed(int i1, int i2)  {
        // These pointer callbacks funnel into dispatchEvent as kinds 3, 4 and 5, which the touch
        // controller handles.
        dispatchEvent(3, null, null, null, i1,i2);
    }

    // Event handling
    protected final void pointerDragged(int i1, int i2)  {
        dispatchEvent(4, null, null, null, i1,i2);
    }

    // Event handling
    protected final void pointerReleased(int i1, int i2)  {
        dispatchEvent(5, null, null, null, i1,i2);
    }

    /**
     * Clamps a touch position to the view, makes it the cursor and queues an event with the given
     * flags there.
     */
    public final void moveCursorTo(int type, int px, int py) {
        if (px >= viewWidth) px = viewWidth - 1;
        if (px < 0) px = 0;
        if (py >= viewHeight) py = viewHeight - 1;
        if (py < 0) py = 0;
        cursorX = px; cursorY = py;
        sendCursorAt(type);
        repaint();
    }

    // Direction: -1 = by offset, 1 = up, 2 = down, 3 = left, 4 = right
    public final void scrollView(int direction, int newX, int newY) {
        // Direction -1 moves the origin by an offset in remote pixels, clamped to the remote
        // screen, and always stages a redraw. Directions 1 to 4 step a quarter view and, only when
        // the origin changes, stage a redraw and send a move. In fit mode the steps are zero,
        // since fullImageMode is 0.
        newViewX = viewX; newViewY = viewY;
        switch (direction) {
            case -1:
                // No move event is sent in this case, so the remote cursor position is not updated
                // by an offset scroll.
                newViewX += newX; newViewY += newY;
                if (newViewX < 0) newViewX = 0;
                if ((newViewX + viewWidth * fullImageMode) > remoteViewWidth)
                    newViewX = remoteViewWidth - viewWidth * fullImageMode;
                if (newViewY < 0) newViewY = 0;
                if ((newViewY + viewHeight * fullImageMode) > remoteViewHeight)
                    newViewY = remoteViewHeight - viewHeight * fullImageMode;
                needsRedraw = true;
                break;
            case 1: newViewY -= viewHeight / 4 * fullImageMode;
                if (newViewY < 0) newViewY = 0;
                break;
            case 2: newViewY += viewHeight / 4 * fullImageMode;
                if ((newViewY + viewHeight * fullImageMode) > remoteViewHeight)
                    newViewY = remoteViewHeight - viewHeight * fullImageMode;
                break;
            case 3: newViewX -= viewWidth / 4 * fullImageMode;
                if (newViewX < 0) newViewX = 0;
                break;
            case 4: newViewX += viewWidth / 4 * fullImageMode;
                if ((newViewX + viewWidth * fullImageMode) > remoteViewWidth)
                    newViewX = remoteViewWidth - viewWidth * fullImageMode;
                break;
            default:
                break;
        }
        if (direction != -1) {
            if ((viewX != newViewX) || (viewY != newViewY)) {
                needsRedraw = true;
                sendCursorAt(2048);
            }
        }
    }


    /**
     * Keeps the scroll soft key in step with the state. Fit mode has none. Otherwise the command
     * is rebuilt whenever its label no longer matches: "scroll off" while in scroll mode, "scroll
     * on" otherwise, and "scroll on" too while a stylus press is pending.
     */
    public final void updateSoftKeys() {
        // Fit to screen - no scroll soft key
        if (fullImageMode == 0) {
            if (scrollC != null) discardCommand(scrollC);
            scrollC = null;
            return;
        }
        // Wrong soft key assigned - reset command
        if ((scrollC != null) &&
            (((mode == 1) && scrollOnShown) || ((mode != 1) && !scrollOnShown) || stylusPendingPress)) {
            // A label that no longer matches the mode, or any pending stylus press, removes the
            // command so it is rebuilt below with the right label.
            discardCommand(scrollC);
            scrollC = null;
        }
        // If no command is assigned - new one
        if (scrollC == null) {
           // scrollOnShown records which label was added, so the next call can tell whether it
           // matches the mode.
           if ((mode == 1) && !stylusPendingPress) {
               scrollC = insertCommand(this, GooerController.scrollOffLabel, Command.ITEM, 14);
               scrollOnShown = false;
               return;
           }
           scrollC = insertCommand(this, GooerController.scrollOnLabel, Command.ITEM, 14);
           scrollOnShown = true;
        }
    }

    // True while the soft key shows the scroll-on label
    private boolean scrollOnShown = false;
}
