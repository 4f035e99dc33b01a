package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Harness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeaveJobTest {

    @Test
    public void leaveFreesTheSeatAndEndsTheClient() throws Exception {
        start();
        send("seat?t=1&id=1&m=0");
        expect("gameinidata?");
        // The opponent leaves during a round: back to waiting until a new one sits.
        round();
        send("left?s=2");
        expect("gameinidata?");
        assertEquals(-1, GomokuCanvas.gameState);
        assertEquals(-1, GomokuCanvas.turnCountdown);
        infoScreen(1, 2);
        // Outside a round the menu leaves at once.
        menu(6);
        expect("leave?f=1");
        // Seated again, so the connection goes on.
        send("seat?t=1&id=1&m=0");
        expect("gameinidata?");
        command("\u8fd4\u56de");
        // During a round it asks first.
        round();
        menu(6);
        awaitScreen("\u786e\u8ba4");
        command("\u662f");
        expect("leave?f=1");
        socket.close();
        await(() -> MIDletBridge.getCurrentMIDlet() != GomokuCanvas.midlet);
    }
}
