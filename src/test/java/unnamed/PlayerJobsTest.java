/*
 * Drives the MIDlet end to end through Harness. The test plays the server and the opponent over
 * the socket and presses keys and commands in the emulator. It checks the lines the client sends
 * and the game screen's static state. One emulator and connection serve every test, so most tests
 * first bring the game to a known point with round() or infoScreen().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a seated player; the test is the server and the opponent, the MIDlet sits in seat 1.
 */
public class PlayerJobsTest {

    @BeforeClass
    public static void seat() throws Exception {
        // A seat message makes the client ask for the game data, so the gameinidata? line shows it
        // took the seat at table 1.
        start();
        send("seat?t=1&id=1&m=0");
        expect("gameinidata?");
    }

    @Test
    public void startShowsPleaseWaitThenTheInfoScreen() throws Exception {
        // Seat 2 leaves, the client asks for the data again and goes back to waiting at gameState
        // -1.
        send("left?s=2");
        expect("gameinidata?");
        assertEquals(-1, GomokuCanvas.gameState);
        send("user?s=2&u=player2,0,0,0,0,0,1,0,0,0,0,0");
        // A 2010 with no s counts as s=0.
        send("2010?w1=0&w2=3&c=0&c0=1&c1=2&cm=");
        await(() -> GomokuCanvas.gameState == 0);
        // w2 is the opponent's score: w2=3 gives playerScores[1] == 3.
        assertEquals(3, GomokuCanvas.playerScores[1]);
        // With a seat empty the info screen is still drawn in full, with placeholder text.
        send("left?s=2");
        expect("gameinidata?");
        send("2010?w1=0&w2=4&c=0&c0=1&c1=2&cm=");
        await(() -> GomokuCanvas.playerScores[1] == 4);
        // Repaints on each try until the canvas reports a painted frame, up to 250 tries 20 ms
        // apart.
        await(() -> {
            canvas.repaint();
            return GomokuCanvas.framePainted;
        });
    }

    @Test
    public void startRoundWaitsForBothAndSwapsStonesEachRound() throws Exception {
        // c0=1 and c1=2 give this seat stone 2 and give the opponent the first move, the reverse
        // of round().
        infoScreen(1, 2);
        menu(0);
        expect("ready?");
        assertEquals(-2, GomokuCanvas.gameState);
        send("start?");
        await(() -> GomokuCanvas.gameState == 1);
        Board board = board();
        assertEquals(2, board.stones[0]);
        assertEquals(1, board.turn);
        assertEquals(-1, GomokuCanvas.turnCountdown);
        // The opponent gives up, which ends the round and makes the client ask for the end data.
        send("2018?p=2");
        expect("gameenddata?");
        menu(0);
        expect("ready?");
        send("start?");
        // The next round swaps the stones: this seat holds 1, moves first and has 60 on its
        // countdown.
        await(() -> board.stones[0] == 1);
        assertEquals(0, board.turn);
        assertEquals(60, GomokuCanvas.turnCountdown);
    }

    @Test
    public void playMovesTheCursorOnTheBoardAndPlacesOnOwnTurn() throws Exception {
        round();
        Board board = board();
        // The cursor is set straight through the static fields. From x=1, two LEFTs stop at the
        // edge, x=0.
        GomokuCanvas.cursorX = 1;
        GomokuCanvas.cursorY = 7;
        gameKey(Canvas.LEFT);
        gameKey(Canvas.LEFT);
        assertEquals(0, GomokuCanvas.cursorX);
        gameKey(Canvas.FIRE);
        // Placing sends the move as 2014 with x and y. The countdown then reads -1 during the
        // opponent's turn.
        expect("2014?x=0&y=7&");
        assertEquals(1, board.cells()[0][7]);
        assertEquals(-1, GomokuCanvas.turnCountdown);
        // Not this seat's turn: FIRE places nothing.
        gameKey(Canvas.UP);
        gameKey(Canvas.FIRE);
        assertEquals(0, board.cells()[0][6]);
        // The opponent's move; off-board coordinates are ignored.
        send("2014?x=15&y=0&", "2014?x=0&y=6&");
        await(() -> board.cells()[0][6] == 2);
        // lastMoveY follows the opponent's move, and this seat's countdown restarts at 60.
        assertEquals(6, GomokuCanvas.lastMoveY);
        assertEquals(60, GomokuCanvas.turnCountdown);
        // A taken cell is refused and the turn stays.
        gameKey(Canvas.FIRE);
        assertEquals(2, board.cells()[0][6]);
        assertEquals(0, board.turn);
        // Had the refused move been sent, its 2014 line would arrive before the gameinidata? this
        // expects.
        expectNothingSent();
    }

