/*
 * Runs a modal SMS purchase dialog as a state machine that advances one step per repaint. open()
 * picks a shop entry and makes the dialog visible. The paint loop then calls drawIfVisible each
 * frame, and drawDialog paints the current phase and reacts to the soft-key code left in
 * RpgCanvas.pendingKey. Phases are 0/1 prompt, 2 waiting for the SMS, 3 success, 4 failure and 5
 * cancelled, and most steps advance only once TextBox reports confirmation. All state is static,
 * so there is a single dialog state, and the arrays indexed by selectedIndex must stay the same
 * length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import payment.SmsPayment;
import payment.TextBox;

/**
 * 短信计费弹窗：提示是否支付 → 发送短信 → 显示支付成功或失败。
 */
public class PaymentDialog {
    /**
     * Index into the parallel arrays messages, prices, remainingCounts and shopCodes.
     */
    static int selectedIndex = 0;
    /**
     * Current case of drawDialog's switch; open() does not reset it, and every branch that hides
     * the dialog sets it back to 0.
     */
    static int phase = 0;
    static boolean visible = false;

    /**
     * Size of the area this dialog clears and clips to, kept separately from the 176x208 in
     * UiConstants.
     */
    static int screenWidth = 320;
    static int screenHeight = 240;

    // 商品配置
    static String[] messages = {
            "一个蔓延着病毒的村子，一个位要拯救村子的英雄，还有一段无法割舍的感情，铸造了一款经典的RPG游戏《最初幻想2之神域战争》。只需6元便可激活游戏，激活后不再收费。需支付信息费6元，发送3条信息，2元/条（不含通信费）。是否支付？"
    };
    static int[] prices = {3};            // 价格
    /**
     * Purchases left per entry: at 0 the dialog closes itself on its next frame, and phase 3
     * decrements it only while it is positive, so a negative count never blocks.
     */
    static int[] remainingCounts = {1};   // 剩余可购次数
    static String[] shopCodes = {"01"};

    private static SmsPayment paymentClient = new SmsPayment();

    /**
     * Clearing the confirmation first keeps a leftover TextBox confirmation from advancing the new
     * dialog.
     */
    public static void open(int shopIndex) {
        TextBox.setConfirmed(false);
        selectedIndex = shopIndex;
        visible = true;
    }

    /** 若对话框可见则绘制，返回对话框是否可见 */
    public static boolean drawIfVisible(Graphics g) {
        if (visible) {
            drawDialog(g);
        }
        // The flag is read after drawing, so a frame in which the dialog closes itself already
        // returns false.
        return visible;
    }

