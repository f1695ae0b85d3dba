/*
 * Stand-in for the ad and "more games" portal (an outside in-game-promotion service that is not
 * rebuilt). It holds only the five calls DogScreen makes; its session is a plain screen that the
 * back action (26) leaves.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AdService {
    /** Whether the portal is offered; a test may set it false to get the menu without it. */
    public static boolean available = true;
    /** True between startSession and the back action. */
    public static boolean inSession;

    public static boolean isAvailable() {
        return available;
    }

    /** 0 = more games (1 = free chat, 2 = both). */
    public static int getMenuMode() {
        return 0;
    }

    public static void startSession(String msg, int lang) {
        inSession = true;
    }

    /** Takes one action per frame; returns true when the back action (26) ends the session. */
    public static boolean handleKey(int action) {
        if (action == 26) {
            inSession = false;
            return true;
        }
        return false;
    }

    public static void draw(Graphics g) {
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        Font font = Font.getDefaultFont();
        g.setColor(0x000000);
        g.fillRect(g.getClipX(), g.getClipY(), w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString("More games (stand-in) - press back", g.getClipX() + w / 2,
                g.getClipY() + (h - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
