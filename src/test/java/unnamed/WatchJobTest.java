/*
 * Runs a client that is seated as a watcher against the harness and sends it game data with two
 * stones already placed. It then checks that moves from both sides land on the board. It also
 * checks that keys neither move the cursor nor start a countdown, that the menu opens with three
 * items and closes, and that a win message ends the game with one end-data reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WatchJobTest {

    @Test
    public void watcherSeesBothSidesMovesWithNoCursorAndTheWinner() throws Exception {
        start();
        send("seat?t=1&id=3&m=6");
        expect("gameinidata?");
        send("user?s=1&u=player1,0,0,0,0,0,1,0,0,0,0,0", "user?s=2&u=player2,0,0,0,0,0,1,0,0,0,0,0",
                "2010?s=1&w1=0&w2=0&c=0&c0=1&c1=2&cm=07070808");
        await(() -> GomokuCanvas.gameState == 1);
        Board board = board();
        assertEquals(1, board.cells()[7][7]);
        assertEquals(2, board.cells()[8][8]);
        // Stones keep alternating after the preloaded moves, so the next move is stone 1 and the
        // one after is stone 2.
        send("2014?x=9&y=9&");
        await(() -> board.cells()[9][9] == 1);
        send("2014?x=3&y=3&");
        await(() -> board.cells()[3][3] == 2);
        // No countdown runs for a watcher, and the keys move no cursor and place no stone.
        assertEquals(-1, GomokuCanvas.turnCountdown);
        int x = GomokuCanvas.cursorX;
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.FIRE);
        assertEquals(x, GomokuCanvas.cursorX);
        key(42);
        await(() -> display().getCurrent() == GomokuCanvas.midlet.menuList);
        assertEquals(3, GomokuCanvas.midlet.menuList.size());
        command("\u8fd4\u56de");
        await(() -> display().getCurrent() == canvas);
        // p is 1-based, so p=2 sets playerWon[1].
        send("2006?p=2");
        await(() -> GomokuCanvas.gameState == 3);
        assertTrue(GomokuCanvas.playerWon[1]);
        expect("gameenddata?");
        // The end data is the last thing the watcher sends.
        expectNothingSent();
    }
}
