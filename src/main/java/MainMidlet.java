/*
 * MIDlet entry point: builds one GameScreen on the device display, shows it each time the app
 * starts, and asks the platform to open a web page when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet  {
    public static Display display;
    private GameScreen screen;
    public MainMidlet() {
        display = Display.getDisplay(this);
        screen = new GameScreen(display,this);
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            // Any exception from the request is caught and ignored, so destroyApp never throws
            // from it.
            platformRequest("http://203.0.113.10/mobile/ad/csjq.jsp");
        } catch(Exception e) {

        }
    }
}
