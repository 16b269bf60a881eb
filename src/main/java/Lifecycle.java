import javax.microedition.lcdui.Graphics;

/** A screen that GameCanvas shows: it paints, starts and stops, and takes the canvas's keys. */
public interface Lifecycle {

    void paint(Graphics g);

    void show();

    void hide();

    void handleKeyPress(int key, boolean simulated);

    void handleKeyRelease(int key);

    /** Answers the screen's own active or running flag; showNotify shows it only when false. */
    boolean isPaused();
}
