/**
 * Converts text into a flat array of key events, each a pair of shorts: 0 for press or 1 for
 * release, followed by a scan code. encodeText first rewrites #Name escapes into codes from
 * keyCodes and rewrites #F01 to #F12 into chars 202 to 213. It then passes each character to
 * encodeChar, which looks up a scan code and modifier flags in tables that loadTables builds on
 * first use from two bundled resources. Held modifiers are tracked in groupOrder and groupCount
 * across encodeChar calls. They stay down while only modifier characters follow, and are released
 * in reverse order after the next ordinary key or a final zero character.
 */
public final class TextKeyEncoder {
    /**
     * Parallel to keyNames by index: -1 disables the name, -2 and -3 expand to fillerChars and
     * specialChars, and any other value is appended as one char.
     */
    public final short[] keyCodes = {-2, 16, 17, 18, -3, 27, 8, 10, 9, 0x126, 0x128, 0x125, 0x127, 0x121, 0x122,
            0x123, 0x124, 32, 0x12e, -1, 0x12d, 0x114, 0x190, 0x191};

    public final String[] keyNames = {"Ctrl+Alt+Del", "Shift", "Ctrl", "Alt", "Win", "Escape", "Backspace", "Enter", "Tab",
            "Up", "Down", "Left", "Right", "PageUp", "PageDown", "End", "Home", "Space", "Delete", "F 1-12", "Insert",
            "CapsLock", "NumLock", "ScrollLock"};

    public final char[] fillerChars = {'\u0011', '\u0012', '\u012e'};

    public final char[] specialChars = {'\u0011', '\u001b'};

    /**
     * Indexed by character, holding modifier flags and scan code from keys.bin; a zero scan code
     * marks a character with no entry.
     */
    private byte[] primaryCodes;

    private byte[] secondaryCodes;

    /**
     * Three rows of {scan code, flag bit}; a row's index is the group number stored in groupOrder.
     */
    private short[][] keyGroups;

    /**
     * Groups currently held, in press order; only the first groupCount slots are live.
     */
    private int[] groupOrder;

    private int tableSize;

    private int groupCount;

    /**
     * 256 pairs of scan code and modifiers, indexed by a character below 256, used in layout mode.
     */
    private byte[] altCodes;

    /**
     * Four-byte entries for characters from 256 up: scan code, modifiers, then the character, low
     * byte first.
     */
    private byte[] extraCodes;

    public TextKeyEncoder() {
    }

