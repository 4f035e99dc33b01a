package unnamed;

/**
 * The 15x15 board: cells hold 0 when empty, else the stone value of the seat that played there.
 * Seat indices are 0 and 1; stones[i] is the stone value of seat i and turn is the seat to move.
 */
public class Board {
    public int side;
    public int myIndex = 0;
    public int opponentIndex = 1;
    public int turn;
    public final int[] stones = new int[]{1, 2};
    private int[][] cells;
    private boolean cellTaken;

    public Board(int w, int h) {
        this.reset(w, h);
    }

    public int[][] cells() {
        return this.cells;
    }

    public synchronized void reset(int w, int h) {
        this.cells = new int[w][h];
        this.cellTaken = false;
    }

    public synchronized void setStone(int x, int y, int v) {
        this.cells[x][y] = v;
    }

    /**
     * Puts the stone of the seat to move on an empty cell and passes the turn. A taken cell
     * changes nothing and makes wasCellTaken true until the next placeStone.
     */
    public synchronized void placeStone(int x, int y) {
        this.cellTaken = this.cells[x][y] != 0;
        if (this.cellTaken) return;
        this.cells[x][y] = this.stones[this.turn];
        this.turn = 1 - this.turn;
    }

    public boolean wasCellTaken() {
        return this.cellTaken;
    }

    public boolean isMyTurn() {
        return this.turn == this.myIndex;
    }

    /**
     * True when the stone at (x, y) has five or more in a row through it, across, down or on
     * either diagonal.
     */
    public synchronized boolean isWinningMove(int x, int y) {
        int v = this.cells[x][y];
        if (v == 0) return false;
        int[][] directions = new int[][]{{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int d = 0; d < 4; ++d) {
            int count = 1 + this.countFrom(x, y, directions[d][0], directions[d][1], v)
                    + this.countFrom(x, y, -directions[d][0], -directions[d][1], v);
            if (count >= 5) return true;
        }
        return false;
    }

    private int countFrom(int x, int y, int dx, int dy, int v) {
        int count = 0;
        x += dx;
        y += dy;
        while (x >= 0 && x < this.cells.length && y >= 0 && y < this.cells[x].length && this.cells[x][y] == v) {
            ++count;
            x += dx;
            y += dy;
        }
        return count;
    }
}
