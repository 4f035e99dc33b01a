package unnamed;

/**
 * What GameClient calls on the game screen.
 */
public interface ServerMessageListener {
    void handleServerCommand(int code, RequestParams params);

    void activate();

    void resetSession();

    void cancelPending();

    void restartGame();

    void startGame();

    void repaint();
}
