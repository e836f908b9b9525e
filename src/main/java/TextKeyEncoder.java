public final class TextKeyEncoder {
    public final short[] keyCodes = {-2, 16, 17, 18, -3, 27, 8, 10, 9, 0x126, 0x128, 0x125, 0x127, 0x121, 0x122,
            0x123, 0x124, 32, 0x12e, -1, 0x12d, 0x114, 0x190, 0x191};

    public final String[] keyNames = {"Ctrl+Alt+Del", "Shift", "Ctrl", "Alt", "Win", "Escape", "Backspace", "Enter", "Tab",
            "Up", "Down", "Left", "Right", "PageUp", "PageDown", "End", "Home", "Space", "Delete", "F 1-12", "Insert",
            "CapsLock", "NumLock", "ScrollLock"};

    public final char[] fillerChars = {'\u0011', '\u0012', '\u012e'};

    public final char[] specialChars = {'\u0011', '\u001b'};

    private byte[] primaryCodes;

    private byte[] secondaryCodes;

    private short[][] keyGroups;

    private int[] groupOrder;

    private int tableSize;

    private int groupCount;

    private byte[] altCodes;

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
            final byte[] a = ImageLoader.loadResource("/r/keys.bin", 1000);
            final int n3 = a.length - 3;
            int n4 = 0;
            int n5;
            while (true) {
                n5 = n3;
                if (n4 >= n5) {
                    break;
                }
                final int n6 = (a[n4] & 0xFF) + (a[n4 + 1] & 0xFF) * 256;
                if (n6 > this.tableSize) {
                    this.tableSize = n6;
                }
                n4 += 4;
            }
            ++this.tableSize;
            this.primaryCodes = new byte[this.tableSize];
            this.secondaryCodes = new byte[this.tableSize];
            for (int i = 0; i < this.tableSize; ++i) {
                this.primaryCodes[i] = 0;
                this.secondaryCodes[i] = 0;
            }
            for (int j = 0; j < n5; j += 4) {
                final byte[] primaryCodes = this.primaryCodes;
                final int n7 = (a[j] & 0xFF) + (a[j + 1] & 0xFF) * 256;
                primaryCodes[n7] = a[j + 2];
                this.secondaryCodes[n7] = a[j + 3];
            }
            final byte[] a2 = ImageLoader.loadResource("/r/layouts.bin", 5000);
            System.arraycopy(a2, 512 * 0, this.altCodes = new byte[512], 0, 512);
            final int n8 = ImageLoader.readInt(a2, 512) * 4;
            System.arraycopy(a2, 516, this.extraCodes = new byte[n8], 0, n8);
            // Sections follow: layout id, entry count, then the entries overriding the base table.
            int n9 = 516 + n8;
            while (n9 < a2.length) {
                final int a3 = ImageLoader.readInt(a2, n9 + 4);
                if (ImageLoader.readInt(a2, n9) == AppSettings.keyboardLayoutId) {
                    int k = n9 + 8;
                    int l = 0;
                    while (l < a3) {
                        if (a2[k + 3] == 0) {
                            this.altCodes[(a2[k + 2] & 0xFF) * 2] = a2[k];
                            this.altCodes[(a2[k + 2] & 0xFF) * 2 + 1] = a2[k + 1];
                        }
                        k += 4;
                        ++l;
                    }
                    n9 = a2.length;
                }
                else {
                    n9 += 8 + a3 * 4;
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
                if (i < text.length() && text.charAt(i) != '#') {
                    int k;
                    for (k = 0; k < this.keyNames.length; ++k) {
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
                            i += this.keyNames[k].length() - 1;
                            k = this.keyNames.length;
                        }
                    }
                    if (k == this.keyNames.length) {
                        int f;
                        for (f = 1; f < 13; ++f) {
                            if (text.length() - i >= 3 && text.substring(i, i + 3).equalsIgnoreCase("F" + ((f >= 10) ? "" : "0") + f)) {
                                keys.append((char)(201 + f));
                                markers.append((char)(201 + f));
                                i += 2;
                                f = 13;
                            }
                        }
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
            position = this.encodeChar(string.charAt(i), events, position, useLayout & markers.charAt(i) == '\0');
        }
        final int length;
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
                int n4 = 0;
                while (n4 < this.extraCodes.length
                        && (this.extraCodes[n4 + 2] & 0xFF) + (this.extraCodes[n4 + 3] & 0xFF) * 256 != c) {
                    n4 += 4;
                }
                if (n4 < this.extraCodes.length) {
                    scanCode = (short)this.extraCodes[n4];
                    modifiers = (short)this.extraCodes[n4 + 1];
                }
            }
            // The character is itself a modifier key: press it once and keep it held.
            int n5 = 0;
            while (n5 < 3) {
                if (this.keyGroups[n5][0] == scanCode) {
                    break;
                }
                ++n5;
            }
            if (n5 < 3) {
                int n6 = 0;
                while (n6 < this.groupCount) {
                    if (this.groupOrder[n6] == n5) {
                        break;
                    }
                    ++n6;
                }
                if (n6 == this.groupCount) {
                    this.groupOrder[this.groupCount++] = n5;
                    events[position++] = 0;
                    events[position++] = scanCode;
                }
                return position;
            }
            // Every modifier the entry names is pressed, in group order.
            for (int n8 = 0; n8 < 3; ++n8) {
                if ((this.keyGroups[n8][1] & modifiers) == 0x0) {
                    continue;
                }
                int n9 = 0;
                while (n9 < this.groupCount) {
                    if (this.groupOrder[n9] == n8) {
                        break;
                    }
                    ++n9;
                }
                if (n9 == this.groupCount) {
                    this.groupOrder[this.groupCount++] = n8;
                    events[position++] = 0;
                    events[position++] = (short)this.keyGroups[n8][0];
                }
            }
            events[position++] = 0;
            events[position++] = scanCode;
            events[position++] = 1;
            events[position++] = scanCode;
        }
        for (int i = this.groupCount - 1; i >= 0; --i) {
            events[position++] = 1;
            events[position++] = (short)this.keyGroups[this.groupOrder[i]][0];
        }
        this.groupCount = 0;
        return position;
    }
}
