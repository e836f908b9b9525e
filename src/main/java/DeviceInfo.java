/*
 * Gathers device-specific helpers: reading an identifier from system properties, turning it into a
 * per-device key through two MD5-based mixing passes, parsing header-style text, and small
 * checksum, hex-digest and XOR routines. getDeviceKey chains getImei, mixString and
 * scrambleDigits, and xorWithKey calls getDeviceKey, so each call re-reads the properties and
 * recomputes both digests. Header parsing works on CR-terminated "key: value" text through
 * extractValue, which parseList also uses for length-prefixed lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class DeviceInfo {

    public final static String getImei() {
        String[] candidates = new String[] { "phone.imei", "com.nokia.IMEI", "com.siemens.IMEI", "com.sonyericsson.imei" };
        String imei = "";
        // The loop has no body: its condition assigns each property in turn and stops at the first
        // non-null one, leaving null when none is set.
        for (int i = 0; i < candidates.length && (imei = GooerController.getSystemProperty(candidates[i])) == null; i++) {
        }
        if (imei == null || imei.length() == 0) {
            // Falls back to a value kept in the option store when no property gave a non-empty
            // identifier.
            imei = DisplayManager.worker.optionStore.getString("");
        }
        if (imei != null) {
            // Each of the four replace steps runs only while the value is still over 20
            // characters, so shorter identifiers keep their separators.
            if (imei.length() > 20) {
                imei = ImageLoader.replace(imei, "IMEI ", "");
            }
            if (imei.length() > 20) {
                imei = ImageLoader.replace(imei, " ", "");
            }
            if (imei.length() > 20) {
                imei = ImageLoader.replace(imei, "-", "");
            }
            imei = (imei.length() > 20 ? ImageLoader.replace(imei, ".", "") : imei);
        }
        return imei;
    }

    public final static String getDeviceKey() {
        final String imei = getImei();
        final DeviceInfo di = new DeviceInfo();
        String key = di.scrambleDigits(di.mixString(imei));
        return key;
    }

    public final static String getHeaderValue(String string, String key) {
        return extractValue(string, key + ": ");
    }

    public final static Vector parseList(String header, String type) {
        Vector list = new Vector();
        String test = getHeaderValue(header, type);
        // A value of exactly "0" after "type: " yields an empty list.
        if (!test.equals("0")) {
            String items;
            String temp = extractValue(header, type);
            int index;
            // Expects type followed by [n1,n2,...]: and the concatenated items, and the number
            // ImageLoader.toInt gives for each entry is cut from the front of the items. For
            // "Names[3,2]: abcde" with entries giving 3 and 2, the list is "abc", "de". A missing
            // ] or ": " returns the still empty list.
            if ((index = temp.indexOf("[")) != -1) {
                temp = temp.substring(index + 1);
                index = temp.indexOf("]");
                if (index == -1) {
                    return list;
                }
                items = temp.substring(index + 1);
                String sed1 = temp.substring(0, index);
                if ((index = items.indexOf(": ")) == -1) {
                    return list;
                }
                items = items.substring(index + 2);
                // The trailing comma lets the loop below take the last entry the same way as the
                // others.
                sed1 += ",";

                while ((index = sed1.indexOf(",")) != -1) {
                    String temp2 = sed1.substring(0, index);
                    temp2.trim();
                    if (temp2.length() > 0) {
                        list.addElement(items.substring(0, ImageLoader.toInt(temp2)));
                        items = items.substring(ImageLoader.toInt(temp2));
                    }
                    sed1 = sed1.substring(index + 1);
                }
            }
        }
        return list;
    }

    public final static String extractValue(String body, String key) {
        String value = "";
        int index = body.indexOf(key);
        if (index != -1) {
            // Copies from just after the first match of key up to a carriage return or the end of
            // body: "Count: 3\r\n" with key "Count: " gives "3", and an absent key gives an empty
            // result.
            for (int i = index + key.length(); i < body.length(); i++) {
                char temp = body.charAt(i);
                if (temp == '\r') {
                    break;
                }
                value += temp;
            }
        }
        return value;
    }

    private final String digitToString(byte code) {
        switch (code) {
            case 0: return "0";
            case 1: return "1";
            case 2: return "2";
            case 3: return "3";
            case 4: return "4";
            case 5: return "5";
            case 6: return "6";
            case 7: return "7";
            case 8: return "8";
            case 9: return "9";
            case 10: return "";
            case 11: return "";
            case 12: return "";
            case 13: return "";
            case 14: return "";
            case 15: return "";
            default: return "0";
        }
    }

    private final String scrambleDigits(String digits) {
        final int length = digits.length();
        byte[] digitbytes = digits.getBytes();
        // At most the first 16 bytes are used, one output piece per byte.
        int lim = (digits.length() > 16 ? 16 : digitbytes.length);
        String result = "";
        byte before = 0;
        byte after;
        byte current;

        for (int i = 0; i < lim; i++) {
            // current starts from the byte itself, then becomes (next byte | current * 3) % 16
            // except at the last index, (byte four back | current * 2) % 16 past index 4, and
            // (byte six back | current * 2) % 16 past index 8.
            current = (byte) ((digitbytes[i] & (0xff + i + 4)) % 16);
            if (i < (lim - 1)) {
                current = (byte) ((((digitbytes[i + 1] & 0xff) | (current & 0xff) * 3) % 16));
            }
            if (i > 4) {
                current = (byte) ((((digitbytes[i - 4] & 0xff) | (current & 0xff) * 2) % 16));
            }
            if (i > 8) {
                current = (byte) ((((digitbytes[i - 6] & 0xff) | (current & 0xff) * 2) % 16));
            }

            if (i == 0) {
                result += digitToString(current);
                before = current;
                continue;
            }
            // A value equal to the previous one is replaced by (current + i + before) % 16: with
            // current and before both 5 at i = 3 this gives 13, which then becomes the new before.
            if (current == before) {
                after = (byte) (((current & 0xff) + i + (before & 0xff)) % 16);
                result += digitToString(after);
                before = after;
            } else {
                result += digitToString(current);
                before = current;
            }
        }

        return result;
    }

    private final String mixString(String string) {
        byte[] digits = string.getBytes();
        byte[] mixed;

        // The first digest is over the string's own bytes. The loop then overwrites its leading
        // bytes, up to the shorter of the two lengths, with values derived from the input bytes.
        mixed = this.compressBytes(string.getBytes());

        int length = (digits.length < mixed.length ? digits.length : mixed.length);

        for (int i = 0; i < length; i++) {
            byte temp;
            // When a byte XOR its next neighbour is non-zero (mod 127), the byte plus i masked by
            // that XOR is stored. From index 2 on, a non-zero XOR with the previous neighbour
            // overrides it with (byte - i) OR that XOR. Every position then gets i + 1 added, so
            // for input "12" position 0 becomes (49 & 3) + 1 = 2.
            if (i < (length - 1) && (temp = (byte) ((digits[i] ^ digits[i + 1]) % 127)) != 0) {
                mixed[i] = (byte) ((digits[i] + i) & temp);
            }

            if (i > 1 && (temp = (byte) ((digits[i] ^ digits[i - 1]) % 127)) != 0) {
                mixed[i] = (byte) ((digits[i] - i) | temp);
            }

            mixed[i] = (byte) (mixed[i] + i + 1);
        }
        mixed = this.compressBytes(mixed);

        return new String(mixed);
    }

    private final byte[] compressBytes(byte[] bytes) {
        // Decoding to a String and keeping each char's low byte re-encodes the input before
        // hashing. A CipherException from update is dropped, and the digest of whatever was fed is
        // returned.
        String temp = new String(bytes);
        byte[] new_bytes = new byte[temp.length()];

        for (int i = 0; i < new_bytes.length; i++) {
            new_bytes[i] = (byte) (temp.charAt(i) & 0xff);
        }
        Md5Digest md5 = new Md5Digest();
        try {
            md5.update(new_bytes, 0, new_bytes.length);
        } catch (CipherException e) {
        }

        return md5.digest();
    }

    public final static String computeCode(String key) {
        long code = 0;
        int stub = 0;
        final byte[] bytes = key.getBytes();
        final byte[] stub_bytes = "".getBytes();

        for (int i = 0; i < 5; i++) {
            stub += stub_bytes[i];
        }

        // Needs at least 16 key bytes: the first 13 are summed, then the sum is multiplied by the
        // product of bytes 13 to 15, XORed with bytes 1 plus 7, shifted left once and ORed with
        // byte 5.
        for (int i = 0; i < 13; i++) {
            code += bytes[i];
        }

        code = code * (bytes[13] * bytes[14] * bytes[15]);
        code = (code ^ (bytes[1] + bytes[7])) << 1;
        code = code | bytes[5];

        code = (code + ((stub & stub_bytes[3]) ^ stub_bytes[0]));

        return new String(new Long(code).toString());
    }

    public final static String hashPrefix(String text) {
        String key = "";
        // Needs text of at least ten characters, since only its first ten are taken, wrapped by
        // key and digested.
        return toHexDigest(key + text.substring(0, 10) + key);
    }

    private static final String toHexDigest(String name) {
        try {
            Md5Digest md5 = new Md5Digest();
            md5.update(name.getBytes(), 0, name.length());
            byte[] md5bytes = md5.digest();

            String digest = "";
            int value = 0;

            // Builds 17 hex digits, each the digest byte's absolute value % 16, so byte -27 gives
            // 27 % 16 = 11, "b". Positions past the digest's length reuse the previous digit as an
            // index into the digest.
            for (byte i = 0; i < 17; i++) {
                if (i < md5bytes.length) {
                    value = md5bytes[i];
                } else {
                    value = md5bytes[value];
                }
                value = (value < 0 ? (value * -1) : value);
                value = (value > 0x0f ? (value % 16) : value);
                digest += Integer.toHexString(value);
            }

            return digest;

        } catch (Exception e) {
            return null;
        }
    }

    public final static String xorWithKey(String data) {
        String key = getDeviceKey();
        char[] stream = new char[data.length()];
        char key_stream[] = new char[] { (char) (key.charAt(3) ^ "".charAt(4)),
                (char) ("".charAt(3) | "".charAt(2)),
                (char) ("".charAt(1) * 2),
                (char) 0,
                (char) (("".charAt(0) & "".charAt(2)) * 2),
                (char) 0 };
        int key_index = 5;
        key_stream[3] = (char) (key_stream[0] ^ key.charAt(9));
        key_stream[5] = (char) (key_stream[2] & 0x73);
        // key_index runs 5, 4, ..., 0 and wraps to 5, so char i is XORed with key_stream[5 - i %
        // 6]. Applying the method twice with the same device key restores the input.
        for (int i = 0; i < data.length(); i++) {
            stream[i] = (char) (data.charAt(i) ^ key_stream[key_index]);
            if (0 == key_index) {
                key_index = 5;
            } else {
                key_index--;
            }
        }

        return new String(stream);
    }

    public final static String getPlatform() {
        String sPlatform = "";
        try {
            // A failing or absent property leaves the literal text "null", so callers can
            // lower-case the result without a null check.
            sPlatform = GooerController.getSystemProperty("platform");
        } catch (Exception e) {
        }
        if (sPlatform == null) {
            sPlatform = "null";
        }
        return sPlatform;
    }

    public final static boolean isSonyEricsson() {
        // Case-insensitive substring match on the platform property.
        if (getPlatform().toLowerCase().indexOf("sonyericsson") != -1) {
            return true;
        }
        return false;
    }

    /** Checks the three-digit checksum stored at positions 1 to 3. */
    public final static boolean checkChecksum(String smsData) {
        // Sums the first char and, for each char from index 4 on, that char plus i - 3. "X123ab"
        // gives 88 + (97 + 1) + (98 + 2) = 286, which must equal chars 1 to 3, so this input
        // fails. Sums below 100 are zero-padded, so 7 becomes "007".
        int chksum = smsData.charAt(0);
        for (int i = 4; i < smsData.length(); i++) {
            chksum += smsData.charAt(i) + i - 3;
        }
        String checkSum = Integer.toString(chksum % 1000);
        while (checkSum.length() < 3) {
            checkSum = "0" + checkSum;
        }
        return (checkSum.equals(smsData.substring(1, 4))) ? true : false;
    }

    public static final void openProductPage(String uri) {
        try {
            // The URL carries the product name and version as query parameters, with the platform
            // passed through ImageLoader.strip with "/" as the device. Any failure, including one
            // from platformRequest, shows an error screen instead.
            String url = uri + "?product=" + "Gooer Services".toLowerCase() + "&";
            url += "version=1.0.3&device=midp" + ImageLoader.strip(DeviceInfo.getPlatform(), "/");
            url = ImageLoader.encodeUrl(url);
            DisplayManager.midlet.platformRequest(url);
        } catch (Exception e) {
            DisplayManager.setScreen((Displayable) null, GooerController.resources.translate(GooerController.errorLabel), GooerController.resources.translate("CanNotOpenURL"));
        }
    }
}
