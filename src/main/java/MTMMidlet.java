/*
 * Builds one GameScreen and forwards startApp, pauseApp and destroyApp to it. It keeps its own
 * class statically for resource loading elsewhere.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet 入口类
 *
 * 管理游戏生命周期，将 startApp/pauseApp/destroyApp 转发到 GameScreen。
 *
 * @see GameScreen
 */
public class MTMMidlet extends MIDlet {

    /** 应用类引用，供资源加载使用 */
    static Class appClass;

    /** 游戏引擎实例 */
    GameScreen engine;

    public MTMMidlet() {
        // Set before GameScreen is built, because the resource loaders read appClass through
        // getResourceAsStream.
        appClass = getClass();
        engine = new GameScreen(this);
    }

    public void startApp() {
        if (engine != null) { engine.startThread(); }
    }

    public void pauseApp() {
        if (engine != null) { engine.hideNotify(); }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Stops the engine thread, then reports the MIDlet destroyed.
        quit();
    }

    public final void quit() {
        if (engine != null) { engine.stopThread(); }
        notifyDestroyed();
    }
}
