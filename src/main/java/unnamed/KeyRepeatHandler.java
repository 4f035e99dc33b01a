package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Key repeat where the platform has none: while UP, DOWN, LEFT or RIGHT is held, the canvas gets
 * keyPressed for it again every 150 ms, after a first wait of 400 ms.
 */
public class KeyRepeatHandler {
    private final Canvas canvas;
    private int held;
    private Timer timer;

    public KeyRepeatHandler(Canvas canvas) {
        this.canvas = canvas;
    }

    public synchronized void press(final int action) {
        if (action != Canvas.UP && action != Canvas.DOWN && action != Canvas.LEFT && action != Canvas.RIGHT) return;
        // The repeated keyPressed calls press again; the held key keeps its timer.
        if (action == this.held) return;
        this.stop();
        this.held = action;
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                ((GomokuCanvas)KeyRepeatHandler.this.canvas).keyPressed(KeyRepeatHandler.this.canvas.getKeyCode(action));
            }
        }, 400, 150);
    }

    public synchronized void release(int action) {
        if (action == this.held) {
            this.stop();
        }
    }

    private void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.held = 0;
    }
}
