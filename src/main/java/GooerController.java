/*
 * Drives the handset user interface: it builds every list, form and message screen, routes each
 * soft-key command by its priority number, keeps connection profiles encrypted in a record store,
 * and passes a chosen profile and desktop resolution to a connection routine on a background
 * thread. showScreen builds a screen from shared fields such as pageType, pageTitle, pageBody,
 * optionsPage and selectedIndex. commandAction and handleCommand feed user commands and
 * registration replies into dispatchCommand or the reply parser. Those set the same fields and
 * call showScreen again. Static fields hold credentials, the server address and status flags. run
 * ends by passing a null command back into the dispatcher, so the UI reacts to the session's
 * outcome.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so each screen it builds reports soft-key presses back here, and
 * Runnable so a connection attempt runs off the UI thread. The fields written just before a
 * showScreen call decide what that screen shows and how dispatchCommand treats its commands.
 */
public final class GooerController implements CommandListener, Runnable {
   LoginSettingsScreen loginPrompt = null;
   Codec connector = null;
   /**
    * Defaults used until the constructor finds a saved server in the GOption store, in which case
    * host and port are replaced by the saved values.
    */
   public static String serverHost = "";
   public static String serverPort = "7900";
   public static String userName = "";
   /**
    * Decoded from Base64 by the constructor; connect and startLogin send the user to the login
    * prompt while this or userName is empty.
    */
   public static String password = "";
   public static String pendingToken = "";
   public static String language = "";
   public static int deviceType = 0;
   public static int deviceVariant = 0;
   public HttpFetcher registrationTask = null;
   /**
    * Chooses how a registration reply is read: true for a licence-code request, false for a trial
    * request, where the payload is also passed through DeviceInfo.xorWithKey.
    */
   public static boolean licenceMode = false;
   public static String licenceCode = "";
   public static String authToken = "";
   /**
    * Set by onProbeDone and cleared by a successful or counted registration reply; while set, the
    * queued-message page ends at the registration form instead of connecting.
    */
   public static boolean busy = false;
   public static boolean showTrialNotice = true;
   public static boolean saveGooerPass = false;
   /**
    * Screen codes passed to showScreen and stored in currentScreen; dispatchCommand branches on
    * the same values.
    */
   static int SCREEN_MAIN = 0;
   static int SCREEN_DEFAULTS = 1;
   static int SCREEN_MESSAGE = 2;
   static int SCREEN_OPTIONS = 3;
   static int SCREEN_REGISTER = 5;
   static int SCREEN_TRAFFIC = 6;
   static int SCREEN_WAIT = 7;
   static int SCREEN_EXTRA = 13;
   /**
    * 255 selects the options menu list; any other value picks one option page as laid out in
    * showScreen.
    */
   public int optionsPage = 0;
   public int pageType = 0;
   /**
    * 1 makes the defaults form load and overwrite the highlighted profile; dispatchCommand sets it
    * before opening that form.
    */
   public int editingExisting = 0;
   /**
    * 0 sends the options menu's Back to the main list, 1 to the registration form.
    */
   public int menuSource = 0;
   public static String optionsLabel = "Options";
   public static String appTitle = "Login Gooer";
   public static String startLabelKey = "GooerStart";
   public static String loginLabel = "Login";
   public static String disconnectLabel = "Disconnect";
   public static String exitLabel = "Exit";
   public static String backLabel = "Back";
   public static String cancelLabel = "Cancel";
   public static String saveLabel = "Save";
   public static String deskSizeKey = "DeskSize";
   public static String connectToLabel = "ConnectTo";
   public static String pleaseWaitKey = "PleaseWait";
   public static String blankLabel = "";
   public static String keyboardLabel = "Keyboard";
   public static String sendLabel = "Send";
   public static String helpLabel = "Help";
   public static String mouseLabel = "Mouse";
   public static String keysPrefix = "Keys";
   public static String insertKeyLabel = "InsertKey";
   public static String registrationLabel = "Registration";
   public static String customKey = "Custom";
   public static String exceptionLabel = "Exception";
   public static String registerLabel = "Register";
   public static String aboutLabel = "About";
   public static String errorLabel = "Error";
   public static String pageText = "";
   public static String connectionLabel = "Connection";
   public static String deviceKey = "Device";
   public static String clearLabel = "Clear";
   public static String usedKeyPrefix = "";
   public static String unusedKeyLabel = "";
   public static String zoomInLabel = "ZoomIn";
   public static String zoomOutLabel = "ZoomOut";
   public static String trafficLabel = "Traffic";
   public static String incomingKey = "Incoming";
   public static String outgoingKey = "Outgoing";
   public static String bitCacheKey = "BitCach";
   public static String dirInKey = "DirIn";
   public static String fullDeskKey = "FullDesk";
   public static String enterPassKey = "EnterPass";
   public static String resetKey = "ResetSett";
   public static String attentionLabel = "Attention";
   public static String regKeyLabel = "RegKey";
   public static String trialLabel = "Trial";
   public static String infoLabel = "Info";
   public static String reconnectLabel = "Reconnect";
   public static String yesLabel = "Yes";
   public static String emptyCommand = "";
   public static String sureLabel = "Sure";
   public static String detailsLabel = "Details";
   public static String closeLabel = "Close";
   public static String deleteAccountLabel = "DelAccount";
   public static String odblKey = "ODBL";
   public static String scrollOnLabel = "ScrollOn";
   public static String scrollOffLabel = "ScrollOff";
   public static String nextLabel = "Next";
   public static boolean registered = false;
   /**
    * Desk-size choices indexed by the stored deskSizeKey value; index 4 (the array length) means
    * the detected device size and 5 the custom size, both in the options form and in run.
    */
   public static final String[] sizeOptions = new String[]{"640x480", "800x600", "1024x768", "1280x1024"};
   public static String systemPropPrefix = "microedition";
   public static String profilesKey = "profiles";
   public static String platformProperty = "platform";
   public static String deskOrientationKey = "DeskOr";
   public DisplayManager displayManager = null;
   /**
    * Set by every showScreen call and cleared at the start of dispatchCommand, so on the main list
    * a command whose handler already opened a screen does not also fall through to the login step.
    */
   public boolean screenBusy = false;
   public boolean initialized = false;
   /**
    * Updated only after a screen is built, so while showScreen runs it still names the previous
    * screen; the registration form relies on this to choose its commands.
    */
   public int currentScreen = 0;
   /**
    * Row highlighted in the last list that received a command; it also indexes the profile to edit
    * or delete and the menu or key-slot row to restore.
    */
   public int selectedIndex = 0;
   public int lastSelectedKey = 0;
   public static int sessionIn = 0;
   public static int sessionOut = 0;
   public Displayable currentDisplayable = null;
   public String pageTitle = null;
   public String pageBody = null;
   /**
    * Stored record of the profile being connected; run decrypts its fields.
    */
   public String selectedProfile = null;
   public String lastResult = null;
   /**
    * Password that keys profile encryption; empty unless set on options page 3 or typed at the
    * startup password prompt.
    */
   public String encryptionKey = null;
   public String detailsText = null;
   public String formattedDate = null;
   /**
    * Cached derived key; transformWithKey derives it only while it is null, so a new encryptionKey
    * takes effect only once this is set back to null.
    */
   public byte[] cipherKey = null;
   public static StringResources resources = null;
   public RecordSettings optionStore = null;
   public RecordSettings profileStore = null;
   /**
    * Record ids parallel to the main list rows; the language page reuses it for language ids, and
    * the main screen rebuilds it each time it is shown.
    */
   public Vector profileIds = null;
   private DisplayProbe displayProbe = null;
   public int choiceType = 0;
   public RecordSettings generalOptions = null;

   /**
    * With either credential empty, the login prompt is shown and handed the mode to continue with;
    * otherwise onProbeDone runs at once with zero sizes.
    */
   public final void connect(int mode) {
      if (userName.length() == 0 || password.length() == 0) {
         this.loginPrompt.show(this.displayManager, mode);
         return;
      }

      this.onProbeDone(mode, 0, 0);
   }

   /**
    * Mode -1 is the start-up path: it records the handset's screen size, may preset a larger desk
    * size, and stops at the startup password prompt when one is stored. Modes up to 0 then update
    * the stored counter and timing checks, and every path that gets through ends on the main list.
    */
   public final void onProbeDone(int mode, int width, int height) {
      busy = true;
      if (mode == -1) {
         // The size comes from the probe while one is held; it is released afterwards, so later
         // calls measure a throwaway Canvas instead.
         if (this.displayProbe != null) {
            if (this.optionStore.getString("").length() == 0) {
               this.optionStore.putInt("", 1);
               // A screen of at least 240x240, or at least 480 wide and 170 tall, presets desk
               // size 4, which run maps to the detected device size. For example 240x320 qualifies
               // and 176x220 does not.
               if (this.displayProbe.width >= 240 && this.displayProbe.height >= 240 || this.displayProbe.width >= 480 && this.displayProbe.height >= 170) {
                  this.optionStore.putInt(deskSizeKey, 4);
               }
            }

            this.optionStore.putString(deviceKey, new StringBuffer().append(this.displayProbe.width).append("x").append(this.displayProbe.height).toString());
            this.displayProbe = null;
         } else {
            int canvasWidth = 0;
            int canvasHeight = 0;

            try {
               // An empty Canvas is created only to read its drawing area; if that throws, both
               // sizes stay 0 and the stored device size becomes 0x0.
               Canvas canvas = new Canvas() {
                  protected final void paint(Graphics graphics) {
                  }
               };
               canvasWidth = canvas.getWidth();
               canvasHeight = canvas.getHeight();
            } catch (Exception e) {
               ;
            }

            if (this.optionStore.getString("").length() == 0) {
               this.optionStore.putInt("", 1);
               // The test here is stricter than in the probe branch: both sides must exceed
               // 320x240, so a canvas of exactly 320x240 does not preset size 4.
               if (canvasWidth > 320 && canvasHeight > 240 || canvasWidth >= 480 && canvasHeight >= 170) {
                  this.optionStore.putInt(deskSizeKey, 4);
               }
            }

            this.optionStore.putString(deviceKey, new StringBuffer().append(canvasWidth).append("x").append(canvasHeight).toString());
         }

         // A non-empty stored password digest means the profiles are protected: the password page
         // (type 9) is shown and the rest of this method is skipped until that page accepts the
         // password and calls connect(0).
         if (this.optionStore.getString(enterPassKey).length() > 0) {
            this.pageType = 9;
            this.pageTitle = "";
            this.pageBody = enterPassKey;
            this.showScreen(SCREEN_MESSAGE);
            return;
         }
      }

      if (mode <= 0) {
         String counterKey = "";
         // Counts passes through this path; once the count reaches 16 plus the low three bits of
         // the current second (between 16 and 23, for example 21 when those bits are 5), a stored
         // string is blanked.
         int count = this.optionStore.getInt(counterKey) + 1;
         this.optionStore.putInt(counterKey, count);
         if (count >= 16 + ((int)(System.currentTimeMillis() / 1000L) & 7)) {
            this.optionStore.putString("", "");
         }

         String licence = this.optionStore.getString("");
         licenceMode = true;
         // When the stored string read here is empty, screen code 0, the main list, is shown and
         // no further checks run.
         if (licence.length() == 0) {
            this.showScreen(0);
            return;
         }

         // When the current time in seconds is more than 600000 past the stored integer, the
         // stored string is sent again through startRegistration with showTrialNotice cleared, so
         // a successful reply queues no registration notice.
         if ((int)(System.currentTimeMillis() / 1000L) - this.optionStore.getInt("") > 600000) {
            showTrialNotice = false;
            this.startRegistration(this.optionStore.getString(""));
            return;
         }

         licenceMode = true;
      }

      this.showScreen(SCREEN_MAIN);
   }

