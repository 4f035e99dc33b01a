/*
 * Builds the game canvas, the network client and the side screens once, shows the canvas, and only
 * then starts the client's reader thread. Main listens to its own forms: the send command posts
 * chat, a command on the current yes/no form answers it, and any other command returns to the
 * canvas. A yes/no answer may come from the user or from a task on the canvas's shared timer. The
 * dialog field, held under this object's lock, lets only the first of the two count.
 */
package main;

import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.GameClient;
import unnamed.GomokuCanvas;

/**
 * Starts the game screen and the network client, and holds the screens shown over the game:
 * the game menu, yes/no dialogs, alerts, help, the user list and the chat.
 */
public class Main
extends MIDlet
implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Its selections go to the canvas, not to Main, because onMenuKey makes the canvas its
     * listener.
     */
    public List menuList;
    // "gamemenu" while the game menu shows.
    public String menuType = "";
    public final Toast toast = new Toast();
    public boolean chatMode;
    private Display display;
    private GomokuCanvas canvas;
    private GameClient client;
    private boolean ready;
    private final Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
    private final Command sendCommand = new Command("\u53d1\u9001", Command.OK, 1);
    private Form chatForm;
    private TextField chatField;
    /**
     * The yes/no form now waiting for an answer, or null. onDialogResult ignores an answer for any
     * other form.
     */
    private Displayable dialog;
    private String dialogTag;
    /**
     * The yes command of the latest dialog. commandAction counts every other command on that form
     * as no.
     */
    private Command yesCommand;

    protected void startApp() {
        // The platform may call startApp again after pauseApp, so the canvas check keeps the setup
        // to the first call.
        if (this.canvas != null) {
            return;
        }
        this.display = Display.getDisplay(this);
        this.canvas = new GomokuCanvas();
        this.client = new GameClient(this.canvas, this, this.getAppProperty("Server-URL"));
        this.canvas.setup(this.client, this);
        screenWidth = this.canvas.getWidth();
        screenHeight = this.canvas.getHeight();
        this.menuList = new List("\u83dc\u5355", List.IMPLICIT);
        this.chatField = new TextField(null, "", 64, TextField.ANY);
        this.chatForm = this.screen("\u804a\u5929");
        this.chatForm.append(this.chatField);
        this.chatForm.addCommand(this.sendCommand);
        this.ready = true;
        this.display.setCurrent(this.canvas);
        // Started last, so each message the reader thread handles finds the canvas set up and the
        // chat screen built.
        this.client.start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Cancels the canvas's shared timer, which also drops any dialog timeout still pending.
        // The client's reader calls this when the connection ends.
        GomokuCanvas.timer.cancel();
    }

    public boolean isReady() {
        return this.ready;
    }

    public void paintOverlay(Displayable displayable, Graphics graphics) {
        String text = this.toast.current();
        if (text != null) {
            // Centred 20 px above the bottom edge. Nothing is drawn once the toast has expired,
            // since current() then gives null.
            BaseScreen.drawCenteredText(graphics, text, displayable.getWidth() / 2, displayable.getHeight() - 20);
        }
    }

    public void onMenuKey() {
        // menuType marks the game menu as up until returnToGame clears it. The canvas rebuilds the
        // items before the list shows.
        this.menuType = "gamemenu";
        this.canvas.rebuildMenu();
        this.menuList.setCommandListener(this.canvas);
        this.display.setCurrent(this.menuList);
    }

    public void returnToGame() {
        this.menuType = "";
        this.canvas.invalidatePaint();
        this.display.setCurrent(this.canvas);
    }

    public void openHelp() {
        Form form = this.screen("\u5e2e\u52a9");
        form.append("\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\n\u786e\u5b9a\u952e\u843d\u5b50\n*\u6216\u53f3\u8f6f\u952e: \u83dc\u5355\n#: \u5e2e\u52a9\n");
        this.display.setCurrent(form);
    }

    /**
     * A yes/no screen whose answer goes to onDialogResult; after the given seconds with no answer,
     * the given answer is taken.
     */
    public synchronized void showDialog(String title, String text, String yes, String no, String tag, final boolean answer, int seconds) {
        final Form form = new Form(title);
        form.append(text);
        this.yesCommand = new Command(yes, Command.OK, 1);
        form.addCommand(this.yesCommand);
        form.addCommand(new Command(no, Command.CANCEL, 1));
        form.setCommandListener(this);
        this.dialog = form;
        this.dialogTag = tag;
        this.display.setCurrent(form);
        // The task keeps this form rather than the dialog field. A timeout for a dialog already
        // answered or replaced therefore finds another form current and does nothing. seconds *
        // 1000L keeps the product in long, so 10 gives 10000 ms.
        GomokuCanvas.timer.schedule(new TimerTask() {
            public void run() {
                Main.this.onDialogResult(form, answer);
            }
        }, seconds * 1000L);
    }

    private void onDialogResult(Displayable answered, boolean yes) {
        String tag;
        synchronized (this) {
            // The check and the clearing share the lock with showDialog, so of a user answer and a
            // timeout for the same form, only the first gets past.
            if (answered != this.dialog) return;
            this.dialog = null;
            tag = this.dialogTag;
        }
        this.returnToGame();
        // leavegame is settled here, and a no to it only closes the dialog. Every other tag goes
        // on to the canvas with the answer.
        if (tag.equals("leavegame")) {
            if (yes) {
                // As the game menu's leave does.
                this.toast.show("..\u6b63\u5728\u9000\u51fa\u6e38\u620f..");
                this.canvas.scheduleSend(1, null);
                this.canvas.deactivate();
            }
        } else {
            this.canvas.onDialogResult(tag, yes);
        }
    }

    public void showAlert(String title, String text, Image image, AlertType alertType, int ms) {
        Alert alert = new Alert(title, text, image, alertType);
        alert.setTimeout(ms);
        // The alert closes after ms milliseconds, and the display then goes to the canvas.
        this.display.setCurrent(alert, this.canvas);
    }

    public void showUserList() {
        Form form = this.screen("\u7528\u6237\u5217\u8868");
        // Seats 1 and 2 of the current table; an empty seat has no record and is skipped. tableId
        // is "0" until seated.
        for (int seat = 1; seat <= 2; ++seat) {
            String[] record = this.client.seatRecords.lookup(Integer.parseInt(GameClient.tableId), seat);
            if (record == null) continue;
            String[] info = (String[])this.client.userFields.get(record[0]);
            // One line per player: the name, then field 6 (level) and field 2 (score) of the
            // user's fields, each number followed by its unit text.
            form.append(new StringBuffer().append(record[0]).append(" ").append(info[6]).append("\u7ea7 ").append(info[2]).append("\u5206\n").toString());
        }
        this.display.setCurrent(form);
    }

    /**
     * Moves the unread chat lines into the chat screen.
     */
    public void prepareChat() {
        // Takes the oldest line first and removes it after copying, so order is kept. The size is
        // read again on each pass, so lines the reader thread adds meanwhile are moved too.
        while (this.client.notices.size() > 0) {
            this.chatForm.append(new StringBuffer().append(this.client.notices.elementAt(0)).append("\n").toString());
            this.client.notices.removeElementAt(0);
        }
    }

    public void showChat() {
        this.display.setCurrent(this.chatForm);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.sendCommand) {
            String text = this.chatField.getString();
            if (text.length() > 0) {
                this.client.send(new StringBuffer().append("chat?m=").append(text).append("\n").toString());
                this.chatForm.append(new StringBuffer().append("\u6211: ").append(text).append("\n").toString());
                this.chatField.setString("");
            }
        } else if (displayable == this.dialog) {
            // Any command on the current dialog other than its yes command counts as no.
            this.onDialogResult(displayable, command == this.yesCommand);
        } else {
            // The back command of the help, user list and chat forms ends here.
            this.returnToGame();
        }
    }

    private Form screen(String title) {
        Form form = new Form(title);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        return form;
    }
}
