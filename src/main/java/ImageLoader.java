import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageLoader {
   // Ends every field of a packed record string.
   private static final char SEPARATOR = '\u0001';
   private static Hashtable images = new Hashtable();

   public static final Command addCommand(Displayable displayable, String label, int type, int priority) {
      Command command = new Command(GooerController.resources.translate(label), type, priority);
      if (displayable != null) {
         displayable.addCommand(command);
      }

      return command;
   }

   public static final boolean classExists(String name) {
      try {
         Class.forName(name);
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   public static final String pushField(String field, String packed) {
      return new StringBuffer().append(packed).append(field).append(SEPARATOR).toString();
   }

   public static final String getField(int index, String packed) {
      int start = 0;

      while(index-- > 0) {
         if ((start = packed.indexOf(SEPARATOR, start) + 1) == 0) {
            return "";
         }
      }

      int end = packed.indexOf(SEPARATOR, start);
      return end == -1 ? packed.substring(start) : packed.substring(start, end);
   }

   public static final String firstField(String packed) {
      return getField(0, packed);
   }

   public static final String removeFirstField(String packed) {
      int end = packed.indexOf(SEPARATOR);
      return end == -1 ? "" : packed.substring(end + 1);
   }

   public static final int toInt(String text) {
      try {
         return Integer.parseInt(text.trim());
      } catch (Exception e) {
         return 0;
      }
   }

   public static final int parseInt(String text) {
      try {
         return Integer.parseInt(text.trim());
      } catch (Exception e) {
         return -1;
      }
   }

   // Little-endian 32-bit value.
   public static final int readInt(byte[] data, int offset) {
      return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | data[offset + 3] << 24;
   }

   public static final String intToString(int value) {
      return Integer.toString(value);
   }

   public static final String numberToString(int value) {
      return intToString(value);
   }

   public static final String formatNumber(int value) {
      return intToString(value);
   }

   public static final String formatBytes(int bytes) {
      if (bytes < 1024) {
         return new StringBuffer().append(bytes).append(" B").toString();
      }

      int unit = bytes < 1048576 ? 1024 : 1048576;
      return new StringBuffer().append(bytes / unit).append('.').append((int)((long)(bytes % unit) * 10L / (long)unit)).append(unit == 1024 ? " KB" : " MB").toString();
   }

   public static final String replace(String text, String from, String to) {
      StringBuffer result = new StringBuffer();
      int start = 0;

      int index;
      while((index = text.indexOf(from, start)) != -1) {
         result.append(text.substring(start, index)).append(to);
         start = index + from.length();
      }

      return result.append(text.substring(start)).toString();
   }

   public static final String strip(String text, String part) {
      return replace(text, part, "");
   }

   // Drops every character that appears in chars.
   public static final String stripChars(String text, String chars) {
      StringBuffer result = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         if (chars.indexOf(text.charAt(i)) == -1) {
            result.append(text.charAt(i));
         }
      }

      return result.toString();
   }

   // Percent-encodes spaces, controls, quotes, angle brackets and non-ASCII (as UTF-8).
   public static final String encodeUrl(String url) {
      byte[] data = toBytes(url);
      StringBuffer result = new StringBuffer();

      for(int i = 0; i < data.length; ++i) {
         int c = data[i] & 255;
         if (c > 32 && c < 127 && c != 34 && c != 60 && c != 62) {
            result.append((char)c);
         } else {
            result.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
         }
      }

      return result.toString();
   }

   public static final byte[] toBytes(String text) {
      try {
         return text.getBytes("UTF-8");
      } catch (Exception e) {
         return text.getBytes();
      }
   }

   public static final String toText(byte[] data) {
      try {
         return new String(data, "UTF-8");
      } catch (Exception e) {
         return new String(data);
      }
   }

   // The bytes of the resource at path; an empty array when it is missing.
   public static final byte[] loadResource(String path, int size) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(size);

      try {
         InputStream in = ImageLoader.class.getResourceAsStream(path);
         byte[] buffer = new byte[size];

         int count;
         while((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
         }

         in.close();
      } catch (Exception e) {
      }

      return out.toByteArray();
   }

   public static final byte[] readResource(String name, int size) {
      return loadResource(new StringBuffer().append("/r/").append(name).append(".bin").toString(), size);
   }

   public static final String loadText(String name) {
      return toText(loadResource(new StringBuffer().append("/r/").append(name).append(".txt").toString(), 2000));
   }

   // Image id from /r/<id>.png, turned 90 (rotation 1) or 270 (rotation 2) degrees clockwise; null when missing.
   public static final Image loadImage(int id, int rotation) {
      Integer key = new Integer(id * 4 + rotation);
      Image image = (Image)images.get(key);
      if (image == null) {
         try {
            image = Image.createImage(new StringBuffer().append("/r/").append(id).append(".png").toString());
            if (rotation != 0) {
               image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), rotation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270);
            }

            images.put(key, image);
         } catch (Exception e) {
            logError(new StringBuffer().append("i").append(id).toString(), e);
         }
      }

      return image;
   }

   public static final Image loadImage(int id) {
      return loadImage(id, 0);
   }

   public static final void logError(String where, Throwable e) {
      System.out.println(new StringBuffer().append("Error ").append(where).append(": ").append(e).toString());
   }

   public static final void logError(String where, Object source, Throwable e) {
      logError(new StringBuffer().append(where).append(" in ").append(source == null ? "" : source.getClass().getName()).toString(), e);
   }

   public static final void reportError(String where, Object source, Throwable e) {
      logError(where, source, e);

      try {
         DisplayManager.setScreen((Displayable)null, GooerController.resources.translate(GooerController.exceptionLabel), new StringBuffer().append(where).append(": ").append(e).toString());
      } catch (Exception ex) {
      }
   }
}