   /**
    * Builds a new Displayable for the requested screen code from the shared page fields and
    * attaches the commands whose priorities dispatchCommand routes on. It then displays the screen
    * and makes this object its listener. Any exception goes to ImageLoader.reportError, tagged
    * with the screen code and selectedIndex.
    */
   public final void showScreen(int screen) {
      String record = "";
      this.screenBusy = true;

      try {
         if (screen == SCREEN_MAIN) {
            List list = new List(resources.translate(startLabelKey), List.IMPLICIT);
            this.currentDisplayable = list;
            Vector records = new Vector();
            this.profileIds = new Vector();
            // getSortedValues fills profileIds with record ids and records with the matching
            // stored strings, in the same order.
            this.profileStore.getSortedValues(this.profileIds, records);
            // The list is forced to hold exactly one profile whose server field matches this
            // host:port. With none, a default is created; a single one with another server is
            // replaced; two or more are all deleted before a default is added. For example three
            // saved profiles leave one default.
            String server = new StringBuffer().append(serverHost).append(":").append(serverPort).toString();
            if (records.size() == 0) {
               // Records keep five fields, read back as server (0), user (1), password (2), domain
               // (3) and label (4). The first four are encrypted with the current key and the
               // label stays plain. The default has user administrator and an empty password and
               // domain.
               String defaultRecord = ImageLoader.pushField(appTitle, ImageLoader.pushField(this.transformWithKey("", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey("", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey("administrator", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(server, this.encryptionKey, true), "")))));
               this.profileStore.putString(null, defaultRecord);
               // Both vectors are read again so the new record's id appears in profileIds.
               this.profileStore.getSortedValues(this.profileIds, records);
            } else {
               if (records.size() == 1) {
                  record = (String)records.elementAt(0);
                  String recordServer = this.transformWithKey(ImageLoader.getField(0, record), this.encryptionKey, false);
                  if (recordServer.compareTo(server) != 0) {
                     this.profileStore.removeKey((String)this.profileIds.elementAt(0));
                     this.profileIds.removeAllElements();
                     records.removeAllElements();
                     String defaultRecord = ImageLoader.pushField(appTitle, ImageLoader.pushField(this.transformWithKey("", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey("", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey("administrator", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(server, this.encryptionKey, true), "")))));
                     this.profileStore.putString(null, defaultRecord);
                     this.profileStore.getSortedValues(this.profileIds, records);
                  }
               } else {
                  for(int index = records.size() - 1; index >= 0; --index) {
                     this.profileStore.removeKey((String)this.profileIds.elementAt(index));
                  }

                  this.profileIds.removeAllElements();
                  records.removeAllElements();
                  String defaultRecord = ImageLoader.pushField(appTitle, ImageLoader.pushField(this.transformWithKey("", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey("", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey("administrator", this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(server, this.encryptionKey, true), "")))));
                  this.profileStore.putString(null, defaultRecord);
                  this.profileStore.getSortedValues(this.profileIds, records);
               }
            }

            // A row shows the label when it has one, otherwise the decrypted server and user
            // joined by a space.
            for(int index = 0; index < records.size(); ++index) {
               record = (String)records.elementAt(index);
               if (ImageLoader.getField(4, record).length() > 0) {
                  list.append(ImageLoader.getField(4, record), (Image)null);
               } else {
                  list.append(new StringBuffer().append(this.transformWithKey(ImageLoader.getField(0, record), this.encryptionKey, false)).append(" ").append(this.transformWithKey(ImageLoader.getField(1, record), this.encryptionKey, false)).toString(), (Image)null);
               }
            }

            // Login and Connection Setting are offered only while the store has records; Login is
            // also the list's select command, so pressing select on a row arrives with priority 1.
            if (this.profileStore.recordIds.size() > 0) {
               list.setSelectCommand(ImageLoader.addCommand(this.currentDisplayable, loginLabel, 8, 1));
               ImageLoader.addCommand(this.currentDisplayable, "Connection Setting", 8, 2);
            }

            // The last argument of each addCommand call is the priority dispatchCommand tests: 7
            // traffic, 8 options, 4 login settings, 13 about.
            ImageLoader.addCommand(this.currentDisplayable, trafficLabel, 8, 7);
            ImageLoader.addCommand(this.currentDisplayable, optionsLabel, 8, 8);
            ImageLoader.addCommand(this.currentDisplayable, "Login Setting", 8, 4);
            ImageLoader.addCommand(this.currentDisplayable, aboutLabel, 8, 13);
         }

         if (screen == SCREEN_DEFAULTS) {
            // When editing, the highlighted row's record is loaded so its user, password and
            // domain prefill the fields; when adding, the fields start empty.
            if (this.editingExisting == 1) {
               String recordId = (String)this.profileIds.elementAt(this.selectedIndex);
               record = this.profileStore.getString(recordId);
            }

            // Field order matters: dispatchCommand reads the user from item 0, the password from
            // item 1 and the domain from item 2.
            Form form = new Form("Default Connection Options");
            form.append(new TextField(new StringBuffer().append(resources.translate("Default Username")).append(":").toString(), this.editingExisting != 1 ? "" : this.transformWithKey(ImageLoader.getField(1, record), this.encryptionKey, false), 255, TextField.ANY));
            form.append(new TextField(new StringBuffer().append(resources.translate("Default Password")).append(":").toString(), this.editingExisting != 1 ? "" : this.transformWithKey(ImageLoader.getField(2, record), this.encryptionKey, false), 255, TextField.PASSWORD));
            form.append(new TextField(new StringBuffer().append(resources.translate("Default Domain")).append(":").toString(), this.editingExisting != 1 ? "" : this.transformWithKey(ImageLoader.getField(3, record), this.encryptionKey, false), 255, TextField.ANY));
            this.currentDisplayable = form;
            // Save carries priority 1; Back or Cancel carries 2, which dispatchCommand treats as
            // leaving without saving.
            ImageLoader.addCommand(this.currentDisplayable, saveLabel, 8, 1);
            if (this.editingExisting == 1) {
               ImageLoader.addCommand(this.currentDisplayable, backLabel, 2, 2);
            } else {
               ImageLoader.addCommand(this.currentDisplayable, cancelLabel, 3, 2);
            }
         }

         if (screen == SCREEN_OPTIONS) {
            // Menu texts come from resource keys "0" to "6", and a text of two characters or fewer
            // is left out. The highlighted position later becomes the page number, so positions
            // match pages only while every earlier text is present.
            if (this.optionsPage == 255) {
               List list = new List(resources.translate(optionsLabel), List.IMPLICIT);
               int itemIndex = 0;

               while(itemIndex < 7) {
                  String item = resources.translate(new StringBuffer().append("").append(itemIndex++).toString());
                  if (item != null && item.length() > 2) {
                     list.append(item, (Image)null);
                  }
               }

               this.currentDisplayable = list;
               ImageLoader.addCommand(this.currentDisplayable, backLabel, 2, 9);
               // Restores the highlight to the entry last opened; position 0 is already selected
               // by default.
               if (this.selectedIndex > 0 && this.selectedIndex < list.size()) {
                  list.setSelectedIndex(this.selectedIndex, true);
               }
            } else {
               // Every option form gets Save (priority 6) and Back (priority 9); the blocks below
               // fill it according to optionsPage.
               Form form = new Form(resources.translate(this.pageTitle));
               this.currentDisplayable = form;
               ImageLoader.addCommand(this.currentDisplayable, saveLabel, 4, 6);
               ImageLoader.addCommand(this.currentDisplayable, backLabel, 2, 9);
               if (this.optionsPage == 0) {
                  // Items 0 to 3 are the fixed sizes, item 4 the detected device size and item 5
                  // the custom size typed in the text field below. A stored value outside 0 to 5
                  // leaves nothing preselected.
                  ChoiceGroup group = new ChoiceGroup(resources.translate(deskSizeKey), this.choiceType);

                  for(int index = 0; index < sizeOptions.length; ++index) {
                     group.append(sizeOptions[index], (Image)null);
                  }

                  group.append(new StringBuffer().append(resources.translate(deviceKey)).append(" ").append(this.optionStore.getString(deviceKey)).toString(), (Image)null);
                  group.append(resources.translate(customKey), (Image)null);
                  int deskSize;
                  if ((deskSize = this.optionStore.getInt(deskSizeKey)) >= 0 && deskSize <= sizeOptions.length + 1) {
                     group.setSelectedIndex(deskSize, true);
                  }

                  form.append(group);
                  form.append(new TextField(resources.translate(customKey), this.optionStore.getString(customKey), 255, TextField.ANY));
               }

               if (this.optionsPage == 1) {
                  ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
                  group.append(resources.translate(bitCacheKey), (Image)null);
                  // The box is ticked while the key is absent, so a stored key marks the option as
                  // off; page 6 follows the same rule for the full-desk option.
                  group.setSelectedIndex(0, !this.optionStore.hasKey(bitCacheKey));
                  form.append(group);
                  ChoiceGroup odblGroup = new ChoiceGroup("", Choice.MULTIPLE);
                  // The key is odblKey with '1' appended; page 8 shows the same flag.
                  odblGroup.append(resources.translate(new StringBuffer().append(odblKey).append('1').toString()), (Image)null);
                  if (this.optionStore.getInt(new StringBuffer().append(odblKey).append('1').toString()) != 0) {
                     odblGroup.setSelectedIndex(0, true);
                  }

                  form.append(odblGroup);
               }

               if (this.optionsPage == 2) {
                  ChoiceGroup group = new ChoiceGroup("", Choice.EXCLUSIVE);
                  byte[] data;
                  // Reads up to 5000 bytes of the lcid resource, one entry per line as an id, a
                  // space and a display name. The ids are kept in profileIds in the same order as
                  // the choices, so saving can look up the id at the chosen position.
                  if ((data = ImageLoader.readResource("lcid", 5000)) != null) {
                     String text = new String(data);
                     int lineStart = 0;
                     int currentLcid = this.optionStore.getInt("LCID");
                     this.profileIds = new Vector();
                     int lineEnd;

                     // Only lines ended by a newline are read, so a final line without one is
                     // skipped. For a line holding id 42 and a name, the choice shows the name and
                     // is preselected when 42 equals the stored LCID.
                     while((lineEnd = text.indexOf('\n', lineStart)) != -1) {
                        int space;
                        if ((space = text.indexOf(' ', lineStart)) != -1) {
                           group.append(text.substring(space, lineEnd).trim(), (Image)null);
                           String lcid;
                           if (ImageLoader.parseInt(lcid = text.substring(lineStart, space).trim()) == currentLcid) {
                              group.setSelectedIndex(group.size() - 1, true);
                           }

                           this.profileIds.addElement(lcid);
                        }

                        lineStart = lineEnd + 1;
                     }
                  }

                  form.append(group);
               }

               if (this.optionsPage == 3) {
                  // Two password fields; saving requires them to match.
                  form.append(new TextField(new StringBuffer().append(resources.translate(enterPassKey)).append(":").toString(), "", 255, TextField.PASSWORD));
                  form.append(new TextField(new StringBuffer().append(resources.translate("RePass")).append(":").toString(), "", 255, TextField.PASSWORD));
               }

               // Page 4 replaces the form with a list of key slots. Slot names come from resource
               // keys starting at "-2" and stop at the first missing or two-character name. Each
               // row shows the code stored under Keys plus the slot number, or the unused label.
               if (this.optionsPage == 4) {
                  List list = new List(resources.translate(this.pageTitle), List.IMPLICIT);
                  this.currentDisplayable = list;
                  int keyIndex = -2;

                  String keyName;
                  // Row 0 is slot -2 and row 1 slot -1, the two slots the constructor seeds with
                  // soft-key codes; dispatchCommand recovers the slot as row minus 2.
                  while((keyName = resources.translate(new StringBuffer().append("").append(keyIndex).toString())) != null && keyName.length() > 2) {
                     int keyCode;
                     list.append(new StringBuffer().append(keyName).append(" - ").append((keyCode = this.optionStore.getInt(new StringBuffer().append(keysPrefix).append(keyIndex++).toString())) != 0 ? new StringBuffer().append(resources.translate(usedKeyPrefix)).append(" [").append(keyCode).append("]").toString() : resources.translate(unusedKeyLabel)).toString(), (Image)null);
                  }

                  if (this.selectedIndex > 0 && this.selectedIndex < list.size()) {
                     list.setSelectedIndex(this.selectedIndex, true);
                  }

                  // Clear has priority 4 and removes the highlighted slot's code.
                  ImageLoader.addCommand(this.currentDisplayable, clearLabel, 8, 4);
                  ImageLoader.addCommand(this.currentDisplayable, backLabel, 2, 9);
               }

               // Orientation choices are 0 default, 1 right and 2 left; the stored index is used
               // directly as the selection.
               if (this.optionsPage == 5) {
                  ChoiceGroup group = new ChoiceGroup(resources.translate(this.pageTitle), this.choiceType);
                  group.append(resources.translate("Default"), ImageLoader.loadImage(2));
                  group.append(resources.translate("Right"), ImageLoader.loadImage(2, 1));
                  group.append(resources.translate("Left"), ImageLoader.loadImage(2, 2));
                  group.setSelectedIndex(this.optionStore.getInt(deskOrientationKey), true);
                  form.append(group);
               }

               if (this.optionsPage == 6) {
                  ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
                  group.append(resources.translate(fullDeskKey), (Image)null);
                  group.setSelectedIndex(0, !this.optionStore.hasKey(fullDeskKey));
                  form.append(group);
               }

               // Page 8 retitles the form and pairs the flag with a numeric value stored under
               // odblKey plus '2', which saving clamps to 0 through 3000.
               if (this.optionsPage == 8) {
                  form.setTitle(resources.translate(odblKey));
                  ChoiceGroup group = new ChoiceGroup("", Choice.MULTIPLE);
                  group.append(resources.translate(new StringBuffer().append(odblKey).append('1').toString()), (Image)null);
                  if (this.optionStore.getInt(new StringBuffer().append(odblKey).append('1').toString()) != 0) {
                     group.setSelectedIndex(0, true);
                  }

                  form.append(group);
                  form.append(new TextField(resources.translate(new StringBuffer().append(odblKey).append('2').toString()), new StringBuffer().append("").append(this.optionStore.getInt(new StringBuffer().append(odblKey).append('2').toString())).toString(), 255, TextField.NUMERIC));
                  this.currentDisplayable = form;
               }
            }
         }

         if (screen == SCREEN_MESSAGE) {
            Form form = new Form(resources.translate(this.pageTitle));
            this.currentDisplayable = form;
            // Type 0 is the connecting notice; its Cancel makes dispatchCommand cancel the
            // connection attempt.
            if (this.pageType == 0) {
               form.append(new StringItem("", this.pageBody));
               ImageLoader.addCommand(this.currentDisplayable, cancelLabel, 3, 6);
            }

            if (this.pageType == 1) {
               ImageLoader.addCommand(this.currentDisplayable, reconnectLabel, 4, 3);
               ImageLoader.addCommand(this.currentDisplayable, closeLabel, 3, 5);
               // The body is split at the first double newline and the part after it becomes the
               // details text. For a body of Failed, two newlines, then socket closed, the page
               // shows Failed and Details shows socket closed; without a double newline the
               // translated NoDetail text is used.
               int separator = this.pageBody.indexOf("\n\n");
               this.detailsText = "";
               if (separator != -1) {
                  this.detailsText = this.pageBody.substring(separator + 2);
                  this.pageBody = this.pageBody.substring(0, separator);
               } else {
                  this.detailsText = resources.translate("NoDetail");
               }

               ImageLoader.addCommand(this.currentDisplayable, detailsLabel, 8, 10);
               form.append(new StringItem("", this.pageBody));
            }

            if (this.pageType == 5) {
               form.append(new StringItem("", resources.translate("")));
               ImageLoader.addCommand(this.currentDisplayable, blankLabel, 4, 3);
            }

            if (this.pageType == 6) {
               // Replaces the <> marker in the translated text with formattedDate, which a trial
               // registration reply may set.
               String message = ImageLoader.replace(resources.translate(pageText), "<>", this.formattedDate);
               form.append(new StringItem("", resources.translate(message)));
               ImageLoader.addCommand(this.currentDisplayable, blankLabel, 4, 3);
            }

            if (this.pageType == 7) {
               form.append(new StringItem("", this.pageBody));
               ImageLoader.addCommand(this.currentDisplayable, blankLabel, 4, 3);
            }

            if (this.pageType == 8) {
               form.append(new StringItem("", this.pageBody));
               ImageLoader.addCommand(this.currentDisplayable, blankLabel, 4, 3);
            }

            // Type 9 is the startup password prompt. Its password field is item 1, after the label
            // item, which is why dispatchCommand reads get(1). OK has priority 3 and reset
            // priority 5.
            if (this.pageType == 9) {
               form.append(new StringItem(new StringBuffer().append(resources.translate(this.pageBody)).append(":").toString(), ""));
               form.append(new TextField("", "", 255, TextField.PASSWORD));
               ImageLoader.addCommand(this.currentDisplayable, blankLabel, 4, 3);
               ImageLoader.addCommand(this.currentDisplayable, resetKey, 8, 5);
            }

            // Types 10 and 11 are the two confirmations before a reset: Cancel (3) returns to the
            // password prompt, and Yes (6) moves from 10 to 11, then from 11 wipes the stores.
            if (this.pageType == 10 || this.pageType == 11) {
               ImageLoader.addCommand(this.currentDisplayable, cancelLabel, 3, 3);
               ImageLoader.addCommand(this.currentDisplayable, yesLabel, 4, 6);
               form.append(new StringItem("", resources.translate(this.pageBody)));
            }

            // Page 12 shows queued title/body pairs one at a time.
            if (this.pageType == 12) {
               String title;
               // pageTitle and pageBody hold parallel field lists. Each display takes the first
               // title and the first body and keeps the rest. When no title is left, the queue
               // ends at the registration form while busy is set, and otherwise at connect(1).
               if ((title = ImageLoader.firstField(this.pageTitle)).length() <= 0) {
                  if (busy) {
                     this.showScreen(SCREEN_REGISTER);
                     return;
                  }

                  this.connect(1);
                  return;
               }

               this.pageTitle = ImageLoader.removeFirstField(this.pageTitle);
               form.setTitle(resources.translate(title));
               String body = ImageLoader.firstField(this.pageBody);
               this.pageBody = ImageLoader.removeFirstField(this.pageBody);
               // OK has priority 6; dispatchCommand clears detailsText and redraws the page, which
               // shows the next queued pair.
               ImageLoader.addCommand(this.currentDisplayable, blankLabel, 4, 6);
               if (this.detailsText.length() == 0) {
                  this.detailsText = resources.translate("NoDetail");
               }

               // Details (priority 10) is offered only while busy is set.
               if (busy) {
                  ImageLoader.addCommand(this.currentDisplayable, detailsLabel, 8, 10);
               }

               form.append(new StringItem("", resources.translate(body)));
            }

            // Type 13 confirms deleting the highlighted profile; only Yes (priority 6) deletes it.
            if (this.pageType == 13) {
               form.append(new StringItem("", this.pageBody));
               ImageLoader.addCommand(this.currentDisplayable, cancelLabel, 3, 3);
               ImageLoader.addCommand(this.currentDisplayable, yesLabel, 4, 6);
            }

            // Type 21 is the about page with the device id; any command on it returns to the
            // registration form.
            if (this.pageType == 21) {
               form.append(new StringItem("", "GooerMobile_RDP ver. 1.0.3"));
               form.append(new StringItem("", new StringBuffer().append(resources.translate("deviceID")).append(" ").append(DeviceInfo.getImei()).toString()));
               form.append(new StringItem("", resources.translate("SupportWEB")));
               ImageLoader.addCommand(this.currentDisplayable, blankLabel, 4, 6);
            }
         }

         if (screen == SCREEN_TRAFFIC) {
            Form form = new Form(resources.translate(trafficLabel));
            // Totals come from the stored counters, and the last session from the static sessionIn
            // and sessionOut; each is formatted by ImageLoader.formatBytes.
            String traffic = new StringBuffer().append(resources.translate("Total")).append(":\n").append(resources.translate(incomingKey)).append(" - ").append(ImageLoader.formatBytes(this.optionStore.getInt(incomingKey))).append("\n").append(resources.translate(outgoingKey)).append(" - ").append(ImageLoader.formatBytes(this.optionStore.getInt(outgoingKey))).append("\n\n").append(resources.translate("LastSess")).append(":\n").append(resources.translate(incomingKey)).append(" - ").append(ImageLoader.formatBytes(sessionIn)).append("\n").append(resources.translate(outgoingKey)).append(" - ").append(ImageLoader.formatBytes(sessionOut)).toString();
            form.append(new StringItem("", traffic));
            this.currentDisplayable = form;
            // Clear (priority 6) zeroes both totals and both session counters; Back returns to the
            // main list.
            ImageLoader.addCommand(this.currentDisplayable, clearLabel, 8, 6);
            ImageLoader.addCommand(this.currentDisplayable, backLabel, 2, 10);
         }

         Form form;
         if (screen == SCREEN_REGISTER) {
            form = new Form(resources.translate("Reg1"));
            form.append(new StringItem("", resources.translate("Reg2")));
            // The code field is item 2, after two label items; dispatchCommand reads it with
            // get(2).
            form.append(new StringItem(new StringBuffer().append(resources.translate(regKeyLabel)).append(":").toString(), ""));
            form.append(new TextField("", this.optionStore.getString(""), 255, 0));
            this.currentDisplayable = form;
            ImageLoader.addCommand(this.currentDisplayable, registerLabel, 8, 3);
            // currentScreen still names the screen shown before this one, so the form reached from
            // the main list offers Back, and otherwise Trial and Options.
            if (this.currentScreen == SCREEN_MAIN) {
               ImageLoader.addCommand(this.currentDisplayable, backLabel, 2, 13);
            } else {
               ImageLoader.addCommand(this.currentDisplayable, trialLabel, 8, 5);
               ImageLoader.addCommand(this.currentDisplayable, optionsLabel, 8, 7);
            }

            ImageLoader.addCommand(this.currentDisplayable, infoLabel, 8, 10);
         }

         // Shown during a registration request; its text is the resource named by pageTitle, and
         // Cancel (priority 13) aborts the request.
         if (screen == SCREEN_WAIT) {
            form = new Form(resources.translate("Reg1"));
            form.append(new StringItem("", new StringBuffer().append(resources.translate(this.pageTitle)).append("\n").append(resources.translate(pleaseWaitKey)).toString()));
            this.currentDisplayable = form;
            ImageLoader.addCommand(this.currentDisplayable, cancelLabel, 8, 13);
         }

         if (this.currentDisplayable != null) {
            // Exit is added with priority 127, which handleDialogKey turns into a confirmation
            // form before any other dispatching.
            if (screen == SCREEN_MAIN || screen == SCREEN_REGISTER || screen == SCREEN_MESSAGE && this.pageType == 9) {
               ImageLoader.addCommand(this.currentDisplayable, exitLabel, 7, 127);
            }

            this.currentScreen = screen;
            DisplayManager.show(this.currentDisplayable);
            this.currentDisplayable.setCommandListener(this);
         }
      } catch (Exception e) {
         ImageLoader.reportError(new StringBuffer().append("").append(screen).append(":").append(this.selectedIndex).toString(), this, e);
      }

   }

