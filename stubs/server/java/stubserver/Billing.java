package stubserver;

/**
 * Stands in for the card acquirer and Google Pay behind smartParkPay and touch-free exits: billing cannot be had
 * here, so every charge above zero is declined (unpaid). Only code among the tests may set {@link #approveCharges}
 * to try the paid path.
 */
public final class Billing {
    /** Set by tests only. */
    public static volatile boolean approveCharges;

    private Billing() {
    }

    /** Whether the charge is paid: a charge of zero always is, any other only when a test approved charges. */
    static boolean charge(double amount) {
        return amount <= 0 || approveCharges;
    }
}