    public static void drawDialog(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(536648);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (phase) {
            case 0: // 若配额用完则关闭
            case 1: { // 提示是否支付
                // With entry 0 at its start value of 1, one successful purchase leaves 0, so a
                // later open() closes on its first frame.
                if (remainingCounts[selectedIndex] == 0) {
                    phase = 0;
                    visible = false;
                    TextBox.setConfirmed(false);
                    return;
                }

                String socialData = "";
                // drawPrompt runs before the key check below and may itself consume a pending left
                // soft key while the text is not yet confirmed.
                drawPrompt(messages[selectedIndex], screenWidth, screenHeight - 20, 0, g);

                // In phase 0 the first confirmed, idle frame only switches to phase 1, so keys are
                // read from the following frame on.
                if (TextBox.isConfirmed() && !TextBox.isBusy()) {
                    RpgCanvas.drawTopKeys("是", "否", g);
                    if (phase == 1) {
                        if (RpgCanvas.pendingKey == -6) {
                            // 左软键 = 是：检查金币并下单
                            RpgCanvas.pendingKey = -1000;
                            SmsPayment.coins = SmsPayment.fetchCoins();
                            // Example: price 3 with 5 coins gives -2, so no SMS is sent and phase
                            // 3 deducts the price, leaving 2 coins; with 1 coin the shortfall is
                            // 2.
                            if ((prices[selectedIndex] - SmsPayment.coins) <= 0) {
                                phase = 3;
                            } else {
                                String var2 = "106600000";
                                String var3 = "SERVICE_ID," +
                                        ((MIDlet) RPGMIDlet.midlet).getAppProperty("GameID") + "," +
                                        ((MIDlet) RPGMIDlet.midlet).getAppProperty("Code") + "," +
                                        "0001," +
                                        ((MIDlet) RPGMIDlet.midlet).getAppProperty("Term") + "," +
                                        shopCodes[selectedIndex];
                                // Only the shortfall, price minus current coins, is requested.
                                paymentClient.request(
                                        prices[selectedIndex] - SmsPayment.coins,
                                        var2, var3);
                                phase = 2;
                            }
                            TextBox.setConfirmed(false);
                        } else if (RpgCanvas.pendingKey == -7) {
                            // 右软键 = 否：跳到"已取消"阶段
                            phase = 5;
                            RpgCanvas.pendingKey = -1000;
                        }
                    } else {
                        phase = 1;
                    }
                }
                break;
            }

            case 2: // 等待交易完成
                drawPrompt("发送中……          ", screenWidth, screenHeight - 20, 0, g);
                // The result code is read only after TextBox is confirmed and the SMS client is no
                // longer busy.
                if (TextBox.isConfirmed() && !SmsPayment.isBusy()) {
                    TextBox.setConfirmed(false);
                    if (SmsPayment.getResultCode() == 0) {
                        phase = 3;
                    } else {
                        phase = 4;
                    }
                }
                break;

            case 3: // 支付成功 → 应用道具 + 扣金币
                drawPrompt("支付成功！          ", screenWidth, screenHeight - 20, 0, g);
                if (TextBox.isConfirmed()) {
                    switch (selectedIndex) {
                        case 0:
                            SmsPayment.grantItem(1);
                            break;
                    }
                    // The full price is deducted and the new balance is stored through setCoins.
                    SmsPayment.coins -= prices[selectedIndex];
                    SmsPayment.setCoins(SmsPayment.coins);

                    if (remainingCounts[selectedIndex] > 0) {
                        remainingCounts[selectedIndex]--;
                    }

                    phase = 0;
                    visible = false;
                    TextBox.setConfirmed(false);
                }
                break;

            case 4: // 支付失败
                drawPrompt("支付失败！          ", screenWidth, screenHeight - 20, 0, g);
                if (TextBox.isConfirmed()) {
                    // Failure sets phase 0 but leaves the dialog visible, so the payment prompt is
                    // shown again.
                    phase = 0;
                    TextBox.setConfirmed(false);
                }
                break;

            case 5: // 用户取消
                // This phase draws only the background and closes once TextBox is confirmed.
                if (TextBox.isConfirmed()) {
                    phase = 0;
                    visible = false;
                    TextBox.setConfirmed(false);
                }
                break;
        }
    }

    /** 绘制带边框的文本提示面板，并处理左软键翻页。 */
    public static void drawPrompt(String text, int width, int height, int y, Graphics g) {
        // Panels are centred in screenWidth: with width 320 the outer panel starts at x 0 and the
        // inner one, 2 pixels smaller, at x 1.
        drawPanel(screenWidth - width >> 1, y, width, height, 4263240, 16706981, g);
        drawPanel(screenWidth - (width - 2) >> 1, y + 1, width - 2, height - 2, 16706981, 9207808, g);
        TextBox.drawText(g, text, 15597476,
                (screenWidth - (width - 2 - RpgCanvas.font.stringWidth("进")) + 4 >> 1),
                y + 6, width - RpgCanvas.font.stringWidth("进"), height - 8);
        // While the text is unconfirmed the left soft key goes to TextBox.dismiss() and is
        // consumed. Once the text is confirmed and not cancelled, the key stays in pendingKey so
        // drawDialog can read it as "yes".
        if (RpgCanvas.pendingKey == -6) {
            if (TextBox.isConfirmed()) {
                if (!TextBox.isCancelled()) {
                    return;
                }
            } else {
                TextBox.dismiss();
            }

            RpgCanvas.pendingKey = -1000;
        }
    }

    /** 绘制填充矩形弹窗。x == -1 表示水平居中。 */
    public static void drawPanel(int x, int y, int w, int h, int color, int color2, Graphics g) {
        if (x == -1) {
            // Centring uses a fixed 176-pixel width: w 100 gives x 38.
            x = (176 - w >> 1);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(color2);
        // The inner fill is inset by 1 pixel, leaving a 1-pixel border in color around color2.
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }
}
