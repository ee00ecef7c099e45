/*
 * Read-only pair of a payment name and the amount paid, kept as a string.
 */
package MODELS;

public class PaymentPaid {
    private String name, amount;

    public PaymentPaid(String name, String amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }
}
