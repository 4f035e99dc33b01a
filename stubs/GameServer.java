/*
 * A stand-in for the game server, which is not rebuilt here: one table with two seats and
 * watchers, speaking the client's line protocol (../shared/DESIGN.md) and nothing more. No
 * accounts, no scoring, one table. Run: java stubs/GameServer.java [port] (default 7001).
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
    private final List<Conn> conns = new ArrayList<>();
    private final List<Conn> awaitingInit = new ArrayList<>();
    private final Conn[] seats = new Conn[2];
    private final boolean[] ready = new boolean[2];
    private final int[] stones = {1, 2};
    private final int[] wins = new int[2];
    private final StringBuilder moves = new StringBuilder();
    private boolean running;
    private int turn;
    private int users;

    class Conn extends Thread {
        final Socket socket;
        final Writer out;
        String name;
        int seat; // 1 or 2, 0 for a watcher

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                joined(this);
                for (String line; (line = in.readLine()) != null && !socket.isClosed(); ) {
                    received(this, line);
                }
            } catch (IOException e) {
            }
            gone(this);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer();
        try (ServerSocket listener = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7001)) {
            System.out.println("stand-in game server on port " + listener.getLocalPort());
            while (true) {
                server.new Conn(listener.accept()).start();
            }
        }
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return null;
    }

    private String userLine(Conn c) {
        return "user?s=" + c.seat + "&u=" + c.name + ",0,0,0,0,0,1,0,0,0,0,0";
    }

    private String initLine() {
        return "2010?s=" + (running ? 1 : 0) + "&w1=" + wins[0] + "&w2=" + wins[1] + "&c=" + turn
                + "&c0=" + stones[0] + "&c1=" + stones[1] + "&cm=" + moves;
    }

    private void others(Conn from, String line) {
        for (Conn c : conns) {
            if (c != from) c.send(line);
        }
    }

    private synchronized void joined(Conn c) {
        c.name = "player" + ++users;
        c.seat = seats[0] == null ? 1 : seats[1] == null ? 2 : 0;
        conns.add(c);
        c.send("seat?t=1&id=" + (c.seat > 0 ? c.seat : users + 2) + "&m=" + (c.seat > 0 ? 0 : 6));
        if (c.seat > 0) seats[c.seat - 1] = c;
        for (Conn s : seats) {
            if (s != null) c.send(userLine(s));
        }
        if (c.seat > 0) {
            others(c, userLine(c));
            if (seats[0] != null && seats[1] != null) {
                for (Conn w : awaitingInit) w.send(initLine());
                awaitingInit.clear();
            }
        }
    }

    private synchronized void gone(Conn c) {
        if (!conns.remove(c)) return;
        awaitingInit.remove(c);
        c.close();
        if (c.seat > 0) {
            seats[c.seat - 1] = null;
            ready[0] = ready[1] = false;
            running = false;
            wins[0] = wins[1] = 0;
            others(c, "left?s=" + c.seat);
        }
    }

    private synchronized void received(Conn c, String line) {
        int q = line.indexOf('?');
        String head = q < 0 ? line : line.substring(0, q);
        String query = q < 0 ? "" : line.substring(q + 1);
        switch (head) {
            case "gameinidata":
                if (seats[0] != null && seats[1] != null) c.send(initLine());
                else awaitingInit.add(c);
                return;
            case "ready":
                if (c.seat == 0 || running) return;
                ready[c.seat - 1] = true;
                if (ready[0] && ready[1] && seats[0] != null && seats[1] != null) {
                    // As the client's startGame: the stone values swap, and value 1 moves first.
                    ready[0] = ready[1] = false;
                    stones[0] = 3 - stones[0];
                    stones[1] = 3 - stones[1];
                    turn = stones[0] == 1 ? 0 : 1;
                    moves.setLength(0);
                    running = true;
                    for (Conn s : conns) s.send("start?");
                }
                return;
            case "leave":
                gone(c);
                return;
            case "chat":
                others(c, "chat?m=" + c.name + ": " + param(query, "m"));
                return;
            case "gameenddata":
                return;
            default:
        }
        if (c.seat == 0 || head.isEmpty() || !Character.isDigit(head.charAt(0))) return;
        Conn other = seats[2 - c.seat];
        String r = param(query, "r");
        switch (head) {
            case "2014":
                moves.append(String.format("%02d%02d", Integer.parseInt(param(query, "x")), Integer.parseInt(param(query, "y"))));
                turn = 1 - turn;
                break;
            case "2006":
                running = false;
                wins[Integer.parseInt(param(query, "p")) - 1]++;
                break;
            case "2015":
            case "2018":
                running = false;
                wins[2 - Integer.parseInt(param(query, "p"))]++;
                break;
            case "2016":
            case "2020":
                if (other != null) other.send(line);
                return;
            case "2017":
                if (other != null) other.send(line);
                if ("1".equals(r) && moves.length() >= 4) {
                    moves.setLength(moves.length() - 4);
                    turn = 1 - turn;
                    for (Conn s : conns) s.send(initLine());
                }
                return;
            case "2019":
                if (!"1".equals(r)) {
                    if (other != null) other.send(line);
                    return;
                }
                running = false;
                c.send(line);
                break;
            default:
        }
        others(c, line);
    }
}
