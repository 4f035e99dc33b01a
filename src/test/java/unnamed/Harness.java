package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts main.Main in MicroEmulator's Headless runner with a JAD whose Server-URL is a socket this
 * test opens on localhost, and speaks the game server's side of the protocol on it.
 */
class Harness {
    static Socket socket;
    static BufferedReader in;
    static OutputStream out;
    static GomokuCanvas canvas;

    static void start() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        File jad = File.createTempFile("gomoku", ".jad");
        jad.deleteOnExit();
        try (OutputStream o = new FileOutputStream(jad)) {
            o.write(("MIDlet-1: Gomoku,,main.Main\nServer-URL: socket://localhost:" + listener.getLocalPort() + "\n").getBytes("UTF-8"));
        }
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "main.Main", "--propertiesjad", jad.getPath()});
        listener.setSoTimeout(10000);
        socket = listener.accept();
        listener.close();
        socket.setSoTimeout(15000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = socket.getOutputStream();
        await(() -> display().getCurrent() instanceof GomokuCanvas);
        canvas = (GomokuCanvas)display().getCurrent();
    }

    /** Seat 2 leaves and comes back: the client waits, then shows the info screen. */
    static void infoScreen(int c0, int c1) throws Exception {
        send("left?s=2");
        expect("gameinidata?");
        send("user?s=1&u=player1,0,0,0,0,0,1,0,0,0,0,0", "user?s=2&u=player2,0,0,0,0,0,1,0,0,0,0,0",
                "2010?s=0&w1=0&w2=0&c=0&c0=" + c0 + "&c1=" + c1 + "&cm=");
        await(() -> GomokuCanvas.gameState == 0);
    }

    /** A new round in which this seat holds stone 1 and moves first. */
    static void round() throws Exception {
        infoScreen(2, 1);
        menu(0);
        expect("ready?");
        send("start?");
        await(() -> GomokuCanvas.gameState == 1);
    }

    static void send(String... lines) throws Exception {
        for (String line : lines) {
            out.write((line + "\n").getBytes("UTF-8"));
        }
        out.flush();
    }

    /** The next line the client sends must be this one. */
    static void expect(String line) throws Exception {
        assertEquals(line, in.readLine());
    }

    /** The next lines the client sends are these, in any order. */
    static void expectAll(String... lines) throws Exception {
        java.util.List<String> sent = new ArrayList<>();
        for (int i = 0; i < lines.length; ++i) {
            sent.add(in.readLine());
        }
        Collections.sort(sent);
        java.util.List<String> expected = new ArrayList<>(Arrays.asList(lines));
        Collections.sort(expected);
        assertEquals(expected, sent);
    }

    /** Nothing more was sent: the next line the client sends is the gameinidata? a left? asks for. */
    static void expectNothingSent() throws Exception {
        send("left?s=2");
        expect("gameinidata?");
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); ++i) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases the key, and waits until the canvas has handled it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        final boolean[] done = {false};
        Display.getDisplay(GomokuCanvas.midlet).callSerially(() -> done[0] = true);
        await(() -> done[0]);
    }

    static void gameKey(int action) throws Exception {
        key(canvas.getKeyCode(action));
    }

    /** Opens the game menu with '*' and picks item n. */
    static void menu(int n) throws Exception {
        await(() -> display().getCurrent() == canvas);
        key(42);
        await(() -> display().getCurrent() == GomokuCanvas.midlet.menuList);
        List list = GomokuCanvas.midlet.menuList;
        list.setSelectedIndex(n, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Invokes the command with this label on the current screen. */
    static void command(String label) {
        Displayable current = display().getCurrent();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI)ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current);
    }

    /** Waits for a screen with this title over the game. */
    static Displayable awaitScreen(String title) throws Exception {
        await(() -> title.equals(display().getCurrent().getTitle()));
        return display().getCurrent();
    }

    static Board board() throws Exception {
        return (Board)field("board");
    }

    /** A private static field of the game screen. */
    static Object field(String name) throws Exception {
        Field field = GomokuCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
