package main;

/**
 * A short message over the game screen: its text lasts two seconds after show.
 */
public class Toast {
    private String text;
    private long until;

    public synchronized void show(String text) {
        this.text = text;
        this.until = System.currentTimeMillis() + 2000;
    }

    /**
     * The text while it lasts, else null.
     */
    public synchronized String current() {
        return System.currentTimeMillis() < this.until ? this.text : null;
    }
}
