/*
 * MIDlet entry point that keeps its instance, version and Display in static fields, creates and
 * starts one full-screen MainCanvas thread on first start, shows it each time, and exits through
 * the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Ducati extends MIDlet{
    static Ducati app;
    static String version;
    static MainCanvas canvas;
    static Display display;

    public Ducati(){
    	version = getAppProperty("MIDlet-Version");
        app = this;
        display = Display.getDisplay(app);
    }

    public final void startApp(){
        // Later startApp calls reuse the existing canvas and thread.
        if (canvas == null) {
            canvas = new MainCanvas();
            canvas.setFullScreenMode(true);
            new Thread(canvas).start();
        }
        display.setCurrent(canvas);
    }

    public final void pauseApp(){}

    public final void destroyApp(boolean caution){}

    /**
     * Depends on the constructor having set app.
     */
    public static final void exit(){
        app.notifyDestroyed();
    }
}
