/*
 * Collects one line of text for the login, phone number or password on a form shown in place of
 * the game canvas, and writes it into the matching GameMenu field. showInput lazily creates a
 * single shared field, sets its label, constraint and prompt, and records inputType. On OK,
 * commandAction checks the characters and uses that same inputType to choose which field to store.
 * Cancel returns to the canvas and changes nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInput extends TextField implements CommandListener {

   public static Command cancelCommand;

   public static Command okCommand;
   public static Form form;
   /**
    * Prompt text ids indexed by inputType, so showInput accepts only types 0 to 2.
    */
   public static final int[] promptTextIds = new int[]{62, 63, 64};
   public static NameInput instance;
   public static int inputType = 0;


   public static void showInput(String label, String text, int type) {
      if(instance == null) {
         new NameInput();
      }

      // The text is set before the constraint, so MIDP's setConstraints empties text that fails
      // the new constraint, such as letters under PHONENUMBER. Text longer than the 15-character
      // maximum makes setString throw.
      instance.setString(text);
      // The constructor already appended the field and a prompt, so the form is cleared before
      // refilling it. Without this, each call would stack another prompt.
      form.deleteAll();
      instance.setLabel(label);
      // any text, phone number or password
      instance.setConstraints(type == 0 ? TextField.ANY : type == 1 ? TextField.PHONENUMBER : TextField.PASSWORD);
      inputType = type;
      form.append(instance);
      form.append(AssetUtil.textToString(AssetUtil.getText(promptTextIds[inputType])));
      midlet.GameMidlet.display.setCurrent(form);
   }

   public NameInput() {
      // The static block has already built both commands before any instance exists, so addCommand
      // below never receives null.
      super("", "", 15, TextField.ANY);
      form = new Form("Input form");
      form.setCommandListener(this);
      form.addCommand(cancelCommand);
      form.addCommand(okCommand);
      instance = this;
      form.append(this);
      form.append(AssetUtil.textToString(AssetUtil.getText(promptTextIds[inputType])));
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == cancelCommand) {
         midlet.GameMidlet.display.setCurrent(midlet.GameMidlet.canvas);
         midlet.GameMidlet.canvas.setFullScreenMode(true);
      }

      if(command == okCommand) {
         // Invalid input leaves the form on screen and stores nothing.
         if(!this.isValidInput()) {
            return;
         }

         switch(inputType) {
         case 0:
            GameMenu.login = this.getString();
            break;
         case 1:
            GameMenu.phoneNumber = this.getString();
            break;
         case 2:
            GameMenu.password = this.getString();
         }

         midlet.GameMidlet.display.setCurrent(midlet.GameMidlet.canvas);
         midlet.GameMidlet.canvas.setFullScreenMode(true);
      }

   }

   private boolean isValidInput() {
      String value = new String(this.getString());

      for(int index = 0; index < value.length(); ++index) {
         char ch = value.toLowerCase().charAt(index);
         // Lowercasing first lets a-z, A-Z, 0-9, '+' and '_' through. For example, "Bob_7" passes
         // and "bob smith" fails on the space. An empty string passes.
         if((ch < 97 || ch > 122) && (ch < 48 || ch > 57) && ch != 43 && ch != 95) {
            return false;
         }
      }

      return true;
   }

   static {
      cancelCommand = new Command("No", Command.BACK, 1);
      okCommand = new Command("Ok", Command.OK, 0);
   }
}