   /**
    * Loads saved login settings, then either shows the unsupported-profile message or opens the
    * option and profile stores, detects the handset vendor and runs the one-time setup steps. Text
    * fields start empty rather than null because later code calls length and equals on them.
    */
   public GooerController(DisplayManager manager) {
      this.pageType = -1;
      this.currentScreen = -1;
      this.pageTitle = "";
      this.pageBody = "";
      this.lastResult = "";
      this.encryptionKey = "";
      this.detailsText = "";
      this.formattedDate = "";
      this.choiceType = Choice.EXCLUSIVE;
      this.displayManager = manager;
      this.generalOptions = new RecordSettings("GOption", 0);
      // With no saved server the defaults are written and saveGooerPass is set. Otherwise host,
      // port and user, the SaveGooerPass flag (true only for exactly "1") and the Base64-decoded
      // password are loaded into the static fields.
      if (this.generalOptions.getString("GooerServer").length() == 0) {
         this.generalOptions.putString("GooerServer", serverHost);
         this.generalOptions.putString("GooerPort", serverPort);
         saveGooerPass = true;
      } else {
         serverHost = this.generalOptions.getString("GooerServer");
         serverPort = this.generalOptions.getString("GooerPort");
         userName = this.generalOptions.getString("GooerUser");
         if (this.generalOptions.getString("SaveGooerPass").compareTo("1") == 0) {
            saveGooerPass = true;
         } else {
            saveGooerPass = false;
         }

         byte[] decoded = Base64.decode(this.generalOptions.getString("GooerPass"));
         password = new String(decoded, 0, decoded.length);
      }

      this.loginPrompt = new LoginSettingsScreen();
      this.connector = new Codec();
      // A handset whose profiles property names neither MIDP-2 nor MIDP-3 gets message type 7,
      // where any command exits.
      if (this.isUnsupportedDevice()) {
         resources = new StringResources("res", false);
         this.pageType = 7;
         this.pageTitle = "";
         this.pageBody = resources.translate("OnlyMIDP2");
         this.showScreen(SCREEN_MESSAGE);
      } else {
         try {
            if (!this.initialized) {
               // The probe is kept so onProbeDone can read the measured size; it is flagged ready
               // only at the end of the constructor, after the stores exist.
               this.displayProbe = new DisplayProbe();
               this.initialized = true;
               this.optionStore = new RecordSettings(optionsLabel, 0);
               resources = new StringResources("res", false);
               this.profileStore = new RecordSettings(startLabelKey, 1000);

               try {
                  // When the stored integer is 0, a string is stored that starts with the current
                  // millisecond remainder and continues with ImageLoader.numberToString of the
                  // current second minus its first two characters; a failure here is ignored.
                  if (this.optionStore.getInt("") == 0) {
                     String stamp;
                     if ((stamp = ImageLoader.numberToString((int)(System.currentTimeMillis() / 1000L))).length() > 2) {
                        stamp = stamp.substring(2);
                     }

                     this.optionStore.putString("", new StringBuffer().append((int)(System.currentTimeMillis() % 1000L)).append("").append(stamp).toString());
                  }
               } catch (Exception e) {
                  ;
               }

               String platform;
               // The platform property is matched case-insensitively against two vendor names: the
               // first sets deviceType 1, the second deviceType 2, and a longer model prefix of
               // the second also sets deviceVariant 1.
               if ((platform = getSystemProperty(platformProperty)) != null) {
                  if (platform.toLowerCase().indexOf("nokia") != -1) {
                     deviceType = 1;
                  }

                  if (platform.toLowerCase().indexOf("sonyericsson") != -1) {
                     deviceType = 2;
                     if (platform.toLowerCase().indexOf("sonyericssonp") != -1) {
                        deviceVariant = 1;
                     }
                  }
               }

               // Each setup step below runs only when the guard string it reads is empty, and then
               // writes 1 under that key.
               if (this.optionStore.getString("").length() == 0) {
                  this.optionStore.putInt("", 1);
                  this.optionStore.putString(customKey, "");
                  this.optionStore.putString("", Long.toString(System.currentTimeMillis()));
               }

               if (this.optionStore.getString("").length() == 0) {
                  this.optionStore.putInt("", 1);
                  // Migrates the desk size: a stored 4 becomes 5 and any other value becomes 0.
                  int deskSize = this.optionStore.getInt(deskSizeKey);
                  if (deskSize == 4) {
                     this.optionStore.putInt(deskSizeKey, 5);
                  } else {
                     this.optionStore.putInt(deskSizeKey, 0);
                  }
               }

               // Default soft key codes depend on the handset vendor.
               if (this.optionStore.getString("").length() == 0) {
                  this.optionStore.putInt("", 1);
                  // Seeds the two soft-key codes, with later checks overriding earlier ones. A
                  // handset without a platform property gets -21 and -22 even when the vendor
                  // class loads. deviceType 1 or 2 gets -6 and -5, with -42 as the second code for
                  // variant 1. Keys-1 takes the first code and Keys-2 the second.
                  int firstKey = 0;
                  int secondKey = 0;
                  if (ImageLoader.classExists("com.siemens.mp.io.File")) {
                     firstKey = -4;
                     secondKey = -26;
                  }

                  if (platform == null) {
                     firstKey = -21;
                     secondKey = -22;
                  } else if (deviceType == 2 || deviceType == 1) {
                     firstKey = -6;
                     secondKey = -5;
                     if (deviceVariant == 1) {
                        secondKey = -42;
                     }
                  }

                  this.optionStore.putInt(new StringBuffer().append(keysPrefix).append("-2").toString(), secondKey);
                  this.optionStore.putInt(new StringBuffer().append(keysPrefix).append("-1").toString(), firstKey);
               }

               if (this.optionStore.getString("").length() == 0) {
                  this.optionStore.putInt("", 1);
                  this.optionStore.putInt("LCID", 1033);
               }

               if (this.optionStore.getString("").length() == 0) {
                  this.optionStore.putInt("", 1);
                  // Passing null re-encrypts the stored profiles from the older format that
                  // transformText decrypts.
                  this.reencryptProfiles((String)null);
               }

               if (platform != null && platform.toLowerCase().indexOf("nokia") != -1) {
                  deviceType = 1;
               }

               String timeKey = "";
               int now = (int)(System.currentTimeMillis() / 1000L);
               // If the clock now reads earlier than the saved second, a stored string is blanked;
               // the current second is then saved for the next start's comparison.
               if (now < this.optionStore.getInt(timeKey)) {
                  this.optionStore.putString("", "");
               }

               this.optionStore.putInt(timeKey, now);
            }
         } catch (Exception e) {
            ImageLoader.reportError("", this, e);
         }

         // Sits outside the try block, so a failure during setup still flags the probe ready.
         if (this.displayProbe != null) {
            this.displayProbe.ready = true;
         }

      }
   }

