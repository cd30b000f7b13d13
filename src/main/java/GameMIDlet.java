/*
 * MIDlet entry point that creates the game canvas, starts its game thread and shows it when the
 * application starts, then drops the canvas reference when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public SharkGameCanvas  canvas;

    public GameMIDlet() {
        canvas = new SharkGameCanvas(this);
    }

    public void startApp() {
        if (canvas != null) {
            canvas.startGameThread();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() { }
    
    public void destroyApp(boolean unconditional) {
        exitGame();
        notifyDestroyed();
    }

    public void exitGame() {
        if (canvas != null) {
            canvas = null;
        }
    }
}
