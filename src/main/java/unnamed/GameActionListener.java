package unnamed;

import java.util.Hashtable;

public interface GameActionListener {
    void handleTimerTask(int n, String string, Hashtable hashtable);
}
