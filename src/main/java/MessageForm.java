import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Generic form for displaying messages. Choosing OK exits the MIDlet.
 *
 */
final class MessageForm
  extends
    Form
  implements
    CommandListener
{
  /**
   * The MIDlet to exit.
   */
  private MIDlet midlet;

  /**
   * The origin of commands for this instance
   */
  private Command okCommand;

  /**
   * Instantiates and initialize the screen layout.
   */
  public MessageForm(String title, MIDlet midlet) {
    super(title);
    this.midlet = midlet;
    // The BACK type and priority 1 only guide where the device places the command.
    okCommand = new Command("OK", Command.BACK, 1);
    addCommand(okCommand);
    setCommandListener(this);
  }

  /**
   * Handle commands.
   */
  public final void commandAction(Command command, Displayable d) {
    String label = command.getLabel();

    // Commands are matched by label, so any command labelled "OK" on this form also ends the
    // MIDlet.
    if (label.equals("OK")) {
      midlet.notifyDestroyed();
    }
  }

  /**
   * Appends a string, treating null as empty.
   */
  public final int append(String message) {
    // Form.append(String) throws NullPointerException on null, so an empty item is added instead.
    // The index comes from Form.
    if (message == null) message = "";

    return super.append(message);
  }
} // MessageForm class
