/*
 * Stand-in for the SmsPayment class of the SMS billing library that PaymentDialog imports; no
 * package registry serves that library. No SMS can be sent here, so every request ends at once
 * unpaid. The wallet holds what setCoins stored, 0 at first.
 */
package payment;

public class SmsPayment {

    public static int coins;

    private static int wallet;
    private static int resultCode;
    private static int grantedItem;

    public static int fetchCoins() {
        return wallet;
    }

    public static void setCoins(int value) {
        wallet = value;
    }

    /** Asks for count payments by SMS to number; none can be sent, so the request fails at once. */
    public void request(int count, String number, String content) {
        resultCode = -1;
    }

    public static boolean isBusy() {
        return false;
    }

    public static int getResultCode() {
        return resultCode;
    }

    public static void grantItem(int item) {
        grantedItem = item;
    }
}
