/*
 * Runs the screen for a two-player gomoku table. It draws a 15x15 board with score and seat
 * panels, moves a cursor with keys, and sends and receives moves and round results through the
 * game client. Almost all state is static, so the key thread, the timer thread and the
 * server-listener callbacks all share it. paintLock keeps painting and board resets from
 * overlapping, and messageLock serializes outgoing sends. Outgoing network work goes through
 * scheduleSend, which queues a GameTimerTask that later calls handleTimerTask. A once-per-second
 * TICK task on the same timer drives the turn countdown. setup must run before painting or key
 * handling, since both read client.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import main.Main;

public class GomokuCanvas
extends BaseScreen
implements Runnable, ServerMessageListener, CommandListener, GameActionListener {
    /**
     * Set by setup. Every seat lookup, user-info lookup and network send in this class goes
     * through it.
     */
    private static GameClient client;
    /**
     * Set by restartGame and cleared by cancelPending. While true, the cursor and countdown are
     * hidden, FIRE places nothing, canStart is false and canLeave is true.
     */
    public static boolean pendingReset;
    /**
     * False means the next paint redraws the whole frame. paint sets it to true only after it
     * finishes a complete pass; invalidatePaint and most state changes reset it.
     */
    public static boolean framePainted;
    private final KeyRepeatHandler keyHandler;
    /**
     * One flag per player index 0 and 1, written by the three settle methods. paint uses it to
     * choose the result text and to mark the last winner; both are false after a draw.
     */
    public static final boolean[] playerWon;
    /**
     * Wins per player index. The settle methods increment it, and server code 2010 overwrites it
     * from the w1 and w2 fields.
     */
    public static final int[] playerScores;
    /**
     * Rounds settled so far. The draw count is derived as roundCount minus both win counts: with
     * roundCount 5 and wins 2 and 1, the strip shows 2 draws.
     */
    public static int roundCount;
    /**
     * Maps a menu list position to the action id that commandAction dispatches on. rebuildMenu
     * fills either the first 3 or the first 7 entries.
     */
    public static final byte[] menuActionIds;
    public static Main midlet;
    public static final int[] backgroundRgb;
    /**
     * Cursor cell, kept within 0..14 by keyPressed and starting at the centre cell 7. Its pixel
     * origin is 1 + 7 * cursorX, matching drawCell.
     */
    public static int cursorX;
    public static int cursorY;
    private static boolean exitPending;
    /**
     * Held by paint and resetBoard, so a board reset cannot run in the middle of drawing a frame.
     */
    public static final Object paintLock;
    /**
     * Held while a queued command is sent from the timer thread, so two sends never interleave.
     */
    public static final Object messageLock;
    /**
     * A single java.util.Timer carries both the per-second TICK task and every deferred send, so
     * they all run one after another on its one background thread.
     */
    public static Timer timer;
    /**
     * Values the code acts on: -1 after sendInitData, -2 after waitForOpponent, 0 where the seat
     * panel and start prompt show, 1 for play with moves and countdown, and 3 after a settle.
     * startGame also treats 2 as a state in which it does nothing.
     */
    public static int gameState;
    /**
     * Shared board. paint synchronizes on it while drawing cells, so cell updates from other
     * threads do not tear a frame.
     */
    private static final Board board;
    /**
     * Seconds left in this player's turn, with -1 meaning stopped. It is set to 60 when this
     * player's turn begins, and TICK counts it down only while it is positive.
     */
    public static int turnCountdown;
    public static Command backCommand;
    /**
     * Result line drawn in state 3 outside mode 6. The settle methods fill it.
     */
    public static String statusText;
    /**
     * Together with client.connected, this decides isPaused, which gates both painting and
     * handling of server commands.
     */
    public static boolean active;
    /**
     * Makes a partial paint redraw the score strip as well. paint clears it after redrawing the
     * strip.
     */
    public static boolean scoreChanged;
    /**
     * While true, TICK leaves turnCountdown unchanged. requestDraw and requestRollback set it;
     * replies 2017 and 2019 clear it.
     */
    public static boolean requestPending;
    /**
     * Cell of the most recent stone, which drawCell marks with a small cross. -1 means no move, so
     * no cell matches.
     */
    public static int lastMoveX;
    public static int lastMoveY;

    public void setPlayerSide(int side) {
        board.side = side;
    }

    /**
     * The server's state code is applied only from states -1, -2, 3 and 0, so a code arriving in
     * state 1 is ignored and cannot interrupt play. Integer.parseInt throws on a non-numeric code.
     */
    public void applyStateCode(String code) {
        if (gameState == -1 || gameState == -2 || gameState == 3 || gameState == 0) {
            gameState = Integer.parseInt(code);
            framePainted = false;
        }
    }

    /**
     * Moves the waiting and result states to 0 and forces a full repaint. It does nothing in
     * states 0 and 1.
     */
    public void setReady() {
        if (gameState == -1 || gameState == -2 || gameState == 3) {
            gameState = 0;
            framePainted = false;
            this.repaint();
        }
    }

    /**
     * Draws in layers: the full background and avatars, then the score strip, the board with the
     * cursor and countdown, an overlay for the current state, the notice icon, and finally the
     * midlet's own overlay on top. Any exception ends the frame early without reaching the
     * framePainted update.
     */
    public void paint(Graphics graphics) {
        if (!midlet.isReady()) return;
        if (this.isPaused()) return;
        synchronized (paintLock) {
            try {
                // When framePainted is false the whole frame is drawn, including the background and
                // both avatars. When it is true, only the score strip, the board and the countdown
                // are drawn over the previous frame.
                if (!framePainted) {
                    // The background sprite is drawn at the origin with no clip, so it covers
                    // everything left from the previous frame.
                    SpriteDrawer.drawSprite(graphics, 1000, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Seat records are looked up by table id and seat number 1 or 2. The first
                    // seat's avatar goes at y 9 and the second at y 90.
                    String[] seat1Record = client.seatRecords.lookup(Integer.parseInt(GameClient.tableId), 1);
                    String[] seat2Record = client.seatRecords.lookup(Integer.parseInt(GameClient.tableId), 2);
                    if (seat1Record != null) {
                        String[] info = (String[])client.userFields.get(seat1Record[0]);
                        if (info != null) {
                            // The avatar frame is one more than field 11 of the user's info. When
                            // no info is found, frame 1 is used.
                            SpriteDrawer.drawSprite(graphics, 11, 1 + Integer.parseInt(info[11]), 109, 9, Graphics.TOP | Graphics.LEFT);
                        } else {
                            SpriteDrawer.drawSprite(graphics, 11, 1, 109, 9, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (seat2Record != null) {
                        String[] info = (String[])client.userFields.get(seat2Record[0]);
                        if (info != null) {
                            SpriteDrawer.drawSprite(graphics, 11, 1 + Integer.parseInt(info[11]), 109, 90, Graphics.TOP | Graphics.LEFT);
                        } else {
                            SpriteDrawer.drawSprite(graphics, 11, 1, 109, 90, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (scoreChanged || !framePainted) {
                    // The clip limits the background redraw to the score strip, so only the old
                    // digits are erased. The clip is then widened to the full canvas so later
                    // drawing is not cut off.
                    graphics.setClip(15, 111, 72, 13);
                    SpriteDrawer.drawSprite(graphics, 1000, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    String myWins = Integer.toString(playerScores[board.myIndex]);
                    String opponentWins = Integer.toString(playerScores[board.opponentIndex]);
                    String draws = Integer.toString(roundCount - playerScores[board.myIndex] - playerScores[board.opponentIndex]);
                    if (myWins != null && !myWins.equals("")) {
                        for (int i = 0; i < myWins.length(); ++i) {
                            // Each digit character becomes a sprite frame from 1 to 10, so '7'
                            // gives frame 8. Digits are right-aligned so the last one ends
                            // at x 28: for "12", '1' is drawn at 16 and '2' at 22.
                            SpriteDrawer.drawSprite(graphics, 819, myWins.charAt(i) - '0' + 1, 28 - (myWins.length() - i) * 6, 114, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (opponentWins != null && !opponentWins.equals("")) {
                        for (int i = 0; i < opponentWins.length(); ++i) {
                            // The three columns end 29 px apart, at x 28, 57 and 86, using the
                            // same right alignment as the wins of this player.
                            SpriteDrawer.drawSprite(graphics, 819, opponentWins.charAt(i) - '0' + 1, 57 - (opponentWins.length() - i) * 6, 114, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (draws != null && !draws.equals("")) {
                        for (int i = 0; i < draws.length(); ++i) {
                            SpriteDrawer.drawSprite(graphics, 819, draws.charAt(i) - '0' + 1, 86 - (draws.length() - i) * 6, 114, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // This player's colour icon is always drawn at y 32 and the other colour at y
                    // 76. Which sprite goes on top depends on whether this player holds stone
                    // value 1.
                    if (board.stones[board.myIndex] == 1) {
                        SpriteDrawer.drawSprite(graphics, 1001, -1, 114, 32, Graphics.TOP | Graphics.LEFT);
                        SpriteDrawer.drawSprite(graphics, 1002, -1, 114, 76, Graphics.TOP | Graphics.LEFT);
                    } else {
                        SpriteDrawer.drawSprite(graphics, 1002, -1, 114, 32, Graphics.TOP | Graphics.LEFT);
                        SpriteDrawer.drawSprite(graphics, 1001, -1, 114, 76, Graphics.TOP | Graphics.LEFT);
                    }
                    scoreChanged = false;
                }
                synchronized (board) {
                    for (int i = 0; i < 15; ++i) {
                        for (int j = 0; j < 15; ++j) {
                            // Cells are indexed x first, so cells()[j][i] is column j, row i.
                            this.drawCell(graphics, j, i, board.cells()[j][i]);
                        }
                    }
                    // This guard matches the one on FIRE in keyPressed, so the cursor and
                    // countdown appear only when a move would be accepted.
                    if (board.isMyTurn() && gameState == 1 && !pendingReset && client.gameMode != 6) {
                        this.drawHighlightRect(1 + 7 * cursorX, 5 + 7 * cursorY, 7, 7, 0, graphics);
                        // Erases only the countdown area before redrawing the digits.
                        graphics.setClip(92, 112, 28, 10);
                        SpriteDrawer.drawSprite(graphics, 1000, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        String countdown = Integer.toString(turnCountdown);
                        if (countdown != null && !countdown.equals("")) {
                            for (int i = 0; i < countdown.length(); ++i) {
                                // Right-aligned so that the last digit ends at x 113. For 60, '6'
                                // is drawn at 101 and '0' at 107.
                                SpriteDrawer.drawSprite(graphics, 819, countdown.charAt(i) - '0' + 1, 113 - (countdown.length() - i) * 6, 113, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                // One overlay per state: -1 and -2 each show a line of centred text, 3 shows the
                // result panel and 0 shows the seat panel.
                if (gameState != 0) {
                    if (gameState != 3) {
                        if (gameState == -1) {
                            BaseScreen.drawCenteredText(graphics, "..\u8bf7\u7a0d\u5019..", Main.screenWidth / 2, Main.screenHeight / 2);
                        }
                    } else {
                        BaseScreen.drawBackdrop(graphics, Main.screenWidth, Main.screenHeight);
                        // Seat numbers are player indexes plus one.
                        String[] myRecord = client.seatRecords.lookup(Integer.parseInt(GameClient.tableId), board.myIndex + 1);
                        String[] opponentRecord = client.seatRecords.lookup(Integer.parseInt(GameClient.tableId), board.opponentIndex + 1);
                        // Three cases: this player won (own flag set, opponent's clear), a draw
                        // (both clear), or otherwise the opponent won. In mode 6 the winner's name
                        // from the seat record is shown instead of statusText.
                        if (playerWon[board.myIndex] && !playerWon[board.opponentIndex]) {
                            if (client.gameMode == 6) {
                                graphics.drawString(new StringBuffer().append(myRecord[0]).append(" \u8d62\u4e86\uff01").toString(), Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.drawString(statusText, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (!playerWon[board.myIndex] && !playerWon[board.opponentIndex]) {
                            if (client.gameMode == 6) {
                                graphics.drawString("\u53cc\u65b9\u548c\u68cb\uff01", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.drawString("\u53cc\u65b9\u548c\u68cb\uff01", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            if (client.gameMode == 6) {
                                graphics.drawString(new StringBuffer().append(opponentRecord[0]).append(" \u8d62\u4e86\uff01").toString(), Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.drawString(statusText, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                }
                if (gameState == -2) {
                    BaseScreen.drawCenteredText(graphics, "..\u7b49\u5f85\u5bf9\u65b9\u5f00\u59cb..", Main.screenWidth / 2, Main.screenHeight / 2);
                }
                if (gameState == 0) {
                    BaseScreen.drawBackdrop(graphics, Main.screenWidth, Main.screenHeight);
                    // Once any win is recorded, a small box marks the column of whichever player
                    // won the last round: the left column for this player, the right column
                    // otherwise.
                    if (playerScores[board.myIndex] + playerScores[board.opponentIndex] != 0) {
                        if (playerWon[board.myIndex]) {
                            this.drawHighlightRect(Main.screenWidth / 4 + 6, 13, 6, 6, 0, graphics);
                        } else {
                            this.drawHighlightRect(Main.screenWidth * 3 / 4 - 12, 13, 6, 6, 0, graphics);
                        }
                    }
                    String[] myInfo = null;
                    String[] opponentInfo = null;
                    // Any missing seat record or user info leaves that side's info null. The panel
                    // then shows fixed placeholder text and "0" for level and points.
                    if (client.seatRecords != null) {
                        String[] myRecord = client.seatRecords.lookup(Integer.parseInt(GameClient.tableId), board.myIndex + 1);
                        String[] opponentRecord = client.seatRecords.lookup(Integer.parseInt(GameClient.tableId), board.opponentIndex + 1);
                        myInfo = myRecord == null ? null : (String[])client.userFields.get(myRecord[0]);
                        opponentInfo = opponentRecord == null ? null : (String[])client.userFields.get(opponentRecord[0]);
                    }
                    graphics.setColor(0, 0, 0);
                    // Field 7 equal to "5" draws that player's lines in grey; the colour is reset
                    // to black before the other side is drawn.
                    if (myInfo != null && myInfo[7].equals("5")) {
                        graphics.setColor(128, 128, 128);
                    }
                    graphics.drawString(myInfo == null ? "\u672a\u77e5" : myInfo[0], 36, 23, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(new StringBuffer().append(myInfo == null ? "0" : myInfo[6]).append("\u7ea7").toString(), 36, 34, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(new StringBuffer().append(myInfo == null ? "0" : myInfo[2]).append("\u5206").toString(), 36, 45, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(new StringBuffer().append("\u80dc:").append(playerScores[board.myIndex]).toString(), 36, 56, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0, 0, 0);
                    if (opponentInfo != null && opponentInfo[7].equals("5")) {
                        graphics.setColor(128, 128, 128);
                    }
                    graphics.drawString(opponentInfo == null ? "\u672a\u77e5" : opponentInfo[0], 82, 23, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(new StringBuffer().append(opponentInfo == null ? "0" : opponentInfo[6]).append("\u7ea7").toString(), 82, 34, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(new StringBuffer().append(opponentInfo == null ? "0" : opponentInfo[2]).append("\u5206").toString(), 82, 45, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(new StringBuffer().append("\u80dc:").append(playerScores[board.opponentIndex]).toString(), 82, 56, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("*\u6309\u5f00\u59cb\u952e\u5f00\u59cb", Main.screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER);
                }
                // A notice sprite appears in the bottom-left corner while the client holds any
                // notices.
                if (client.notices.size() > 0) {
                    SpriteDrawer.drawSprite(graphics, 210, -1, 3, Main.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                }
                midlet.paintOverlay(this, graphics);
                // Partial painting starts only after a frame completes. If an exception is caught
                // below, framePainted stays false and the next paint redraws everything.
                if (!framePainted) {
                    framePainted = true;
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Maps a cell to pixels at 7 px per cell with a (1, 5) offset, so cell (3, 3) starts at (22,
     * 26). Values 1 and 2 draw different stone sprites; any other value draws nothing. The last
     * move gets a 3-pixel cross centred at (left + 3, top + 3): white on value 1, black on value
     * 2.
     */
    public void drawCell(Graphics graphics, int x, int y, int value) {
        int left = 1 + 7 * x;
        int top = 5 + 7 * y;
        if (value == 1) {
            SpriteDrawer.drawSprite(graphics, 1001, -1, left, top, Graphics.TOP | Graphics.LEFT);
            if (lastMoveX == x && lastMoveY == y) {
                graphics.setColor(255, 255, 255);
                graphics.drawLine(left + 2, top + 3, left + 4, top + 3);
                graphics.drawLine(left + 3, top + 2, left + 3, top + 4);
                graphics.setColor(0, 0, 0);
            }
        }
        if (value == 2) {
            graphics.setColor(0, 0, 0);
            SpriteDrawer.drawSprite(graphics, 1002, -1, left, top, Graphics.TOP | Graphics.LEFT);
            if (lastMoveX == x && lastMoveY == y) {
                graphics.drawLine(left + 2, top + 3, left + 4, top + 3);
                graphics.drawLine(left + 3, top + 2, left + 3, top + 4);
            }
        }
    }

    /**
     * drawRect spans width - 1 by height - 1, so the outline covers exactly width by height
     * pixels. A 7x7 call outlines one whole cell.
     */
    private void drawHighlightRect(int x, int y, int width, int height, int color, Graphics graphics) {
        graphics.setColor(255, 0, 255);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * The help and menu keys still work in mode 6; only cursor and move handling stop there. Every
     * key ends with a full repaint that is serviced right away. On devices without repeat events,
     * the press is passed to keyHandler.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_POUND) {
            midlet.openHelp();
        }
        if (keyCode == KEY_STAR || keyCode == -7) {
            midlet.onMenuKey();
        }
        if (client.gameMode == 6) {
            return;
        }
        // The cursor is clamped to 0..14.
        switch (this.getGameAction(keyCode)) {
            case UP: {
                if (cursorY < 1) break;
                cursorY--;
                break;
            }
            case DOWN: {
                if (cursorY >= 14) break;
                ++cursorY;
                break;
            }
            case LEFT: {
                if (cursorX < 1) break;
                --cursorX;
                break;
            }
            case RIGHT: {
                if (cursorX >= 14) break;
                ++cursorX;
                break;
            }
            case FIRE: {
                // A move needs this player's turn, state 1, no pending reset and a mode other than
                // 6.
                if (!board.isMyTurn() || gameState != 1 || pendingReset || client.gameMode == 6) break;
                int x = cursorX;
                int y = cursorY;
                // The stone is placed before the check. wasCellTaken then reports whether that
                // placement hit an occupied cell.
                board.placeStone(x, y);
                lastMoveX = x;
                lastMoveY = y;
                // A move on a taken cell changes nothing and is not sent.
                if (board.wasCellTaken()) break;
                // Stops this player's countdown as soon as a move is made, so TICK cannot time out
                // a turn that is already played.
                turnCountdown = -1;
                this.sendMove(x, y);
                // On a winning move the server is told first, then the round is settled locally
                // with the opponent as loser, which scores the win to this player's index.
                if (!board.isWinningMove(x, y)) break;
                client.sendGameWon();
                this.settleGameAsWin(board.opponentIndex, "");
            }
        }
        this.invalidatePaint();
        this.repaint();
        this.serviceRepaints();
        if (!this.hasRepeatEvents()) {
            this.keyHandler.press(this.getGameAction(keyCode));
        }
    }

    /**
     * Pairs with the press passed to keyHandler, again only on devices without repeat events.
     */
    protected void keyReleased(int keyCode) {
        if (!this.hasRepeatEvents()) {
            this.keyHandler.release(this.getGameAction(keyCode));
        }
    }

    /**
     * Starts the shared timer. The first TICK runs after one second and then every second, each
     * calling handleTimerTask.
     */
    public GomokuCanvas() {
        this.keyHandler = new KeyRepeatHandler(this);
        backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 1);
        timer = new Timer();
        timer.scheduleAtFixedRate(new GameTimerTask(this, GameTimerTask.TICK, null, null), 1000, 1000);
    }

    /**
     * Empties the list by deleting index 0 once for each original entry. Mode 6 gets three entries
     * mapped to ids 4, 5 and 6; otherwise seven entries map to ids 0 to 6 in order.
     */
    public void rebuildMenu() {
        int size = midlet.menuList.size();
        for (int i = 0; i < size; ++i) {
            midlet.menuList.delete(0);
        }
        if (client.gameMode == 6) {
            midlet.menuList.insert(0, "\u7528\u6237\u5217\u8868", null);
            midlet.menuList.insert(1, "\u804a\u5929", null);
            midlet.menuList.insert(2, "\u79bb\u5f00\u6e38\u620f", null);
            menuActionIds[0] = 4;
            menuActionIds[1] = 5;
            menuActionIds[2] = 6;
        } else {
            midlet.menuList.insert(0, "\u5f00\u59cb", null);
            midlet.menuList.insert(1, "\u8bf7\u6c42\u6094\u68cb", null);
            midlet.menuList.insert(2, "\u81ea\u52a8\u8ba4\u8f93", null);
            midlet.menuList.insert(3, "\u8bf7\u6c42\u548c\u68cb", null);
            midlet.menuList.insert(4, "\u7528\u6237\u5217\u8868", null);
            midlet.menuList.insert(5, "\u804a\u5929", null);
            midlet.menuList.insert(6, "\u79bb\u5f00\u6e38\u620f", null);
            menuActionIds[0] = 0;
            menuActionIds[1] = 1;
            menuActionIds[2] = 2;
            menuActionIds[3] = 3;
            menuActionIds[4] = 4;
            menuActionIds[5] = 5;
            menuActionIds[6] = 6;
        }
        // Removing the back command before adding it keeps repeated rebuilds from piling up
        // duplicate commands.
        midlet.menuList.removeCommand(backCommand);
        midlet.menuList.addCommand(backCommand);
    }

    /**
     * The send is deferred 50 ms onto the shared timer's thread, so the caller returns before the
     * network call runs. Codes are handled in handleTimerTask under messageLock, and codes 6 to 9
     * send the prebuilt message stored under "m".
     */
    public void scheduleSend(int code, String message) {
        // Parameters are attached only when a message is given. handleTimerTask treats a missing
        // "m" as an empty string.
        Hashtable params = new Hashtable();
        GameTimerTask task;
        if (message != null) {
            params.put("m", message);
            task = new GameTimerTask(this, GameTimerTask.COMMAND, String.valueOf(code), params);
        } else {
            task = new GameTimerTask(this, GameTimerTask.COMMAND, String.valueOf(code), null);
        }
        timer.schedule(task, 50L);
    }

    /**
     * Reacts to list selections only while the midlet's menu type is "gamemenu", dispatching on
     * the action id stored for the selected position. The back command simply returns to the game
     * with a full repaint.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND && midlet.menuType.equals("gamemenu")) {
            int index = midlet.menuList.getSelectedIndex();
            // Leaving is ignored while waiting. In a round still in play (outside mode 6) a
            // confirmation dialog tagged "leavegame" opens; otherwise code 1 sends the leave and
            // this screen is deactivated.
            if (menuActionIds[index] == 6) {
                if (!this.isWaiting()) {
                    if (!this.canLeave() && client.gameMode != 6) {
                        midlet.showDialog("\u786e\u8ba4", "\u6e38\u620f\u5c1a\u672a\u7ed3\u675f\n\u5c06\u4f1a\u88ab\u53cc\u500d\u6263\u5206\n\u662f\u5426\u5f3a\u884c\u9000\u51fa\u6e38\u620f", "\u662f", "\u5426", "leavegame", false, 10);
                    } else {
                        midlet.toast.show("..\u6b63\u5728\u9000\u51fa\u6e38\u620f..");
                        this.scheduleSend(1, null);
                        this.deactivate();
                    }
                }
            }
            if (menuActionIds[index] == 0) {
                // canStart is true in states 0 and 3 with no pending reset; waitForOpponent then
                // pings and moves to state -2.
                if (this.canStart()) {
                    this.waitForOpponent();
                }
                midlet.returnToGame();
            }
            if (menuActionIds[index] == 1) {
                // An undo request is sent only in state 1. Code 3 runs requestRollback on the
                // timer thread.
                if (gameState == 1) {
                    this.scheduleSend(3, null);
                }
                this.invalidatePaint();
                midlet.returnToGame();
            }
            if (menuActionIds[index] == 2) {
                // Surrender settles the round locally as a win for the opponent first, then queues
                // code 4, which sends 2018 with this player's id.
                if (gameState == 1) {
                    this.settleGameAsLoss(board.opponentIndex, "\u81ea\u52a8\u8ba4\u8f93\uff01");
                    this.scheduleSend(4, null);
                    this.repaint();
                }
                this.invalidatePaint();
                midlet.returnToGame();
            }
            if (menuActionIds[index] == 3) {
                if (gameState == 1) {
                    this.scheduleSend(5, null);
                }
                this.invalidatePaint();
                midlet.returnToGame();
            }
            if (menuActionIds[index] == 4) {
                // chatMode tells the midlet whether the user list or the chat follows.
                midlet.chatMode = false;
                midlet.showUserList();
            }
            if (menuActionIds[index] == 5) {
                midlet.chatMode = true;
                midlet.prepareChat();
                midlet.showChat();
            }
        }
        if (command == backCommand) {
            this.invalidatePaint();
            midlet.returnToGame();
        }
    }

    public void setup(GameClient gameClient, Main main) {
        client = gameClient;
        midlet = main;
        // Clears the board to 15x15; the player indexes are set later in resetBoard.
        board.reset(15, 15);
    }

    public void onIdle(int n) {
    }

    /**
     * Code 8 sends the move as text: cell (3, 7) becomes "2014?x=3&y=7&\n". The same code 2014
     * arriving from the server places the opponent's stone in handleServerCommand.
     */
    public void sendMove(int x, int y) {
        this.scheduleSend(8, new StringBuffer().append("2014?x=").append(x).append("&y=").append(y).append("&\n").toString());
    }

    /**
     * Queued as code 12 by TICK when the countdown reaches zero. It reports this player's id with
     * code 2015.
     */
    public void sendTimeout() {
        this.scheduleSend(9, new StringBuffer().append("2015?p=").append(client.myId).append("\n").toString());
    }

    public void requestDraw() {
        // The countdown is frozen while an undo or draw request is outstanding; replies 2017
        // and 2019 clear it.
        requestPending = true;
        client.send("2020?\n");
    }

    public void sendSurrender() {
        // Runs on the timer thread through code 4. The server answers the opponent with 2018,
        // which handleServerCommand settles as a win.
        client.send(new StringBuffer().append("2018?p=").append(client.myId).append("\n").toString());
    }

    public void requestRollback() {
        requestPending = true;
        client.send("2016?\n");
    }

    /**
     * Answers the dialogs opened for server codes 2016 and 2020. A yes becomes r=1 in the 2017 or
     * 2019 reply, sent through codes 6 and 7.
     */
    public void onDialogResult(String tag, boolean yes) {
        if (tag.equals("game_rollback")) {
            this.scheduleSend(6, new StringBuffer().append("2017?r=").append(yes ? "1" : "0").append("\n").toString());
        }
        if (tag.equals("game_peace")) {
            this.scheduleSend(7, new StringBuffer().append("2019?r=").append(yes ? "1" : "0").append("\n").toString());
        }
    }

    /**
     * Derives the player indexes from the client id: "1" gives index 0 and "2" gives index 1,
     * while mode 6 always uses index 0. With an empty or null id the previous indexes are kept.
     * The board and last-move marker are cleared, and a full repaint is forced.
     */
    public void resetBoard() {
        synchronized (paintLock) {
            if (client.myId != null && !client.myId.equals("")) {
                if (client.gameMode == 6) {
                    board.myIndex = 0;
                } else {
                    board.myIndex = Integer.parseInt(client.myId) - 1;
                }
                if (board.myIndex == 0) {
                    board.opponentIndex = 1;
                } else {
                    board.opponentIndex = 0;
                }
            }
            board.reset(15, 15);
            lastMoveX = -1;
            lastMoveY = -1;
            framePainted = false;
        }
    }

    public void activate() {
        if (!active) {
            active = true;
        }
    }

    public void deactivate() {
        active = false;
    }

    public void sendInitData() {
        // State -1 lasts until the server's state code arrives, which applyStateCode accepts from
        // -1.
        gameState = -1;
        client.sendData("gameinidata", null, null);
    }

    @Override
    public void run() {
    }

    /**
     * The index other than loser wins, so any loser other than 0 makes index 0 the
     * winner.
     */
    public void settleGameAsWin(int loser, String text) {
        if (text != null && !text.equals("")) {
            this.setStatusText(text);
        } else {
            this.setStatusText("\u606d\u559c\uff01\u4f60\u8d62\u4e86\uff01");
        }
        turnCountdown = -1;
        // For example, loser 1 leaves winner 0, so playerScores[0] rises by one and playerWon
        // becomes {true, false}.
        int winner = 0;
        if (loser == 0) {
            winner = 1;
        }
        // Code 10 sends "gameenddata" about 50 ms later on the timer thread, after the flags below
        // are already set.
        this.scheduleSend(10, null);
        playerWon[winner] = true;
        playerWon[loser] = false;
        gameState = 3;
        ++playerScores[winner];
        ++roundCount;
        scoreChanged = true;
    }

    /**
     * The winner scores and its playerWon flag is set.
     */
    public void settleGameAsLoss(int winner, String text) {
        if (text != null && !text.equals("")) {
            this.setStatusText(text);
        } else {
            this.setStatusText("\u5bf9\u4e0d\u8d77\uff0c\u4f60\u8f93\u4e86\uff01");
        }
        turnCountdown = -1;
        // With winner 1, loser becomes 0. Code 11 sends the same "gameenddata" as code 10.
        int loser = 0;
        if (winner == 0) {
            loser = 1;
        }
        ++playerScores[winner];
        ++roundCount;
        gameState = 3;
        playerWon[winner] = true;
        playerWon[loser] = false;
        this.scheduleSend(11, null);
        scoreChanged = true;
    }

    /**
     * No win count changes, only roundCount, so the draw figure in the score strip goes up by one.
     */
    public void settleDraw() {
        turnCountdown = -1;
        gameState = 3;
        playerWon[0] = false;
        playerWon[1] = false;
        this.scheduleSend(11, null);
        ++roundCount;
        scoreChanged = true;
    }

    public void setStatusText(String text) {
        statusText = text;
    }

    public void handleTimerTask(int type, String arg, Hashtable params) {
        // The countdown moves only while it is positive. When it reaches zero, the timeout is sent
        // and the round is lost to the opponent; settleGameAsLoss sets it to -1, so this fires
        // once. At 10 or below, each tick forces a full repaint.
        if (type == GameTimerTask.TICK) {
            if (turnCountdown > 0) {
                if (!requestPending) {
                    --turnCountdown;
                }
                if (turnCountdown == 0) {
                    this.scheduleSend(12, null);
                    this.settleGameAsLoss(board.opponentIndex, "\u843d\u5b50\u8d85\u65f6\uff01\u4f60\u8f93\u4e86\uff01");
                }
                if (turnCountdown <= 10) {
                    this.invalidatePaint();
                }
                this.repaint();
                this.serviceRepaints();
            }
        } else if (type == GameTimerTask.COMMAND) {
            // The task argument is the code passed to scheduleSend. Each send below happens while
            // messageLock is held.
            int code = Integer.parseInt(arg);
            synchronized (messageLock) {
                String message = "";
                if (params != null) {
                    message = (String)params.get("m");
                    if (message == null) {
                        message = "";
                    }
                }
                // Codes 1, 2 and 10 to 12 call the client or this class directly; codes 3 to 5
                // call the request methods; codes 6 to 9 send the prebuilt message.
                if (code == 1) {
                    client.sendLeave(true);
                } else if (code == 2) {
                    client.sendReady();
                } else if (code == 3) {
                    this.requestRollback();
                } else if (code == 4) {
                    this.sendSurrender();
                } else if (code == 5) {
                    this.requestDraw();
                } else if (code == 6 || code == 7 || code == 8 || code == 9) {
                    client.send(message);
                } else if (code == 10) {
                    client.sendData("gameenddata", null, null);
                } else if (code == 11) {
                    client.sendData("gameenddata", null, null);
                } else if (code == 12) {
                    this.sendTimeout();
                }
            }
        }
    }

    public void handleServerCommand(int code, RequestParams requestParams) {
        // Nothing is handled while paused. Every handled code ends with a full repaint that is
        // serviced immediately.
        if (this.isPaused()) {
            return;
        }
        switch (code) {
            case 2014: {
                // Opponent's move. Coordinates outside the board are dropped before anything
                // changes.
                int x = Integer.parseInt(requestParams.getParam("x"));
                int y = Integer.parseInt(requestParams.getParam("y"));
                if (!GomokuCanvas.isOnBoard(x, y)) break;
                board.placeStone(x, y);
                lastMoveX = x;
                lastMoveY = y;
                // Receiving the opponent's move restarts this player's 60-second turn, but only in
                // state 1 and never in mode 6.
                if (gameState != 1 || client.gameMode == 6) break;
                turnCountdown = 60;
                break;
            }
            case 2006: {
                // p is a 1-based seat, so p "2" gives index 1. Out-of-range values are ignored.
                int winner = Integer.parseInt(requestParams.getParam("p")) - 1;
                if (!GomokuCanvas.isPlayerIndex(winner)) break;
                this.settleGameAsLoss(winner, "");
                break;
            }
            case 2010: {
                // A full resync: state s (missing becomes "0"), win counts w1 and w2, whose turn
                // c, stone values c0 and c1, and an optional move list cm that rebuilds the board
                // from scratch.
                String state = requestParams.getParam("s");
                if (state == null || state.equals("")) {
                    state = "0";
                }
                this.applyStateCode(state);
                playerScores[0] = Integer.parseInt(requestParams.getParam("w1"));
                playerScores[1] = Integer.parseInt(requestParams.getParam("w2"));
                board.turn = Integer.parseInt(requestParams.getParam("c"));
                board.stones[0] = Integer.parseInt(requestParams.getParam("c0"));
                board.stones[1] = Integer.parseInt(requestParams.getParam("c1"));
                String moves = requestParams.getParam("cm");
                if (moves != null) {
                    board.reset(15, 15);
                    // each move is encoded as two-digit x followed by two-digit y
                    for (int i = 0; i < moves.length() / 4; ++i) {
                        int x = Integer.parseInt(moves.substring(i * 4, i * 4 + 2));
                        int y = Integer.parseInt(moves.substring(i * 4 + 2, i * 4 + 4));
                        if (!GomokuCanvas.isOnBoard(x, y)) continue;
                        // Moves alternate between values 1 and 2, starting with 1: "03070708"
                        // places 1 at (3, 7) and 2 at (7, 8). Characters beyond the last full
                        // group of four are ignored.
                        board.setStone(x, y, i % 2 + 1);
                    }
                }
                // In state 1 the countdown restarts at 60 only when c names this player and the
                // mode is not 6; otherwise it stops.
                if (gameState == 1) {
                    if (board.turn == board.myIndex) {
                        if (client.gameMode != 6) {
                            turnCountdown = 60;
                        } else {
                            turnCountdown = -1;
                        }
                    } else {
                        turnCountdown = -1;
                    }
                }
                scoreChanged = true;
                this.invalidatePaint();
                break;
            }
            case 2015: {
                // p names the seat that timed out, and the other index is scored the win.
                int loser = Integer.parseInt(requestParams.getParam("p")) - 1;
                if (!GomokuCanvas.isPlayerIndex(loser)) break;
                this.settleGameAsWin(loser, "\u5bf9\u65b9\u8d85\u65f6\uff01\u4f60\u8d62\u4e86\uff01");
                this.repaint();
                this.serviceRepaints();
                break;
            }
            case 2016: {
                // Asks the local player to accept an undo. The answer goes back as 2017 through
                // onDialogResult.
                midlet.showDialog("\u786e\u8ba4", "\u5bf9\u65b9\u60f3\u6094\u68cb\uff0c\u540c\u610f\u5417\uff1f", "\u662f", "\u5426", "game_rollback", false, 10);
                break;
            }
            case 2017: {
                // Reply to this player's undo request, with r "1" meaning accepted. No cells
                // change here.
                if (requestParams.getParam("r").equals("1")) {
                    midlet.showAlert("\u901a\u544a", "\u6094\u68cb\u5230\u4e0a\u4e00\u6b65", null, AlertType.INFO, 2000);
                } else {
                    midlet.showAlert("\u901a\u544a", "\u5bf9\u65b9\u62d2\u7edd\u6094\u68cb", null, AlertType.INFO, 2000);
                }
                this.invalidatePaint();
                requestPending = false;
                break;
            }
            case 2018: {
                int loser = Integer.parseInt(requestParams.getParam("p")) - 1;
                if (!GomokuCanvas.isPlayerIndex(loser)) break;
                this.settleGameAsWin(loser, "\u5bf9\u65b9\u8ba4\u8f93\uff01\u4f60\u8d62\u4e86\uff01");
                break;
            }
            case 2019: {
                // Reply to this player's draw request. Only r "1" settles a draw.
                if (requestParams.getParam("r").equals("1")) {
                    this.settleDraw();
                } else {
                    midlet.showAlert("\u901a\u544a", "\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb", null, AlertType.INFO, 2000);
                }
                this.invalidatePaint();
                requestPending = false;
                break;
            }
            case 2020: {
                // Asks the local player to accept a draw. The answer goes back as 2019 through
                // onDialogResult.
                midlet.showDialog("\u786e\u8ba4", "\u5bf9\u65b9\u60f3\u548c\u68cb\u68cb\uff0c\u540c\u610f\u5417\uff1f", "\u662f", "\u5426", "game_peace", false, 10);
            }
        }
        this.invalidatePaint();
        this.repaint();
        this.serviceRepaints();
    }

    public void invalidatePaint() {
        framePainted = false;
    }

    private static boolean isOnBoard(int x, int y) {
        return x >= 0 && x < 15 && y >= 0 && y < 15;
    }

    /**
     * Valid player indexes are 0 and 1, the length of playerScores.
     */
    private static boolean isPlayerIndex(int p) {
        return p >= 0 && p < playerScores.length;
    }

    public void restartGame() {
        // pendingReset hides the cursor and blocks moves until cancelPending clears it. The
        // round is abandoned, so its countdown stops.
        pendingReset = true;
        turnCountdown = -1;
        // After the reset, sendInitData puts the state at -1 until the server replies.
        this.resetBoard();
        this.sendInitData();
    }

    public void cancelPending() {
        framePainted = false;
        pendingReset = false;
        this.repaint();
    }

    public boolean isWaiting() {
        return gameState == -1 || gameState == -2;
    }

    /**
     * A new round can start only from state 0 or 3.
     */
    public boolean canStart() {
        return (gameState == 0 || gameState == 3) && !pendingReset;
    }

    public boolean canLeave() {
        // Leaving skips the confirmation dialog in states 0, 3 and -1, or while a reset is
        // pending.
        return gameState == 0 || gameState == 3 || gameState == -1 || pendingReset;
    }

    public void waitForOpponent() {
        // Code 2 sends the ready message on the timer thread, while the state switches to -2
        // immediately.
        this.scheduleSend(2, null);
        gameState = -2;
        framePainted = false;
        this.repaint();
    }

    public void resetSession() {
        this.resetBoard();
        this.sendInitData();
    }

    public void startGame() {
        // Ignored in states -1, 1 and 2. From 0, -2 or 3 a new round begins on a cleared board.
        if (gameState == -1 || gameState == 1 || gameState == 2) {
            return;
        }
        gameState = 1;
        framePainted = false;
        this.resetBoard();
        // Stone values swap each round: {1, 2} becomes {2, 1}. The player holding value 1 moves
        // first, so here turn becomes 1.
        if (board.stones[0] == 1) {
            board.stones[0] = 2;
            board.stones[1] = 1;
        } else {
            board.stones[0] = 1;
            board.stones[1] = 2;
        }
        if (board.stones[0] == 1) {
            board.turn = 0;
        } else {
            board.turn = 1;
        }
        // Only the player to move starts with a 60-second countdown.
        if (board.turn == board.myIndex) {
            turnCountdown = 60;
        } else {
            turnCountdown = -1;
        }
        this.repaint();
    }

    public boolean isPaused() {
        // Returns false only when client.connected and active are both true; paint and server
        // commands run only in that case.
        return !client.connected || !active;
    }

    public void setExitPending() {
        exitPending = true;
    }

    static {
        // Initial state: -1 with no reset pending, zero scores, the cursor at centre (7, 7), a
        // stopped countdown and no last move.
        pendingReset = false;
        framePainted = false;
        playerWon = new boolean[]{false, false};
        playerScores = new int[]{0, 0};
        roundCount = 0;
        menuActionIds = new byte[10];
        backgroundRgb = new int[]{255, 255, 200};
        cursorX = 7;
        cursorY = 7;
        exitPending = false;
        paintLock = new Object();
        messageLock = new Object();
        gameState = -1;
        board = new Board(15, 15);
        turnCountdown = -1;
        statusText = "";
        active = false;
        scoreChanged = false;
        requestPending = false;
        lastMoveX = -1;
        lastMoveY = -1;
    }
}
