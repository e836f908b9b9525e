import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads key=value lines from /r/<name>.txt, or from /r/<name>_<language>.txt when a language is
 * set.
 */
public final class StringResources {
   public Hashtable strings = null;
   private StringBuffer buffer = null;
   private boolean eof = false;
   public boolean indexed = false;
   private String resourcePath = null;
   private String folder = null;
   private String extension = null;
   private String baseName = null;
   private boolean missing = false;
   private boolean suffixed = false;
   private boolean skipNextByte = false;

   public StringResources(String name, boolean indexed) {
      this.buffer = new StringBuffer();
      this.skipNextByte = true;
      // The language suffix also switches readLine to two bytes per character.
      if (0 != GooerController.language.length()) {
         name = new StringBuffer().append(name).append("_").append(GooerController.language).toString();
         this.suffixed = true;
      }

      this.strings = new Hashtable();
      this.indexed = indexed;
      this.extension = "txt";
      this.baseName = name;
      this.folder = "/r/";
      this.load();
   }

   /**
    * An absent or empty value returns the key itself.
    */
   public final String translate(String key) {
      String s = (String)this.strings.get(key);
      if (s != null && s.length() != 0) {
         return s;
      } else {
         return key;
      }
   }

   public final boolean load() {
      // Once the resource is not found, every later load fails at once without searching again.
      if (this.missing) {
         return false;
      }

      boolean loaded = false;

      try {
         InputStream stream;
         if ((stream = this.openResource()) != null) {
            DataInputStream reader = new DataInputStream(stream);
            this.eof = false;
            this.buffer = new StringBuffer();
            int counter = -1;
            String line = this.readLine(reader);
            String section = null;

            for(; !this.eof; line = this.readLine(reader)) {
               String value = "";
               String key;
               int separator;
               // 61 is '='. The line splits at the first '=', and the value is trimmed.
               if ((separator = line.indexOf(61)) != -1) {
                  value = line.substring(separator + 1).trim();
                  key = line.substring(0, separator);
               } else {
                  key = line;
               }

               if ((key = key.trim()).length() > 0 && value != null) {
                  // Top-level lines store the line's key under the counter, whose text comes from
                  // ImageLoader.intToString, and the value under that text plus 'p'. The counter
                  // starts at -1, so the first index is 0. Inside a section "#menu", the line
                  // "Open=x" gives "menu0" → "Open" and "menu0p" → "x".
                  if (this.indexed) {
                     if (key.charAt(0) != '#') {
                        if (section == null) {
                           ++counter;
                           String indexKey = ImageLoader.intToString(counter);
                           this.strings.put(indexKey, key);
                           key = new StringBuffer().append(indexKey).append('p').toString();
                        } else {
                           this.strings.put(new StringBuffer().append(section).append(counter).toString(), key);
                           key = new StringBuffer().append(section).append(counter).append("p").toString();
                           ++counter;
                        }
                     } else {
                        // A line starting with '#' opens a new numbered section.
                        counter = 0;
                        section = key = key.substring(1);
                     }
                  }

                  // A '#' line also stores its section name here with its value.
                  this.strings.put(key, value.trim());
               }
            }

            reader.close();
            loaded = true;

            try {
               reader.close();
            } catch (IOException ex) {
            }

            return true;
         }
      } catch (Exception ex) {
         return loaded;
      }

      return false;
   }

   private final InputStream openResource() {
      if (this.missing) {
         return null;
      } else {
         InputStream stream;
         if (this.resourcePath != null) {
            return this.getClass().getResourceAsStream(this.resourcePath);
         } else {
            this.resourcePath = new StringBuffer().append(this.folder).append(this.baseName).append(".").append(this.extension).toString();
            if ((stream = this.getClass().getResourceAsStream(this.resourcePath)) == null) {
               this.missing = true;
            }

            return stream;
         }
      }
   }

   private final String readLine(DataInputStream reader) throws IOException {
      if (this.eof) {
         return null;
      } else {
         this.buffer.setLength(0);
         int read;
         if (this.suffixed) {
            // Two bytes per character, low byte first; the very first character is dropped.
            int lowByte = -1;

            while((read = reader.read()) != -1 && read != 10) {
               read &= 255;
               if (lowByte == -1) {
                  lowByte = read;
               } else {
                  int ch = lowByte | read << 8;
                  if (!this.skipNextByte) {
                     this.buffer.append((char)ch);
                  }

                  this.skipNextByte = false;
                  lowByte = -1;
               }
            }

            // Consumes the second byte of the two-byte newline.
            if (read == 10) {
               read = reader.read();
            }
         } else {
            // A 0 byte also ends the line, and each byte becomes one character.
            while((read = reader.read()) > 0 && read != 10) {
               this.buffer.append((char)read);
            }
         }

         // A last line with no newline is still returned. eof is set only when nothing was read.
         if (read == -1 && this.buffer.length() == 0) {
            this.eof = true;
            return null;
         } else {
            return this.buffer.toString();
         }
      }
   }
}
