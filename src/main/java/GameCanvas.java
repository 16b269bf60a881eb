/*
 * Forwards painting, key events and visibility changes to whichever Lifecycle screen is currently
 * set, and turns two soft-key commands into key presses for that screen. setScreen swaps screens
 * and hides the old one, while showNotify and hideNotify keep the screen's shown state in step
 * with the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {

    private GameMidlet midlet;
    private Lifecycle screen;
    private Command leftCommand;
    private Command rightCommand;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    public final void setScreen(Lifecycle screen) {
        if (this.screen != null) {
            this.screen.hide();
        } else {
            // The listener is registered only on the first call, when no screen has been set yet.
            setCommandListener(this);
        }
        this.screen = screen;
        // If the canvas is not visible now, showNotify shows the screen later.
        if (this.screen != null && isShown()) {
            this.screen.show();
        }
        repaint();
    }

    /**
     * Expects setScreen to have been called with a non-null screen.
     */
    public final void keyPressed(int code) {
        screen.handleKeyPress(code, false);
    }

    public final void keyReleased(int code) {
        screen.handleKeyRelease(code);
    }

    public final void hideNotify() {
        if (screen != null) {
            screen.hide();
        }
    }

    public final void showNotify() {
        // A paused screen stays hidden when the canvas reappears.
        if (screen != null && !screen.isPaused()) {
            screen.show();
        }
    }

    public final void setSoftKey(Command c, boolean leftKey) {
        if (leftKey) {
            // Setting the same command again does nothing; otherwise the old command is removed
            // before the new one is added.
            if (c != leftCommand) {
                if (leftCommand != null) {
                    removeCommand(leftCommand);
                }
                addCommand(c);
                leftCommand = c;
            }
        } else if (c != rightCommand) {
            if (rightCommand != null) {
                removeCommand(rightCommand);
            }
            addCommand(c);
            rightCommand = c;
        }
    }

    public final void clearSoftKey(boolean leftKey) {
        if (leftKey) {
            if (leftCommand != null) {
                removeCommand(leftCommand);
            }
            leftCommand = null;
        } else {
            if (rightCommand != null) {
                removeCommand(rightCommand);
            }
            rightCommand = null;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Soft keys reach the screen as key codes 121 (left) and 122 (right) with the second
        // argument true, unlike real presses from keyPressed.
        if (command.equals(leftCommand)) {
            screen.handleKeyPress(121, true);
            return;
        }
        if (command.equals(rightCommand)) {
            screen.handleKeyPress(122, true);
        }
    }
}