    @Test
    public void fiveInARowWinsAndTheOpponentsFiveLoses() throws Exception {
        round();
        long timerThreads = timerThreads();
        for (int x = 0; x < 4; ++x) {
            GomokuCanvas.cursorX = x;
            GomokuCanvas.cursorY = 0;
            gameKey(Canvas.FIRE);
            expect("2014?x=" + x + "&y=0&");
            // The opponent answers in row 5 each time, so the turn comes back while row 0 builds
            // up to four.
            send("2014?x=" + x + "&y=5&");
            final int column = x;
            await(() -> board().cells()[column][5] == 2);
        }
        GomokuCanvas.cursorX = 4;
        gameKey(Canvas.FIRE);
        // The fifth stone at (4,0) completes row 0. Three lines follow in any order: the move, the
        // win report with this seat's id 1, and the end data request.
        expectAll("2014?x=4&y=0&", "2006?p=1", "gameenddata?");
        // The deferred sends run on the game's one timer and leave no thread behind.
        assertEquals(timerThreads, timerThreads());
        assertEquals(3, GomokuCanvas.gameState);
        assertTrue(GomokuCanvas.playerWon[0]);
        assertEquals(1, GomokuCanvas.playerScores[0]);
        assertEquals("\u606d\u559c\uff01\u4f60\u8d62\u4e86\uff01", GomokuCanvas.statusText);
        round();
        // A server player number out of range is ignored.
        send("2006?p=7", "2006?p=2");
        expect("gameenddata?");
        assertEquals(3, GomokuCanvas.gameState);
        assertTrue(GomokuCanvas.playerWon[1]);
        assertEquals(1, GomokuCanvas.playerScores[1]);
        assertEquals("\u5bf9\u4e0d\u8d77\uff0c\u4f60\u8f93\u4e86\uff01", GomokuCanvas.statusText);
    }

    @Test
    public void timeoutLosesTheRoundAndTheOpponentsTimeoutWins() throws Exception {
        round();
        // Cutting the countdown to 2 brings the timeout well inside the socket's 15 s read
        // timeout. The client reports its own timeout as 2015 with p=1.
        GomokuCanvas.turnCountdown = 2;
        expectAll("2015?p=1", "gameenddata?");
        assertEquals(3, GomokuCanvas.gameState);
        assertTrue(GomokuCanvas.playerWon[1]);
        assertEquals("\u843d\u5b50\u8d85\u65f6\uff01\u4f60\u8f93\u4e86\uff01", GomokuCanvas.statusText);
        round();
        // The opponent's timeout, p=2, gives the round to this seat.
        send("2015?p=2");
        expect("gameenddata?");
        assertTrue(GomokuCanvas.playerWon[0]);
    }

    @Test
    public void undoIsAskedAnsweredAndRollsTheBoardBack() throws Exception {
        round();
        // FIRE lands wherever earlier steps left the cursor, and the expected line is built from
        // the same fields.
        gameKey(Canvas.FIRE);
        expect("2014?x=" + GomokuCanvas.cursorX + "&y=" + GomokuCanvas.cursorY + "&");
        menu(1);
        expect("2016?");
        // r=0 refuses the undo, and the client shows an alert with the refusal text.
        send("2017?r=0");
        await(() -> display().getCurrent() instanceof Alert);
        assertEquals("\u5bf9\u65b9\u62d2\u7edd\u6094\u68cb", ((Alert)display().getCurrent()).getString());
        menu(1);
        expect("2016?");
        // r=1 accepts, and the 2010 with s=1 that follows rolls the board back. The cell is empty
        // again, the countdown is 60 and no request is pending.
        send("2017?r=1", "2010?s=1&w1=0&w2=0&c=0&c0=1&c1=2&cm=");
        await(() -> board().cells()[GomokuCanvas.cursorX][GomokuCanvas.cursorY] == 0);
        assertEquals(60, GomokuCanvas.turnCountdown);
        assertFalse(GomokuCanvas.requestPending);
        // The opponent asks: yes, then no answer for 10 s.
        send("2016?");
        awaitScreen("\u786e\u8ba4");
        command("\u662f");
        expect("2017?r=1");
        send("2016?");
        awaitScreen("\u786e\u8ba4");
        // With no answer, the dialog's 10 s timeout answers no, which still falls inside the
        // socket's 15 s read timeout.
        expect("2017?r=0");
    }