    private final void loadTables() {
        try {
            this.tableSize = -1;
            this.groupCount = 0;
            // Modifier scan codes with their flag bits.
            (this.keyGroups = new short[3][2])[0][0] = 42;
            this.keyGroups[0][1] = 1;
            this.keyGroups[1][0] = 29;
            this.keyGroups[1][1] = 2;
            this.keyGroups[2][0] = 56;
            this.keyGroups[2][1] = 4;
            this.groupOrder = new int[4];
            this.groupOrder[2] = 0;
            this.groupOrder[1] = 0;
            this.groupOrder[0] = 0;
            // Entries of four bytes: character (little endian), modifiers, scan code.
            final byte[] keys = ImageLoader.loadResource("/r/keys.bin", 1000);
            // Only complete four-byte entries are read: with 10 bytes, end is 7, so entries start
            // at 0 and 4 and the trailing 2 bytes are ignored.
            final int end = keys.length - 3;
            for (int i = 0; i < end; i += 4) {
                final int c = (keys[i] & 0xFF) + (keys[i + 1] & 0xFF) * 256;
                if (c > this.tableSize) {
                    this.tableSize = c;
                }
            }
            // The arrays must reach the largest character as an index; with 300 as the largest,
            // the size becomes 301.
            ++this.tableSize;
            this.primaryCodes = new byte[this.tableSize];
            this.secondaryCodes = new byte[this.tableSize];
            for (int i = 0; i < this.tableSize; ++i) {
                this.primaryCodes[i] = 0;
                this.secondaryCodes[i] = 0;
            }
            for (int i = 0; i < end; i += 4) {
                final int c = (keys[i] & 0xFF) + (keys[i + 1] & 0xFF) * 256;
                this.primaryCodes[c] = keys[i + 2];
                this.secondaryCodes[c] = keys[i + 3];
            }
            final byte[] layouts = ImageLoader.loadResource("/r/layouts.bin", 5000);
            // The first 512 bytes are the base layout table, and the int at offset 512 counts the
            // extra four-byte entries.
            System.arraycopy(layouts, 0, this.altCodes = new byte[512], 0, 512);
            final int extraLength = ImageLoader.readInt(layouts, 512) * 4;
            System.arraycopy(layouts, 516, this.extraCodes = new byte[extraLength], 0, extraLength);
            // Sections follow: layout id, entry count, then the entries overriding the base table.
            int section = 516 + extraLength;
            while (section < layouts.length) {
                final int count = ImageLoader.readInt(layouts, section + 4);
                if (ImageLoader.readInt(layouts, section) == AppSettings.keyboardLayoutId) {
                    // Each entry in a matching section is scan code, modifiers, character low
                    // byte, character high byte; only entries with a zero high byte fit the
                    // 256-character table.
                    int k = section + 8;
                    int l = 0;
                    while (l < count) {
                        if (layouts[k + 3] == 0) {
                            this.altCodes[(layouts[k + 2] & 0xFF) * 2] = layouts[k];
                            this.altCodes[(layouts[k + 2] & 0xFF) * 2 + 1] = layouts[k + 1];
                        }
                        k += 4;
                        ++l;
                    }
                    // Only the first section with the configured id is applied; jumping to the end
                    // stops the scan.
                    section = layouts.length;
                }
                else {
                    section += 8 + count * 4;
                }
            }
        }
        catch (Exception ex) {
            ImageLoader.logError("", this, ex);
        }
    }

