/*
 * Stand-in for the SMS billing screen. The billing service itself is not part of this build:
 * this class only shows a plain prompt and always answers unpaid, so the payment gate stays shut.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu {
    /** [0] is 1 once the game has been paid for; this stand-in never sets it. */
    public static int[] saveData = new int[1];
    private static ShopMenu instance;
    public boolean enabled = true;
    public boolean showLogo = true;
    public String supportPhone = "";
    private final Game game;
    private int point;
    private byte returnState;

    public ShopMenu(Game game) {
        this.game = game;
        instance = this;
    }

    public static ShopMenu getInstance() {
        return instance;
    }

    /** 13: scene 7 needs the full game; 12: revive a fallen party. */
    public final void startPayment(int point) {
        this.point = point;
        this.returnState = this.game.state;
        this.game.state = 17;
    }

    public final void paint(Graphics g) {
        g.setFont(Game.GAME_FONT);
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0xFFFFFF);
        g.drawString(this.point == 13 ? "购买完整版游戏?" : "复活全体队员?", 120, 140, 17);
        g.drawString("未付费", 120, 170, 17);
    }

    public final void handleKey() {
        int key = Game.pollKey(0);
        if (key != 5 && key != 6 && key != 7) {
            return;
        }
        // Unpaid: scene 7 goes back to the main menu, a fallen party goes on to the game-over sequence.
        if (this.point == 13) {
            this.game.setMenuIndex(0);
        } else {
            this.game.state = this.returnState;
            this.game.world.resetTimer();
        }
    }

    public final void clearEffects() {
    }
}
