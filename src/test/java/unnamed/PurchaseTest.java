/*
 * Checks that starting a new game from the main menu goes through the SMS payment dialog: a failed
 * or refused payment leaves the game locked on the menu, while a paid one unlocks it and opens
 * chapter 0. Each press of the left soft key is checked against the dialog phase it leads to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest {

    /**
     * Goes through Number so the phase reads the same whatever integer type holds it.
     */
    private static int phase() throws Exception {
        return ((Number) Game.get("PaymentDialog", "phase")).intValue();
    }

    private static boolean visible() throws Exception {
        return (Boolean) Game.get("PaymentDialog", "visible");
    }

    private static boolean unlocked() throws Exception {
        Object service = Game.get("Purchase", "service");
        return (Boolean) service.getClass().getMethod("isUnlocked").invoke(service);
    }

    @Test
    public void newGameIsGatedByTheSmsPayment() throws Exception {
        Game.start();
        Game.press(Game.FIRE);
        Game.await(PurchaseTest::visible);
        assertEquals(11, Game.state("screenState"));

        Game.press(Game.LEFT_SOFT);   // the prompt is read
        assertEquals(1, phase());
        Game.press(Game.LEFT_SOFT);   // 是: the request goes out, 发送中
        assertEquals(2, phase());
        // SmsPayment.request sets result code -1 and never reports busy, so the dialog passes at
        // once from sending to failed.
        Game.press(Game.LEFT_SOFT);   // no SMS can be sent: 支付失败
        assertEquals(4, phase());
        Game.press(Game.LEFT_SOFT);   // back to the prompt
        assertEquals(0, phase());
        assertTrue(visible());
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.RIGHT_SOFT);  // 否
        Game.await(() -> !visible());
        assertFalse(unlocked());
        assertEquals(11, Game.state("screenState"));

        Game.newGame();               // paid from the test's wallet: 支付成功, then chapter 0
        assertTrue(unlocked());
        assertEquals(0, Game.state("chapter"));
        assertEquals(1, Game.state("screenState"));
    }
}
