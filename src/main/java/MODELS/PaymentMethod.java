/*
 * Read-only record of a payment method's id, display name and value string, all fixed at
 * construction.
 */
package MODELS;

public class PaymentMethod {
    private String id, name, value;

    public PaymentMethod(String id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
