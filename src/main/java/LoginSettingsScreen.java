/*
 * A form for editing the server host, port, username and password, plus a save-password checkbox.
 * show copies the current values from GooerController's static fields into the form, remembers the
 * screen that was showing, and displays the form. commandAction either writes the edits back to
 * those statics and to app.generalOptions and then calls app.connect(mode), or goes back to the
 * remembered screen. show must run before any command is handled, since it sets app and mode.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LoginSettingsScreen implements CommandListener
{
    public TextField usernameField ;
    public TextField passwordField ;
    public TextField serverField ;
    public TextField portField ;
    public Command saveCommand;
    public Command cancelCommand;
    public Form form;
    public ChoiceGroup savePasswordChoice ;
    public Displayable returnScreen ;
    /**
     * These two are static, so they are shared by every instance; each call to show overwrites
     * them.
     */
    static GooerController app = null;
    static DisplayManager manager = null;
    /**
     * Set by show and passed unchanged to app.connect on Save.
     */
    int    mode = 0;

    public LoginSettingsScreen()
    {
        form = new Form("Gooer Login Setting");

        usernameField = new TextField("username:", "", 255, TextField.ANY );
        passwordField = new TextField("password:", "", 255, TextField.PASSWORD);
        serverField   = new TextField("Gooer Server:","", 255, TextField.ANY );
        portField     = new TextField("Gooer Port:", "",   255, TextField.ANY );
        savePasswordChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE );
        savePasswordChoice.append("Save Pass", null);

        form.append(serverField);
        form.append(portField);
        form.append(usernameField);
        form.append(passwordField);
        form.append(savePasswordChoice);

        // These priorities (1 and 2) double as the ids that commandAction switches on, so changing
        // a priority changes which branch runs.
        saveCommand = new Command("Save", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 2);

        form.addCommand(saveCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
    }

    public final void show(DisplayManager parent, int m)
    {
        manager = parent;
        // app comes from DisplayManager.worker, not from the parent argument.
        app = DisplayManager.worker;
        mode = m;
        usernameField.setString(GooerController.userName);
        passwordField.setString(GooerController.password);
        serverField.setString(GooerController.serverHost);
        portField.setString(GooerController.serverPort);
        // Index 0 is the only entry, "Save Pass".
        if (GooerController.saveGooerPass)
            savePasswordChoice.setSelectedIndex(0, true);
        else
            savePasswordChoice.setSelectedIndex(0, false);

        /* Save current screen reference for returning to it later */
        returnScreen = Display.getDisplay(DisplayManager.midlet).getCurrent();
        /* Show this form screen */
        Display.getDisplay(DisplayManager.midlet).setCurrent(form);
    }

    public final void commandAction(Command command, Displayable screen)
    {
        // The priority identifies the command: 1 is Save and 2 is Cancel.
        int commandId = command.getPriority();
        String uname = usernameField.getString();
        String pass = passwordField.getString();
        String server = serverField.getString();
        String port = portField.getString();
        boolean s = savePasswordChoice.isSelected(0);

        /* check which command was pressed */
        switch (commandId)
        {
        case 1: /* Save */
        {
            GooerController.userName = uname;
            GooerController.password = pass;
            GooerController.serverHost = server;
            GooerController.serverPort = port;
            app.generalOptions.putString("GooerServer", server);
            app.generalOptions.putString("GooerPort", port);
            app.generalOptions.putString("GooerUser", uname);
            // When checked, the stored password is Base64.encode of its bytes in the platform
            // default charset, with the flag set to "1". Otherwise the stored password becomes ""
            // and the flag "0". The static password keeps the typed value in both cases.
            if (s)
            {
            	app.generalOptions.putString("GooerPass", Base64.encode(pass.getBytes()));
            	app.generalOptions.putString("SaveGooerPass", "1");
            }
            else
            {
            	app.generalOptions.putString("GooerPass", "");
            	app.generalOptions.putString("SaveGooerPass", "0");
            }
            // Save does not switch back to returnScreen here. What is shown next depends on
            // app.connect.
            app.connect(mode);
            return;
        }
        case 2: /* Cancel */
        {
            // returnScreen is null if no screen was current when show ran. In that case Cancel
            // leaves the form displayed.
            if (returnScreen != null)
                Display.getDisplay(DisplayManager.midlet).setCurrent(returnScreen);
            break;
        }

        // Any other priority is ignored.
        default: /* Unknown */
        {}
        }
    }
}

/* @ J2ME @ */