    // Turns text with #Name escapes into press (0) / release (1) and scan code pairs.
    public final short[] encodeText(final String text, final boolean useLayout) {
        if (this.primaryCodes == null) {
            this.loadTables();
        }
        int position = 0;
        final StringBuffer keys = new StringBuffer();
        final StringBuffer markers = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '#') {
                ++i;
                // A '#' at the end of the text, or doubled as '##', yields one literal '#'; in the
                // doubled case the outer ++i steps past the second '#'.
                if (i < text.length() && text.charAt(i) != '#') {
                    int k;
                    for (k = 0; k < this.keyNames.length; ++k) {
                        // Names match case-insensitively at the current position, and the first
                        // match in keyNames order wins.
                        if (this.keyCodes[k] != -1 && text.length() - i >= this.keyNames[k].length()
                                && text.substring(i, i + this.keyNames[k].length()).equalsIgnoreCase(this.keyNames[k])) {
                            if (this.keyCodes[k] == -2) {
                                keys.append(this.fillerChars);
                                markers.append(this.fillerChars);
                            }
                            else if (this.keyCodes[k] == -3) {
                                keys.append(this.specialChars);
                                markers.append(this.specialChars);
                            }
                            else {
                                keys.append((char)this.keyCodes[k]);
                                markers.append((char)this.keyCodes[k]);
                            }
                            // Leaves i on the name's last char, so the outer ++i continues after
                            // it. k is set to the array length and then ++k makes it one past,
                            // which the test below reads as found.
                            i += this.keyNames[k].length() - 1;
                            k = this.keyNames.length;
                        }
                    }
                    if (k == this.keyNames.length) {
                        int f;
                        for (f = 1; f < 13; ++f) {
                            // Function keys are written with two digits; #F05 appends char 206. A
                            // match sets f to 13, and the loop's ++f makes it 14.
                            if (text.length() - i >= 3 && text.substring(i, i + 3).equalsIgnoreCase("F" + ((f >= 10) ? "" : "0") + f)) {
                                keys.append((char)(201 + f));
                                markers.append((char)(201 + f));
                                i += 2;
                                f = 13;
                            }
                        }
                        // f still equal to 13 means no function key matched: the '#' is kept
                        // literally, and --i makes the outer ++i revisit the char after it.
                        if (f == 13) {
                            keys.append('#');
                            markers.append('\0');
                            --i;
                        }
                    }
                }
                else {
                    keys.append('#');
                    markers.append('\0');
                }
            }
            else {
                keys.append(text.charAt(i));
                markers.append('\0');
            }
        }
        final String string = keys.toString();
        final short[] events = new short[string.length() * 16]; // a key with up to three modifiers pressed and released
        for (int i = 0; i < string.length(); ++i) {
            // == binds tighter than &, so the layout is used only when requested and only for
            // characters that did not come from an escape.
            position = this.encodeChar(string.charAt(i), events, position, useLayout & markers.charAt(i) == '\0');
        }
        final int length;
        // The closing zero call releases anything still held; if there are no events at all, as
        // with empty text, the result is null.
        if ((length = this.encodeChar('\0', events, position, false)) > 0) {
            final short[] result = new short[length];
            System.arraycopy(events, 0, result, 0, length);
            return result;
        }
        return null;
    }

    // A zero character releases all held modifiers.
    public final int encodeChar(final char c, final short[] events, int position, final boolean useLayout) {
        if (c != '\0') {
            short modifiers = 1;
            short scanCode = 53;
            if (!useLayout) {
                // Characters beyond the table, or with a zero scan code, keep the defaults set
                // above.
                if (c < this.tableSize && this.secondaryCodes[c] != 0) {
                    modifiers = (short)(this.primaryCodes[c] & 0xFF);
                    scanCode = (short)(this.secondaryCodes[c] & 0xFF);
                }
            }
            else if (c < 256) {
                scanCode = (short)this.altCodes[c * 2];
                modifiers = (short)this.altCodes[c * 2 + 1];
            }
            else {
                // Linear search of the four-byte entries for the character; no match leaves the
                // defaults.
                int entry = 0;
                while (entry < this.extraCodes.length
                        && (this.extraCodes[entry + 2] & 0xFF) + (this.extraCodes[entry + 3] & 0xFF) * 256 != c) {
                    entry += 4;
                }
                if (entry < this.extraCodes.length) {
                    scanCode = (short)this.extraCodes[entry];
                    modifiers = (short)this.extraCodes[entry + 1];
                }
            }
            // The character is itself a modifier key: press it once and keep it held.
            int group = 0;
            while (group < 3) {
                if (this.keyGroups[group][0] == scanCode) {
                    break;
                }
                ++group;
            }
            // An already held modifier is not pressed again. Returning here skips the release
            // loop, so the modifier applies to the next ordinary character.
            if (group < 3) {
                int held = 0;
                while (held < this.groupCount) {
                    if (this.groupOrder[held] == group) {
                        break;
                    }
                    ++held;
                }
                if (held == this.groupCount) {
                    this.groupOrder[this.groupCount++] = group;
                    events[position++] = 0;
                    events[position++] = scanCode;
                }
                return position;
            }
            // Every modifier the entry names is pressed, in group order.
            for (int modifier = 0; modifier < 3; ++modifier) {
                // The flag bits in modifiers pick the groups; for example, 3 presses groups 0 and
                // 1 unless they are already held.
                if ((this.keyGroups[modifier][1] & modifiers) == 0x0) {
                    continue;
                }
                int held = 0;
                while (held < this.groupCount) {
                    if (this.groupOrder[held] == modifier) {
                        break;
                    }
                    ++held;
                }
                if (held == this.groupCount) {
                    this.groupOrder[this.groupCount++] = modifier;
                    events[position++] = 0;
                    events[position++] = this.keyGroups[modifier][0];
                }
            }
            events[position++] = 0;
            events[position++] = scanCode;
            events[position++] = 1;
            events[position++] = scanCode;
        }
        // Releases run in reverse press order, so groups pressed 0 then 1 are released 1 then 0.
        // This runs after every ordinary key as well as for a zero character.
        for (int i = this.groupCount - 1; i >= 0; --i) {
            events[position++] = 1;
            events[position++] = (short)this.keyGroups[this.groupOrder[i]][0];
        }
        this.groupCount = 0;
        return position;
    }
}
