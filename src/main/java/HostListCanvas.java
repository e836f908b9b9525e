/*
 * Lets the user bind a key to a numbered slot, full-screen except on Sony Ericsson devices. The
 * constructor shows the canvas at once; paint draws the slot's label and current binding as
 * centered text lines. keyPressed stores an accepted key code in the option store under the slot's
 * key, rewrites the slot's entry in the List and returns to that List. Pressing '0' returns to the
 * List without binding.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class HostListCanvas extends Canvas {
    private String bindingKey = null;
    private String bindingLabel = null;
    private GooerController controller = null;
    private List choices = null;
    private int index = 0;

    public HostListCanvas(int key, int index, List choices) {
    	if (!DeviceInfo.isSonyEricsson())
    		setFullScreenMode(true);

        this.controller = DisplayManager.worker;
    	
        // bindingKey is the option-store key for the slot, e.g. slot 3 gives keysPrefix followed
        // by "3"; bindingLabel "K3" is a resource id translated for display.
        this.bindingKey = new StringBuffer().append(GooerController.keysPrefix).append(key).toString();
    	this.bindingLabel = new StringBuffer().append("K").append(key).toString();
        this.choices = choices;
        this.index = index;
        DisplayManager.show(this);
    }

    protected final void paint(Graphics g) {
        try {
            int width = this.getWidth();
            int height = this.getHeight();
                
            g.setColor(0xffffe9);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
                
            Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
            g.setFont(font);
            int fontHeight = font.getHeight();
            String usedKeyText = "";
                
            // Eight lines when unbound; a stored nonzero code adds a ninth, as the used text and
            // the "(A2 text code)" line both replace the single unused line.
            int numLines = 8;
            int lineCount = 0;

            if (this.controller.optionStore.getInt(this.bindingKey) != 0) {
            	numLines++;
				usedKeyText = GooerController.resources.translate(GooerController.usedKeyPrefix);
            }

            String[] lines = new String[numLines];
            lines[lineCount++] = new StringBuffer().append(GooerController.resources.translate("A1")).append(" ")
            		.append(GooerController.resources.translate(this.bindingLabel)).toString();

            if (usedKeyText.length() > 0) {
                lines[lineCount++] = usedKeyText;
                lines[lineCount++] = new StringBuffer().append("(").append(GooerController.resources.translate("A2")).append(" ")
                		.append(this.controller.optionStore.getInt(this.bindingKey)).append(")").toString();
            } else {
                lines[lineCount++] = GooerController.resources.translate(GooerController.unusedKeyLabel);
            }

            lines[lineCount++] = "";
            lines[lineCount++] = GooerController.resources.translate("A0");
            lines[lineCount++] = GooerController.resources.translate("A3");
            lines[lineCount++] = GooerController.resources.translate(this.bindingLabel);
            lines[lineCount++] = "";
            lines[lineCount] = GooerController.resources.translate("A4");
                
            // Centers the block vertically, e.g. height 160, font height 14 and 9 lines give (160
            // - 126) / 2 = 17; a negative start is clamped to the top and lower lines fall
            // off-screen.
            int startY = (height - fontHeight * numLines) / 2;
            if (startY < 0) {
            	startY = 0;
            }

            for (int i = 0; i < numLines; i++) {
        		g.drawString(lines[i], (width - font.stringWidth(lines[i])) / 2, startY + fontHeight * i, 0);
            }
        } catch (Exception e) {
            return;
        }

    }

    protected final void keyPressed(int keyCode) {
        // Key '0' skips binding and goes straight back to the List.
        if (keyCode != 0x30) {
            int gameAction = 0;

            try {
            	// Key codes that getGameAction rejects are ignored and the canvas stays shown.
            	gameAction = this.getGameAction(keyCode);
            } catch (Exception ex) {
                return;
            }

            // Digits, '*', '#' and the direction keys cannot be bound
            if (keyCode >= 0x30 && keyCode <= 0x39 ||
           		keyCode == 0x2A || keyCode == 0x23 ||
           		gameAction == Canvas.RIGHT || gameAction == Canvas.UP || 
           		gameAction == Canvas.DOWN || gameAction == Canvas.LEFT) {
            	return;
            }

            // Slots -1 and -2 must not share a key: binding slot -1 rejects slot -2's code, and
            // every other slot rejects slot -1's code; a rejected key leaves the canvas shown.
            if (this.bindingKey.equals(new StringBuffer().append(GooerController.keysPrefix).append(-1).toString())) {
                if (this.controller.optionStore.getInt(new StringBuffer().append(GooerController.keysPrefix).append(-2).toString()) == keyCode) {
                    return;
                }
            } else {
                if (this.controller.optionStore.getInt(new StringBuffer().append(GooerController.keysPrefix).append(-1).toString()) == keyCode) {
                    return;
                }
            }

            this.controller.optionStore.putInt(this.bindingKey, keyCode);
            // The List entry becomes the label, the used text and the code in brackets, e.g.
            // "[53]".
            this.choices.set(this.index, new StringBuffer().append(GooerController.resources.translate(this.bindingLabel)).append(" - ")
            		.append(GooerController.resources.translate(GooerController.usedKeyPrefix)).append(" [").append(keyCode).append("]").toString(), (Image) null);
        }

        DisplayManager.show(this.choices);
    }
}