    @Test
    public void surrenderLosesTheRoundAndTheOpponentsWins() throws Exception {
        round();
        menu(2);
        expectAll("2018?p=1", "gameenddata?");
        assertTrue(GomokuCanvas.playerWon[1]);
        assertEquals("\u81ea\u52a8\u8ba4\u8f93\uff01", GomokuCanvas.statusText);
        round();
        send("2018?p=2");
        expect("gameenddata?");
        assertTrue(GomokuCanvas.playerWon[0]);
    }

    @Test
    public void drawIsRefusedOrSettledBothWays() throws Exception {
        round();
        menu(3);
        expect("2020?");
        // r=0 refuses the draw: an alert shows, and the round goes on at gameState 1.
        send("2019?r=0");
        await(() -> display().getCurrent() instanceof Alert);
        assertEquals("\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb", ((Alert)display().getCurrent()).getString());
        assertEquals(1, GomokuCanvas.gameState);
        send("2020?");
        awaitScreen("\u786e\u8ba4");
        command("\u662f");
        expect("2019?r=1");
        // After this seat agrees, the server's 2019?r=1 ends the round with no winner.
        send("2019?r=1");
        expect("gameenddata?");
        assertEquals(3, GomokuCanvas.gameState);
        assertFalse(GomokuCanvas.playerWon[0] || GomokuCanvas.playerWon[1]);
    }

    @Test
    public void userListShowsTheSeatedPlayers() throws Exception {
        infoScreen(1, 2);
        menu(4);
        Form form = (Form)awaitScreen("\u7528\u6237\u5217\u8868");
        // Item 1 is seat 2's line, after seat 1's. It holds the name, field 6 of the user string
        // (1) and field 2 (0).
        assertEquals("player2 1\u7ea7 0\u5206\n", ((StringItem)form.get(1)).getText());
        command("\u8fd4\u56de");
        await(() -> display().getCurrent() == canvas);
    }

    @Test
    public void chatIsReadAndSent() throws Exception {
        GameClient client = (GameClient)field("client");
        send("chat?m=player2: hi");
        await(() -> client.notices.size() == 1);
        menu(5);
        Form form = (Form)awaitScreen("\u804a\u5929");
        // Opening the chat moved the unread line into the form and emptied the list.
        assertEquals(0, client.notices.size());
        assertEquals("player2: hi\n", ((StringItem)form.get(form.size() - 1)).getText());
        ((TextField)form.get(0)).setString("hello");
        command("\u53d1\u9001");
        expect("chat?m=hello");
        command("\u8fd4\u56de");
        await(() -> display().getCurrent() == canvas);
    }

    @Test
    public void hashOpensHelpAndBackReturns() throws Exception {
        key(35);
        awaitScreen("\u5e2e\u52a9");
        command("\u8fd4\u56de");
        await(() -> display().getCurrent() == canvas);
    }

    @Test
    public void starOrSoftKeyOpensTheMenuAndBackReturns() throws Exception {
        infoScreen(1, 2);
        // 42 is '*' and -7 is a soft key code; both open the seven-item game menu.
        for (int code : new int[]{42, -7}) {
            key(code);
            await(() -> display().getCurrent() == GomokuCanvas.midlet.menuList);
            assertEquals(7, GomokuCanvas.midlet.menuList.size());
            command("\u8fd4\u56de");
            await(() -> display().getCurrent() == canvas);
        }
    }

    /**
     * java.util.Timer threads are named Timer-N by default, so this counts the live timers.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
