/*
 * Defers a listener call: run hands the stored values to handleTimerTask, which runs on the
 * timer's own thread, not on the thread that scheduled the task.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * Hands its type, argument and parameters to the listener when the timer fires.
 */
public class GameTimerTask
extends TimerTask {
    /**
     * The two type values; only the listener gives them meaning.
     */
    public static final int TICK = 0;
    public static final int COMMAND = 1;
    private final GameActionListener listener;
    private final int type;
    private final String arg;
    private final Hashtable params;

    public GameTimerTask(GameActionListener listener, int type, String arg, Hashtable params) {
        this.listener = listener;
        this.type = type;
        this.arg = arg;
        this.params = params;
    }

    public void run() {
        this.listener.handleTimerTask(this.type, this.arg, this.params);
    }
}
