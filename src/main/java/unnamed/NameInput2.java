/*
 * Shows a single text field on a form, created on first use and reused for three kinds of input:
 * type 0 for a login (any text), 1 for a number, 2 for a password. show() sets the label,
 * constraints and prompt, records the type and puts the form on screen. OK checks the text and
 * stores it in the MenuScreen field for that type. Both commands return to the game canvas in
 * full-screen mode.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInput2 extends TextField
        implements CommandListener {

    public static Command cancelCommand = new Command("No", Command.BACK, 1);
    public static Command okCommand = new Command("Ok", Command.OK, 0);

    public static Form form;

    /**
     * Prompt text ids for input types 0, 1 and 2.
     */
    public static final int[] promptTextIds = new int[]{62, 63, 64};

    public static NameInput2 instance;

    /**
     * Chooses the prompt and which MenuScreen field commandAction fills.
     */
    public static int inputType = 0;

    public NameInput2() {
        // Input is limited to 15 characters.
        super("", "", 15, TextField.ANY);
        form = new Form("Input form");
        form.setCommandListener(this);

        form.addCommand(cancelCommand);
        form.addCommand(okCommand);
        instance = this;
        form.append(instance);
        form.append(AssetUtil.textToString(AssetUtil.getText(promptTextIds[inputType])));
    }

    public static void show(String prompt, String value, int type) {
        if (instance == null) {
            new NameInput2();
        }
        instance.setString(value);
        // The form is cleared first because the constructor already appended the field and a
        // prompt.
        form.deleteAll();

        instance.setLabel(prompt);
        // Type 0 allows any text, 1 a phone number, and any other value a password.
        instance.setConstraints(type == 0 ? TextField.ANY : type == 1 ? TextField.PHONENUMBER : TextField.PASSWORD);
        inputType = type;
        form.append(instance);

        form.append(AssetUtil.textToString(AssetUtil.getText(promptTextIds[type])));
        midlet.GameMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            midlet.GameMidlet.display.setCurrent(midlet.GameMidlet.canvas);
            midlet.GameMidlet.canvas.setFullScreenMode(true);
        }

        if (command == okCommand) {

            // When the check fails, the form stays on screen and nothing is stored.
            if (!isValidInput()) {
                return;
            }
            switch (inputType) {
                case 0:
                    MenuScreen.login = getString();
                    break;
                case 1:
                    MenuScreen.number = getString();

                    break;
                case 2:
                    MenuScreen.password = getString();
                    break;
                default:
                    break;
            }
            midlet.GameMidlet.display.setCurrent(midlet.GameMidlet.canvas);

            midlet.GameMidlet.canvas.setFullScreenMode(true);
        }
    }

    // Only latin letters, digits, '+' and '_' are accepted
    private boolean isValidInput() {
        // The loop compares lowercased characters, so capitals pass. An empty string passes
        // because the loop never runs.
        String input = new String(getString());
        for (int i = 0; i < input.length(); i++) {
            char c = input.toLowerCase().charAt(i);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '+' && c != '_') {
                return false;
            }
        }
        return true;
    }

}