   // Code 0 handles a UI command; codes 100 and 101 report a failed or completed registration request.
   public final synchronized void handleCommand(int code, Command command, Displayable displayable, String response) {
      if (code == 0) {
         this.dispatchCommand(command, displayable);
      }

      // Both reply codes rebuild the message queue from empty and end on message type 12; a
      // failure while parsing goes to reportError instead.
      if (code == 100 || code == 101) {
         this.pageTitle = "";
         this.pageBody = "";

         try {
            // A null reply is treated as an empty string so the string calls below stay valid.
            if (response == null) {
               response = "";
            }

            if (code == 100) {
               // On a failed request with an empty stored string, a single error entry is queued
               // and the reply becomes the details text. Otherwise the counter is bumped against
               // 16 plus the low three bits of the current second, this time strictly exceeded,
               // and busy is cleared. The queue then stays empty, so page 12 goes straight to
               // connect(1).
               if (this.optionStore.getString("").length() == 0) {
                  this.pageTitle = ImageLoader.pushField(errorLabel, "");
                  if (response.equals("")) {
                     this.pageBody = ImageLoader.pushField(resources.translate(""), "");
                     response = "";
                  } else {
                     this.pageBody = ImageLoader.pushField(resources.translate(""), "");
                  }

                  this.detailsText = response;
               } else {
                  String counterKey = "";
                  int count = this.optionStore.getInt(counterKey) + 1;
                  this.optionStore.putInt(counterKey, count);
                  if (count > 16 + ((int)(System.currentTimeMillis() / 1000L) & 7)) {
                     this.optionStore.putString("", "");
                  }

                  busy = false;
               }
            }

            if (code == 101) {
               // The payload is cut from between two markers in the reply; for a trial request it
               // also passes through DeviceInfo.xorWithKey before header values are read.
               String text = response;
               int start = response.indexOf("");
               int end = text.indexOf("");
               if (start != -1 && end != -1) {
                  String payload = text.substring(start + 7, end - 2);
                  if (!licenceMode) {
                     payload = DeviceInfo.xorWithKey(payload);
                  }

                  String status;
                  // A status other than "0" queues an error entry whose text comes from
                  // RdpMessages.getSupportMessage; for a trial request code 4 is looked up as
                  // 4000.
                  if (!(status = DeviceInfo.getHeaderValue(payload, RdpMessages.getNoticeText(2))).equals("0")) {
                     this.pageTitle = ImageLoader.pushField(errorLabel, this.pageTitle);
                     int errorCode = ImageLoader.parseInt(status);
                     if (!licenceMode && errorCode == 4) {
                        errorCode = 4000;
                     }

                     this.optionStore.putString("", "");
                     this.pageBody = ImageLoader.pushField(RdpMessages.getSupportMessage(errorCode), this.pageBody);
                  } else if (licenceMode) {
                     // For a licence request the returned token must equal DeviceInfo.hashPrefix
                     // of the device key. On a match the code, the token and the current second
                     // are stored under keys "1" to "3", keys "4" and "5" are zeroed and busy is
                     // cleared. Unless showTrialNotice was cleared, a registration notice is also
                     // queued. On a mismatch an error with code 1001 is queued.
                     if (DeviceInfo.hashPrefix(DeviceInfo.getDeviceKey()).equals(authToken = DeviceInfo.getHeaderValue(payload, RdpMessages.getNoticeText(0)))) {
                        this.optionStore.putString(new StringBuffer().append("").append(1).toString(), licenceCode);
                        this.optionStore.putString(new StringBuffer().append("").append(2).toString(), authToken);
                        this.optionStore.putInt(new StringBuffer().append("").append(3).toString(), (int)(System.currentTimeMillis() / 1000L));
                        this.optionStore.putInt(new StringBuffer().append("").append(4).toString(), 0);
                        this.optionStore.putInt(new StringBuffer().append("").append(5).toString(), 0);
                        busy = false;
                        if (showTrialNotice) {
                           this.pageTitle = ImageLoader.pushField(registrationLabel, this.pageTitle);
                           this.pageBody = ImageLoader.pushField(RdpMessages.getSupportMessage(0), this.pageBody);
                        }
                     } else {
                        this.optionStore.putString("", "");
                        this.pageTitle = ImageLoader.pushField(errorLabel, this.pageTitle);
                        this.pageBody = ImageLoader.pushField(RdpMessages.getSupportMessage(1001), this.pageBody);
                     }
                  } else {
                     // For a trial request a status of "0" clears busy, and an expiry header of
                     // ten characters other than "0" is turned into formattedDate for message type
                     // 6.
                     busy = false;
                     String expiry;
                     if (!(expiry = DeviceInfo.getHeaderValue(payload, RdpMessages.getNoticeText(1))).equals("0") && expiry.length() == 10) {
                        String monthNames = "";
                        int monthOffset;
                        if ((monthOffset = (ImageLoader.parseInt(expiry.substring(3, 5)) - 1) * 3) < 0) {
                           monthOffset = 0;
                        }

                        this.formattedDate = new StringBuffer().append(expiry.substring(0, 2)).append(" ").append(monthNames.substring(monthOffset, monthOffset + 3)).append(" ").append(expiry.substring(6)).toString();
                     }
                  }

                  // Notices and then messages listed in the payload are added to the queue, each
                  // titled with the name of its list.
                  Vector notices = DeviceInfo.parseList(payload, RdpMessages.getNoticeText(3));

                  for(int index = 0; index < notices.size(); ++index) {
                     this.pageTitle = ImageLoader.pushField(RdpMessages.getNoticeText(3), this.pageTitle);
                     this.pageBody = ImageLoader.pushField((String)notices.elementAt(index), this.pageBody);
                  }

                  Vector messages = DeviceInfo.parseList(payload, RdpMessages.getNoticeText(4));

                  for(int index = 0; index < messages.size(); ++index) {
                     this.pageTitle = ImageLoader.pushField(RdpMessages.getNoticeText(4), this.pageTitle);
                     this.pageBody = ImageLoader.pushField((String)messages.elementAt(index), this.pageBody);
                  }
               } else {
                  // Without both markers the reply counts as unreadable and a single error entry
                  // is queued.
                  this.pageTitle = ImageLoader.pushField(errorLabel, "");
                  this.pageBody = ImageLoader.pushField(RdpMessages.getNoticeText(5), "");
               }
            }

            this.pageType = 12;
            this.showScreen(SCREEN_MESSAGE);
         } catch (Exception e) {
            ImageLoader.reportError("", this, e);
         }

      }
   }

