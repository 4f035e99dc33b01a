/*
 * Checks Board without the emulator. Five or more in a row wins in each of the four directions,
 * four does not, and a stone of another value breaks the line. A taken cell leaves both the board
 * and the turn as they were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

    @Test
    public void fiveOrMoreInARowWinsInEachDirectionAndFourDoesNot() {
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : directions) {
            Board board = new Board(15, 15);
            for (int i = 0; i < 4; ++i) {
                // Four stones from (5,7) along d. For d = {1,-1} they are (5,7), (6,6), (7,5) and
                // (8,4), all on the board.
                board.setStone(5 + i * d[0], 7 + i * d[1], 1);
            }
            assertFalse(board.isWinningMove(5, 7));
            // The fifth stone closes the gap at the far end; the check runs through the middle.
            board.setStone(5 + 4 * d[0], 7 + 4 * d[1], 1);
            assertTrue(board.isWinningMove(5 + 2 * d[0], 7 + 2 * d[1]));
            board.setStone(5 + 5 * d[0], 7 + 5 * d[1], 1);
            assertTrue(board.isWinningMove(5, 7));
        }
        Board board = new Board(15, 15);
        for (int i = 0; i < 4; ++i) {
            board.setStone(i, 0, 1);
        }
        // A fifth stone of value 2: the check at (4,0) counts only stones of value 2, so the run
        // there is one.
        board.setStone(4, 0, 2);
        assertFalse(board.isWinningMove(4, 0));
    }

    @Test
    public void placeStonePassesTheTurnAndATakenCellChangesNothing() {
        Board board = new Board(15, 15);
        // Stones swapped and turn 1 with myIndex 0. Seat 1 places value 1, then the turn passes to
        // 0, which is this seat.
        board.stones[0] = 2;
        board.stones[1] = 1;
        board.turn = 1;
        board.placeStone(3, 4);
        assertEquals(1, board.cells()[3][4]);
        assertEquals(0, board.turn);
        assertTrue(board.isMyTurn());
        assertFalse(board.wasCellTaken());
        board.placeStone(3, 4);
        assertTrue(board.wasCellTaken());
        assertEquals(1, board.cells()[3][4]);
        assertEquals(0, board.turn);
        // reset clears both the cells and the taken flag.
        board.reset(15, 15);
        assertEquals(0, board.cells()[3][4]);
        assertFalse(board.wasCellTaken());
    }
}
