/*
 * Receives the type, argument and parameters a GameTimerTask carries.
 */
package unnamed;

import java.util.Hashtable;

public interface GameActionListener {
    void handleTimerTask(int type, String arg, Hashtable params);
}