   /**
    * Routes UI commands through the synchronized handleCommand, so they never interleave with
    * registration replies.
    */
   public final void commandAction(Command command, Displayable displayable) {
      this.handleCommand(0, command, displayable, (String)null);
   }

   /**
    * Sends the user to the login prompt while a credential is missing; otherwise opens the
    * connector with the display manager.
    */
   public final void startLogin() {
      if (userName.length() == 0 || password.length() == 0) {
         this.loginPrompt.show(this.displayManager, 1);
         return;
      }

      this.connector.open(this.displayManager);
   }

   /**
    * Shows the connecting notice (message type 0) before starting run on a new thread, so the
    * notice is on screen during the attempt; a failure to start the thread is ignored and leaves
    * the notice up.
    */
   public final void connectSession() {
      this.transformWithKey(ImageLoader.getField(0, this.selectedProfile), this.encryptionKey, false);
      String address = new StringBuffer().append(serverHost).append(":").append(serverPort).toString();
      if (address.indexOf(':') == -1) {
         address = new StringBuffer().append(address).append(":").append(SessionConfig.defaultPort).toString();
      }

      this.pageTitle = connectionLabel;
      this.pageBody = new StringBuffer().append(resources.translate(connectToLabel)).append(" ").append(address).append("\n").append(resources.translate(pleaseWaitKey)).toString();
      this.pageType = 0;
      this.showScreen(SCREEN_MESSAGE);

      try {
         Thread thread = new Thread(this);
         thread.start();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns true when it used the command. Priority 127 opens an exit confirmation and remembers
    * the screen it covers. While a screen is remembered, the next command either exits (priority
    * 4, Yes) or restores the covered screen with the given listener, and both stored screens are
    * then cleared.
    */
   public final boolean handleDialogKey(int priority, CommandListener listener) {
      try {
         if (priority == 127) {
            Form form = new Form(resources.translate(exitLabel));
            form.append(new StringItem("", resources.translate(sureLabel)));
            ImageLoader.addCommand(form, emptyCommand, 7, 3);
            ImageLoader.addCommand(form, yesLabel, 4, 4);
            DisplayManager.backScreen = DisplayManager.currentScreen;
            DisplayManager.mainScreen = form;
            DisplayManager.show(form);
            form.setCommandListener(listener);
            return true;
         }

         if (DisplayManager.backScreen != null) {
            if (priority != 4 && DisplayManager.backScreen != null) {
               DisplayManager.show(DisplayManager.backScreen);
               DisplayManager.backScreen.setCommandListener(listener);
            } else {
               DisplayManager.exit();
            }

            DisplayManager.mainScreen = null;
            DisplayManager.backScreen = null;
            return true;
         }
      } catch (Exception e) {
         ImageLoader.reportError("", this, e);
      }

      return false;
   }

   /**
    * A call with both arguments null comes from run after a connection ends: a result while the
    * connecting notice is still shown turns it into error type 1, and no result returns to the
    * main list. Other calls record the list selection, offer the command to handleDialogKey, and
    * then branch on the screen that was current and the command's priority.
    */
   public final void dispatchCommand(Command command, Displayable displayable) {
      int priority = -1;
      int screen = this.currentScreen;
      if (command == null && displayable == null) {
         // A result that arrives after the user has left the connecting notice changes nothing.
         if (this.lastResult != null) {
            if (this.currentScreen == SCREEN_MESSAGE && this.pageType == 0) {
               this.pageTitle = errorLabel;
               this.pageBody = this.lastResult;
               this.pageType = 1;
               this.showScreen(SCREEN_MESSAGE);
               return;
            }
         } else {
            this.showScreen(SCREEN_MAIN);
         }

      } else {
         try {
            this.screenBusy = false;
            // Only a non-empty list updates selectedIndex, so a form keeps the row chosen on the
            // list shown before it.
            if (displayable instanceof List && ((List)displayable).size() > 0) {
               this.selectedIndex = ((List)displayable).getSelectedIndex();
            }

            priority = command.getPriority();
            if (this.handleDialogKey(priority, this)) {
               return;
            }

            if (screen == SCREEN_MAIN) {
               // Priority 2 edits and priority 5 asks before deleting the highlighted profile;
               // both require the highlight to be a valid row.
               if (priority == 2 && this.selectedIndex >= 0 && this.selectedIndex < this.profileIds.size()) {
                  this.editingExisting = 1;
                  this.showScreen(SCREEN_DEFAULTS);
                  return;
               }

               if (priority == 4) {
                  this.loginPrompt.show(this.displayManager, 1);
                  return;
               }

               if (priority == 5 && this.selectedIndex >= 0 && this.selectedIndex < this.profileIds.size()) {
                  this.pageType = 13;
                  this.pageTitle = "";
                  this.pageBody = new StringBuffer().append(resources.translate(deleteAccountLabel)).append(" ").append(((List)displayable).getString(this.selectedIndex)).append(" \n").append(resources.translate(sureLabel)).toString();
                  this.showScreen(SCREEN_MESSAGE);
               }

               if (priority == 7) {
                  this.showScreen(SCREEN_TRAFFIC);
               }

               if (priority == 8) {
                  this.optionsPage = 255;
                  this.selectedIndex = 0;
                  this.menuSource = 0;
                  this.showScreen(SCREEN_OPTIONS);
               }

               if (priority == 9) {
                  this.showScreen(SCREEN_REGISTER);
               }

               if (priority == 12) {
                  DeviceInfo.openProductPage("http://wap.vendor.example/updates.php");
                  return;
               }

               // About creates a new DisplayProbe with a long delay, flags it ready and returns
               // without opening a screen.
               if (priority == 13) {
                  DisplayProbe probe;
                  (probe = new DisplayProbe()).delay = 1000000L;
                  probe.ready = true;
                  return;
               }

               // Reached by the select command (priority 1) and by any priority above that opened
               // no screen, because only then is screenBusy still false; the row's stored record
               // becomes selectedProfile before login.
               if (!this.screenBusy && this.selectedIndex >= 0 && this.selectedIndex < this.profileIds.size()) {
                  this.selectedProfile = this.profileStore.getString((String)this.profileIds.elementAt(this.selectedIndex));
                  this.startLogin();
               }
            }

            if (screen == SCREEN_DEFAULTS) {
               if (priority == 1) {
                  String address;
                  // The address saved is the global host:port, not a form field. It is rejected
                  // when blank, or when the text after the first colon parses to a port outside 1
                  // to 65535; for example host:70000 and host:0 both fail with an error alert.
                  if ((address = new StringBuffer().append(serverHost).append(":").append(serverPort).toString().trim()).length() == 0) {
                     DisplayManager.setScreen((Displayable)null, resources.translate(errorLabel), resources.translate("CannotSave"));
                     return;
                  }

                  int colon;
                  if ((colon = address.indexOf(":")) != -1) {
                     int port;
                     if ((port = ImageLoader.parseInt(address.substring(colon + 1))) <= 0 || port > 65535) {
                        DisplayManager.setScreen((Displayable)null, resources.translate(errorLabel), new StringBuffer().append(address).append(" ").append(resources.translate("")).toString());
                        return;
                     }
                  }

                  // Built in the same field order showScreen reads: server, then user, password
                  // and domain from form items 0 to 2, then the plain label.
                  String record = ImageLoader.pushField(appTitle, ImageLoader.pushField(this.transformWithKey(((TextField)((Form)displayable).get(2)).getString(), this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(((TextField)((Form)displayable).get(1)).getString(), this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(((TextField)((Form)displayable).get(0)).getString(), this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(address, this.encryptionKey, true), "")))));
                  if (this.editingExisting == 1) {
                     this.profileStore.putString((String)this.profileIds.elementAt(this.selectedIndex), record);
                     this.profileStore.putString((String)this.profileIds.elementAt(this.selectedIndex), (String)null);
                  } else {
                     this.profileStore.putString(null, record);
                  }
               }

               // Cancel or Back also lands here and returns to the main list without saving.
               this.showScreen(SCREEN_MAIN);
            }

            if (screen == SCREEN_OPTIONS) {
               if (this.optionsPage == 255) {
                  if (priority == 9) {
                     if (this.menuSource == 0) {
                        this.showScreen(SCREEN_MAIN);
                     } else {
                        this.showScreen(SCREEN_REGISTER);
                     }
                  } else if (this.selectedIndex != -1) {
                     if (this.selectedIndex == 7) {
                        this.selectedIndex = 8;
                     }

                     // The title key is the chosen position as a string, the same key that
                     // labelled the menu entry, and the position becomes the page number, so
                     // position 2 opens the language page.
                     this.pageTitle = resources.translate(new StringBuffer().append("").append(this.selectedIndex).toString());
                     this.optionsPage = this.selectedIndex;
                     this.lastSelectedKey = this.selectedIndex;
                     this.selectedIndex = 0;
                     this.showScreen(SCREEN_OPTIONS);
                  }
               } else {
                  if (priority == 6 || priority == 9) {
                     if (priority == 6) {
                        if (this.optionsPage == 0) {
                           int choice;
                           // Choosing the custom size validates the typed text as WxH: it needs an
                           // x, a width from 320 to 1280 and a height from 240 to 1024. For
                           // example 1024x768 is stored, while 300x200 and 1600x1200 raise an
                           // error alert and save nothing.
                           if ((choice = ((ChoiceGroup)((Form)displayable).get(0)).getSelectedIndex()) == sizeOptions.length + 1) {
                              String size = ((TextField)((Form)displayable).get(1)).getString().toLowerCase();
                              int separator;
                              if ((separator = size.indexOf("x", 0)) == -1) {
                                 DisplayManager.setScreen((Displayable)null, resources.translate(errorLabel), resources.translate(""));
                                 return;
                              }

                              if (ImageLoader.parseInt(size.substring(0, separator)) < 320 || ImageLoader.parseInt(size.substring(separator + 1)) < 240) {
                                 DisplayManager.setScreen((Displayable)null, resources.translate(errorLabel), resources.translate(""));
                                 return;
                              }

                              if (ImageLoader.parseInt(size.substring(0, separator)) > 1280 || ImageLoader.parseInt(size.substring(separator + 1)) > 1024) {
                                 DisplayManager.setScreen((Displayable)null, resources.translate(errorLabel), resources.translate(""));
                                 return;
                              }

                              this.optionStore.putString(customKey, size);
                           }

                           // The choice index itself, 0 to 5, is what run later reads.
                           if (choice >= 0 && choice <= sizeOptions.length + 1) {
                              this.optionStore.putInt(deskSizeKey, choice);
                           }
                        }

                        if (this.optionsPage == 1) {
                           this.optionStore.putBoolean(bitCacheKey, !((ChoiceGroup)((Form)displayable).get(0)).isSelected(0));
                           this.optionStore.putBoolean(new StringBuffer().append(odblKey).append('1').toString(), ((ChoiceGroup)((Form)displayable).get(1)).isSelected(0));
                        }

                        int choice;
                        // The language id comes from profileIds at the chosen position, filled
                        // when the page was built.
                        if (this.optionsPage == 2 && (choice = ((ChoiceGroup)((Form)displayable).get(0)).getSelectedIndex()) >= 0 && choice < this.profileIds.size()) {
                           this.optionStore.putString("LCID", (String)this.profileIds.elementAt(choice));
                        }

                        if (this.optionsPage == 3) {
                           String newKey;
                           if (!(newKey = ((TextField)((Form)displayable).get(0)).getString()).equals(((TextField)((Form)displayable).get(1)).getString())) {
                              DisplayManager.setScreen((Displayable)null, resources.translate(errorLabel), resources.translate("NotMatch"));
                              return;
                           }

                           // On a changed password the stored check value becomes the Base64 of
                           // the digest over at most the first 63 bytes of the password, or an
                           // empty string when the password is cleared; every profile is then
                           // re-encrypted from the old key to the new one.
                           String previousKey = this.encryptionKey;
                           this.encryptionKey = newKey;
                           if (!this.encryptionKey.equals(previousKey)) {
                              if (newKey.length() > 0) {
                                 byte[] keyBytes = ImageLoader.toBytes(newKey);
                                 byte[] hash = (new DigestBlock()).digest(keyBytes, keyBytes.length <= 63 ? keyBytes.length : 63);
                                 newKey = Base64.encode(hash);
                              }

                              this.optionStore.putString(enterPassKey, newKey);
                              this.reencryptProfiles(previousKey);
                           }
                        }

                        // A rotated orientation stores the full-desk flag as false, and unticking
                        // full desk on page 6 resets the orientation to 0.
                        if (this.optionsPage == 5) {
                           int orientation = ((ChoiceGroup)((Form)displayable).get(0)).getSelectedIndex();
                           this.optionStore.putInt(deskOrientationKey, orientation);
                           if (orientation != 0) {
                              this.optionStore.putBoolean(fullDeskKey, false);
                           }
                        }

                        if (this.optionsPage == 6) {
                           this.optionStore.putBoolean(fullDeskKey, !((ChoiceGroup)((Form)displayable).get(0)).isSelected(0));
                           if (!((ChoiceGroup)((Form)displayable).get(0)).isSelected(0)) {
                              this.optionStore.putInt(deskOrientationKey, 0);
                           }
                        }

                        if (this.optionsPage == 8) {
                           this.optionStore.putBoolean(new StringBuffer().append(odblKey).append('1').toString(), ((ChoiceGroup)((Form)displayable).get(0)).isSelected(0));
                           int value;
                           if ((value = ImageLoader.parseInt(((TextField)((Form)displayable).get(1)).getString())) < 0) {
                              value = 0;
                           }

                           if (value > 3000) {
                              value = 3000;
                           }

                           this.optionStore.putInt(new StringBuffer().append(odblKey).append('2').toString(), value);
                        }
                     }

                     // After Save or Back the menu is rebuilt with the page's own entry
                     // highlighted again.
                     this.optionsPage = 255;
                     this.selectedIndex = this.lastSelectedKey;
                     if (this.selectedIndex == 8) {
                        this.selectedIndex = 7;
                     }

                     this.showScreen(SCREEN_OPTIONS);
                  }

                  // Key slots start at -2, so list row 0 maps to slot -2.
                  int keyIndex = this.selectedIndex - 2;
                  if (this.optionsPage == 4) {
                     // Clear (priority 4) rewrites the row in place and removes the stored code;
                     // any other command, such as selecting the row, hands the slot, the row and
                     // the list to a new HostListCanvas.
                     if (priority == 4) {
                        ((List)displayable).set(this.selectedIndex, new StringBuffer().append(resources.translate(new StringBuffer().append("").append(keyIndex).toString())).append(" - ").append(resources.translate(unusedKeyLabel)).toString(), (Image)null);
                        this.optionStore.removeKey(new StringBuffer().append(keysPrefix).append(keyIndex).toString());
                        return;
                     }

                     new HostListCanvas(keyIndex, this.selectedIndex, (List)displayable);
                     return;
                  }
               }
            }

            if (screen == SCREEN_MESSAGE) {
               if (this.pageType == 21) {
                  this.showScreen(SCREEN_REGISTER);
                  return;
               }

               // The profile is removed only on Yes (priority 6); Cancel just returns to the main
               // list.
               if (this.pageType == 13) {
                  if (priority == 6) {
                     this.profileStore.removeKey((String)this.profileIds.elementAt(this.selectedIndex));
                  }

                  this.showScreen(SCREEN_MAIN);
                  return;
               }

               if (this.pageType == 12) {
                  if (priority == 10) {
                     DisplayManager.setScreen((Displayable)null, resources.translate(detailsLabel), this.detailsText);
                     return;
                  }

                  if (priority == 6) {
                     this.detailsText = "";
                     this.showScreen(SCREEN_MESSAGE);
                     return;
                  }
               }

               // Any command on the connecting notice cancels the attempt; the screen changes only
               // once run finishes and calls back with no command.
               if (this.pageType == 0) {
                  RdpConnection.cancel();
               }

               // On the connection error page Details (10) shows detailsText, Close (5) opens the
               // main list and Reconnect (3) logs in again.
               if (this.pageType == 1) {
                  if (priority == 10) {
                     DisplayManager.setScreen((Displayable)null, resources.translate(detailsLabel), this.detailsText);
                     return;
                  }

                  if (priority == 5) {
                     this.showScreen(SCREEN_MAIN);
                  }

                  if (priority == 3) {
                     this.startLogin();
                  }
               }

               if (this.pageType == 3 || this.pageType == 4 || this.pageType == 5) {
                  this.showScreen(SCREEN_MAIN);
               }

               if (this.pageType == 6) {
                  this.startLogin();
               }

               if (this.pageType == 7) {
                  DisplayManager.exit();
               }

               if (this.pageType == 8) {
                  this.showScreen(SCREEN_REGISTER);
               }

               if (this.pageType == 9) {
                  if (priority == 7) {
                     DisplayManager.exit();
                     return;
                  }

                  if (priority == 5) {
                     this.pageType = 10;
                     this.pageTitle = attentionLabel;
                     this.pageBody = "";
                     this.showScreen(SCREEN_MESSAGE);
                  }

                  // The typed text is kept as the profile key and hashed the same way as on
                  // options page 3. If it matches the stored value the flow continues with
                  // connect(0); otherwise an error alert appears.
                  if (priority == 3) {
                     this.encryptionKey = ((TextField)((Form)displayable).get(1)).getString();
                     byte[] keyBytes = ImageLoader.toBytes(this.encryptionKey);
                     byte[] hash = (new DigestBlock()).digest(keyBytes, keyBytes.length <= 63 ? keyBytes.length : 63);
                     if (this.optionStore.getString(enterPassKey).equals(Base64.encode(hash))) {
                        this.connect(0);
                        return;
                     }

                     DisplayManager.setScreen((Displayable)null, resources.translate(errorLabel), resources.translate(""));
                  }

                  return;
               }

               if (this.pageType == 10 || this.pageType == 11) {
                  if (priority == 3) {
                     this.pageType = 9;
                     this.pageTitle = "";
                     this.pageBody = enterPassKey;
                     this.showScreen(SCREEN_MESSAGE);
                  }

                  if (priority == 6) {
                     if (this.pageType == 10) {
                        ++this.pageType;
                        this.pageBody = "";
                        this.showScreen(SCREEN_MESSAGE);
                        return;
                     }

                     // Reset wipes all settings but keeps the stored licence.
                     String licence = this.optionStore.getString("");
                     this.profileStore.clearAll();
                     this.optionStore.clearAll();
                     this.optionStore.putString("", licence);
                     DisplayManager.exit();
                  }

                  return;
               }
            }

            if (screen == SCREEN_TRAFFIC) {
               if (priority == 6) {
                  sessionOut = 0;
                  sessionIn = 0;
                  this.optionStore.putInt(incomingKey, 0);
                  this.optionStore.putInt(outgoingKey, 0);
                  this.showScreen(SCREEN_TRAFFIC);
                  return;
               }

               this.showScreen(SCREEN_MAIN);
               return;
            }

            if (screen == SCREEN_REGISTER) {
               if (priority == 1) {
                  this.connect(1);
               }

               if (priority == 3) {
                  String licence;
                  // A code is accepted only when, lowercased, it has exactly 15 characters and
                  // passes DeviceInfo.checkChecksum; it is stored before the request is sent.
                  if ((licence = ((TextField)((Form)displayable).get(2)).getString().toLowerCase()).length() == 15 && DeviceInfo.checkChecksum(licence)) {
                     this.optionStore.putString("", licence);
                     this.startRegistration(licence);
                  } else {
                     DisplayManager.setScreen(displayable, resources.translate(errorLabel), resources.translate("Reg3"));
                  }
               }

               // Trial (5) sends a request without a code; Options (7) opens the menu with
               // menuSource 1, so its Back returns here.
               if (priority == 5) {
                  this.startRegistration((String)null);
               }

               if (priority == 7) {
                  this.optionsPage = 255;
                  this.selectedIndex = 0;
                  this.menuSource = 1;
                  this.showScreen(SCREEN_OPTIONS);
               }

               if (priority == 10) {
                  this.pageTitle = infoLabel;
                  this.pageType = 21;
                  this.showScreen(SCREEN_MESSAGE);
               }

               if (priority == 11) {
                  DisplayManager.exit();
                  return;
               }

               if (priority == 13) {
                  this.showScreen(SCREEN_MAIN);
               }
            }

            // Cancel on the wait screen calls start2(true) on the pending request, drops it and
            // goes back to the registration form.
            if (screen == SCREEN_WAIT && priority == 13) {
               if (this.registrationTask != null) {
                  this.registrationTask.start2(true);
                  this.registrationTask = null;
               }

               this.showScreen(SCREEN_REGISTER);
            }

         } catch (Exception e) {
            ImageLoader.reportError(new StringBuffer().append("").append(screen).append(":").append(priority).append(":").append(this.selectedIndex).toString(), this, e);
         }
      }
   }

   // Names without a dot are looked up under the "microedition." prefix.
   public static final String getSystemProperty(String name) {
      String value = null;

      try {
         // Any exception from the lookup leaves the result null, as does an undefined property.
         value = System.getProperty(new StringBuffer().append(name.indexOf(46) != -1 ? "" : new StringBuffer().append(systemPropPrefix).append('.').toString()).append(name).toString());
      } catch (Exception e) {
         ;
      }

      return value;
   }

   /**
    * Reads the microedition.profiles property and reports true when it names neither MIDP-2 nor
    * MIDP-3.
    */
   public final boolean isUnsupportedDevice() {
      if (getSystemProperty(profilesKey).indexOf("MIDP-2") == -1 && getSystemProperty(profilesKey).indexOf("MIDP-3") == -1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Text transform keyed only by a bundled resource of up to 1000 bytes, cached in
    * Rc4Cipher.cachedBuffer. Encrypting returns the prefix followed by the Base64 of the cipher
    * output. Decrypting needs the first three characters to equal the prefix and gives an empty
    * string for exactly three characters. Any other text comes back unchanged, as it does on a
    * CipherException.
    */
   public final String transformText(String text, boolean encrypt) {
      String prefix = "";

      try {
         if (Rc4Cipher.cachedBuffer == null) {
            Rc4Cipher.cachedBuffer = ImageLoader.readResource("", 1000);
         }

         Rc4Cipher cipher;
         (cipher = new Rc4Cipher()).setKey(Rc4Cipher.cachedBuffer);
         if (encrypt) {
            return (new StringBuffer()).append(prefix).append(Base64.encode(cipher.processAll(ImageLoader.toBytes(text)))).toString();
         } else if (text.length() >= 3 && text.substring(0, 3).equals(prefix)) {
            if (text.length() == 3) {
               return "";
            } else {
               return ImageLoader.toText(cipher.processAll(Base64.decode(text.substring(3))));
            }
         } else {
            return text;
         }
      } catch (CipherException e) {
         return text;
      }
   }

   // The cipher key is derived from the given password and a bundled resource, then cached.
   public final String transformWithKey(String text, String key, boolean encrypt) {
      String result = "";

      try {
         // Derived only while cipherKey is null; later calls reuse it whatever key is passed, so a
         // caller switching keys must reset cipherKey first, as reencryptProfiles does.
         if (this.cipherKey == null) {
            if (Rc4Cipher.cachedBuffer == null) {
               Rc4Cipher.cachedBuffer = ImageLoader.readResource("", 1000);
            }

            // The seed is the key's bytes followed by the resource bytes, and only its first 63
            // bytes are digested. With a 10-byte key and a 100-byte resource that means the key
            // plus 53 resource bytes; a key of 63 bytes or more leaves the resource out entirely.
            byte[] keyBytes = ImageLoader.toBytes(key);
            byte[] seed = new byte[keyBytes.length + Rc4Cipher.cachedBuffer.length];
            System.arraycopy(keyBytes, 0, seed, 0, keyBytes.length);
            System.arraycopy(Rc4Cipher.cachedBuffer, 0, seed, keyBytes.length, Rc4Cipher.cachedBuffer.length);
            this.cipherKey = (new DigestBlock()).digest(seed, seed.length <= 63 ? seed.length : 63);
         }

         byte[] data;
         // Encrypting turns text into Base64 of the cipher output, and decrypting reverses that. A
         // fresh cipher is keyed on every call, so each value is processed from the start of the
         // key stream.
         if (encrypt) {
            data = ImageLoader.toBytes(text);
         } else {
            data = Base64.decode(text);
         }

         Rc4Cipher cipher;
         (cipher = new Rc4Cipher()).setKey(this.cipherKey);
         byte[] processed = cipher.processAll(data);
         if (encrypt) {
            result = Base64.encode(processed);
         } else {
            result = ImageLoader.toText(processed);
         }
      } catch (Exception e) {
         ;
      }

      return result;
   }

   // Re-encrypts every stored profile with the current key; a null old key means the legacy format.
   public final void reencryptProfiles(String oldKey) {
      try {
         Vector records = new Vector();
         this.profileIds = new Vector();
         this.profileStore.getSortedValues(this.profileIds, records);

         // Each record is read as server, user, password and domain, decrypted, encrypted again
         // with encryptionKey, and written back under its own id with the label copied unchanged.
         for(int index = 0; index < records.size(); ++index) {
            String record = (String)records.elementAt(index);
            String server = ImageLoader.getField(0, record);
            String user = ImageLoader.getField(1, record);
            String storedPassword = ImageLoader.getField(2, record);
            String domain = ImageLoader.getField(3, record);
            String plainPassword;
            // With no old key only the password goes through transformText; the other fields go to
            // the new encryption as they were stored.
            if (oldKey == null) {
               plainPassword = this.transformText(storedPassword, false);
            } else {
               // cipherKey is cleared before decrypting so the old key is derived, and cleared
               // again so the re-encryption derives from encryptionKey.
               this.cipherKey = null;
               server = this.transformWithKey(server, oldKey, false);
               user = this.transformWithKey(user, oldKey, false);
               plainPassword = this.transformWithKey(storedPassword, oldKey, false);
               domain = this.transformWithKey(domain, oldKey, false);
               this.cipherKey = null;
            }

            String updated = ImageLoader.pushField(ImageLoader.getField(4, record), ImageLoader.pushField(this.transformWithKey(domain, this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(plainPassword, this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(user, this.encryptionKey, true), ImageLoader.pushField(this.transformWithKey(server, this.encryptionKey, true), "")))));
            this.profileStore.putString((String)this.profileIds.elementAt(index), updated);
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Builds the registration query from the device key, the device id and the platform, shows the
    * wait screen, then creates an HttpFetcher for the encoded URL and hands it this controller. A
    * null code sends a trial request; otherwise the given code is sent and kept in licenceCode.
    */
   public final void startRegistration(String licence) {
      this.detailsText = "";
      String filter = "";
      String baseUrl = new StringBuffer().append("http://im.vendor.example:8080/regServer/registration?instCode=").append(DeviceInfo.getDeviceKey()).append("&imei=").append(DeviceInfo.getImei()).append("&product=").append("").append("&version=1&device=").append(ImageLoader.stripChars(DeviceInfo.getPlatform(), filter)).toString();
      this.pageTitle = "Reg";
      String requestUrl;
      if (licence == null) {
         licenceMode = false;
         // pageTitle becomes Reg53 here and Reg52 below; the wait screen translates it as its
         // message, so it must be set before showScreen.
         this.pageTitle = new StringBuffer().append(this.pageTitle).append(53).toString();
         // The language sent is the locale property, or an empty value when missing, filtered
         // through stripChars and cut to at most three characters.
         this.pageBody = getSystemProperty("locale");
         if (this.pageBody == null || this.pageBody.length() == 0) {
            this.pageBody = "";
         }

         this.pageBody = ImageLoader.stripChars(this.pageBody, filter);
         if (this.pageBody.length() > 3) {
            this.pageBody = this.pageBody.substring(0, 3);
         }

         requestUrl = new StringBuffer().append(baseUrl).append("&checksum=").append(DeviceInfo.computeCode(DeviceInfo.getDeviceKey())).append("&key=").append("").append("&lang=").append(this.pageBody).toString();
      } else {
         licenceMode = true;
         this.pageTitle = new StringBuffer().append(this.pageTitle).append(52).toString();
         requestUrl = new StringBuffer().append(baseUrl).append("&licenceCode=").append(licence).toString();
         licenceCode = licence;
      }

      this.showScreen(SCREEN_WAIT);
      String url = ImageLoader.encodeUrl(requestUrl);
      this.registrationTask = new HttpFetcher(url, this);
   }

   /**
    * Only deviceType 2 with variant 1 translates raw key codes, -38 to 1 and -39 to 6; every other
    * case returns 0.
    */
   public static final int mapKeyCode(int keyCode) {
      if (deviceType == 2 && deviceVariant == 1) {
         if (keyCode == -38) {
            return 1;
         }

         if (keyCode == -39) {
            return 6;
         }
      }

      return 0;
   }

   /**
    * Runs on the thread started by connectSession. It resets the session counters, works out the
    * desktop resolution and connects with the selected profile's decrypted credentials. On success
    * it shows the remote screen and waits for the session result. It then adds the session traffic
    * to the stored totals and reports back through commandAction with null arguments.
    */
   public final void run() {
      try {
         this.detailsText = "";
         sessionOut = 0;
         sessionIn = 0;
         int deskSize;
         String resolution;
         // Desk size 0 to 3 picks a fixed size, 4 the detected device size, and any other value
         // the custom text.
         if ((deskSize = this.optionStore.getInt(deskSizeKey)) >= 0 && deskSize < sizeOptions.length) {
            resolution = sizeOptions[deskSize];
         } else if (deskSize == sizeOptions.length) {
            resolution = this.optionStore.getString(deviceKey);
         } else {
            resolution = this.optionStore.getString(customKey);
         }

         int orientation;
         int separator;
         // For a rotated orientation, width and height are swapped around the x (character code
         // 120): 800x600 becomes 600x800. A resolution without an x is left as it is.
         if ((orientation = this.optionStore.getInt(deskOrientationKey)) != 0 && (separator = resolution.indexOf(120)) != -1) {
            resolution = new StringBuffer().append(resolution.substring(separator + 1)).append('x').append(resolution.substring(0, separator)).toString();
         }

         SessionConfig.localeId = this.optionStore.getInt("LCID");
         this.transformWithKey(ImageLoader.getField(0, this.selectedProfile), this.encryptionKey, false);

         SessionConfig.bitmapCache = !this.optionStore.hasKey(bitCacheKey);
         boolean fullDesk = !this.optionStore.hasKey(fullDeskKey);
         RdpConnection.active = true;
         String result;
         // The address is the global host:port; user, password and domain come from fields 1 to 3
         // of the selected record. A null result without cancellation counts as connected.
         if ((result = RdpConnection.connect(new StringBuffer().append(serverHost).append(":").append(serverPort).toString(), this.transformWithKey(ImageLoader.getField(1, this.selectedProfile), this.encryptionKey, false), this.transformWithKey(ImageLoader.getField(2, this.selectedProfile), this.encryptionKey, false), this.transformWithKey(ImageLoader.getField(3, this.selectedProfile), this.encryptionKey, false), resolution)) == null && !RdpConnection.cancelled) {
            try {
               // The canvas gets the Keys-1 and Keys-2 codes, the orientation and the full-desk
               // flag (true while its key is absent), and is also kept in SessionConfig.screen.
               DisplayManager.show(SessionConfig.screen = new RemoteScreenCanvas(this.displayManager, this, this.optionStore.getInt(new StringBuffer().append(keysPrefix).append("-1").toString()), this.optionStore.getInt(new StringBuffer().append(keysPrefix).append("-2").toString()), orientation, fullDesk));
            } catch (Exception e) {
               ImageLoader.reportError("Desktop", this, e);
            }

            result = RdpConnection.awaitResult();
         }

         // A cancelled attempt clears lastResult, so the callback returns to the main list instead
         // of showing an error.
         boolean cancelled = RdpConnection.cancelled;
         if (result != null && !cancelled) {
            this.lastResult = result;
         } else {
            this.lastResult = null;
         }

         this.optionStore.putInt(incomingKey, this.optionStore.getInt(incomingKey) + sessionIn);
         this.optionStore.putInt(outgoingKey, this.optionStore.getInt(outgoingKey) + sessionOut);
         RdpConnection.active = false;
         this.commandAction((Command)null, (Displayable)null);
      } catch (Exception e) {
         System.out.println("Exception");
      }

      // Reached after the callback on every path out of run, including after an exception.
      DisplayManager.shutdownResources();
   }
}
