package unnamed;

/**
 * The purchase gate of New game: the game is unlocked once the activation item, shop 0 of
 * PaymentDialog, has been bought.
 */
public final class Purchase {

    public static final Purchase service = new Purchase();

    private Purchase() {
    }

    /** The success phase of PaymentDialog counts shop 0 down to 0 when the activation is paid. */
    public boolean isUnlocked() {
        return PaymentDialog.remainingCounts[0] == 0;
    }
}
