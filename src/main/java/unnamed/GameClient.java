package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * The client side of the game server's protocol: one UTF-8 message a line, HEAD?k=v&k=v. A
 * numeric HEAD is a game command for the game screen; a word is a table message handled here.
 */
public class GameClient
implements Runnable {
    // The table id, "0" until seated.
    public static String tableId = "0";
    public final SeatRecords seatRecords = new SeatRecords();
    // User name -> String[12]: 0 name, 2 score, 6 level, 7 status, 11 avatar.
    public final Hashtable userFields = new Hashtable();
    // Chat lines not yet read.
    public final Vector notices = new Vector();
    public int gameMode;
    public String myId;
    public boolean connected;
    private final ServerMessageListener listener;
    private final Main midlet;
    private final String url;
    private OutputStream out;

    /**
     * The seat records: lookup(table, seat) gives the String[]{name} of that seat or null.
     */
    public static class SeatRecords
    extends Hashtable {
        public String[] lookup(int table, int seat) {
            return (String[])this.get(table + "," + seat);
        }
    }

    public GameClient(ServerMessageListener listener, Main midlet, String url) {
        this.listener = listener;
        this.midlet = midlet;
        this.url = url;
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * Reads the server's lines until the connection ends, then ends the MIDlet.
     */
    public void run() {
        StreamConnection connection = null;
        try {
            connection = (StreamConnection)Connector.open(this.url);
            InputStream in = connection.openInputStream();
            this.out = connection.openOutputStream();
            this.connected = true;
            String line;
            while ((line = GameClient.readLine(in)) != null) {
                try {
                    this.handle(line);
                } catch (RuntimeException e) {
                    // A malformed message is dropped; the connection goes on.
                }
            }
        } catch (IOException e) {
        }
        this.connected = false;
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    private void handle(String line) {
        int q = line.indexOf('?');
        String head = q < 0 ? line : line.substring(0, q);
        RequestParams params = new RequestParams(q < 0 ? "" : line.substring(q + 1));
        if (head.length() > 0 && Character.isDigit(head.charAt(0))) {
            this.listener.handleServerCommand(Integer.parseInt(head), params);
        } else if (head.equals("seat")) {
            this.myId = params.getParam("id");
            this.gameMode = Integer.parseInt(params.getParam("m"));
            tableId = params.getParam("t");
            this.listener.activate();
            this.listener.resetSession();
        } else if (head.equals("user")) {
            String[] fields = new String[12];
            String u = params.getParam("u");
            int start = 0;
            for (int i = 0; i < 12 && start <= u.length(); ++i) {
                int end = u.indexOf(',', start);
                if (end < 0) end = u.length();
                fields[i] = u.substring(start, end);
                start = end + 1;
            }
            this.userFields.put(fields[0], fields);
            this.seatRecords.put(this.seatKey(params), new String[]{fields[0]});
            this.listener.cancelPending();
        } else if (head.equals("left")) {
            this.seatRecords.remove(this.seatKey(params));
            this.listener.restartGame();
            this.listener.repaint();
        } else if (head.equals("start")) {
            this.listener.startGame();
        } else if (head.equals("chat")) {
            this.notices.addElement(params.getParam("m"));
            this.listener.repaint();
        }
    }

    private String seatKey(RequestParams params) {
        return Integer.parseInt(tableId) + "," + Integer.parseInt(params.getParam("s"));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                if (bytes.size() == 0) return null;
                break;
            }
            if (b != '\r') bytes.write(b);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /**
     * Writes the line as it is; callers end it with "\n".
     */
    public synchronized void send(String line) {
        if (this.out == null) return;
        try {
            this.out.write(line.getBytes("UTF-8"));
            this.out.flush();
        } catch (IOException e) {
            // The reader sees the connection end.
        }
    }

    /**
     * Sends "name?" followed by the text and the table's k=v& pairs.
     */
    public void sendData(String name, String text, Hashtable pairs) {
        StringBuffer line = new StringBuffer().append(name).append("?");
        if (text != null) {
            line.append(text);
        }
        if (pairs != null) {
            Enumeration keys = pairs.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                line.append(key).append("=").append(pairs.get(key)).append("&");
            }
        }
        this.send(line.append("\n").toString());
    }

    public void sendLeave(boolean flag) {
        this.send(new StringBuffer().append("leave?f=").append(flag ? "1" : "0").append("\n").toString());
    }

    public void sendReady() {
        this.send("ready?\n");
    }

    public void sendGameWon() {
        this.send(new StringBuffer().append("2006?p=").append(this.myId).append("\n").toString());
    }
}
