/*
 * Mutable transaction record with id, name, MSISDN, transaction id, amount and time, all strings
 * filled through setters after the no-argument constructor. CreatePayment passes the whole object
 * to Api, so fields should be set before calling it.
 */
package MODELS;

import API.Api;

public class mpesa_vcard {
    private String id, name, msisdn, trans_id, trans_amount, time;

    public mpesa_vcard() {
    }

    /**
     * Overridable, so a subclass can send itself to a different Api call.
     */
    public void CreatePayment() {
        Api.getInstance().createOfflinePayment(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getTrans_id() {
        return trans_id;
    }

    public void setTrans_id(String trans_id) {
        this.trans_id = trans_id;
    }

    public String getTrans_amount() {
        return trans_amount;
    }

    public void setTrans_amount(String trans_amount) {
        this.trans_amount = trans_amount;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Parses the amount string, so "150.50" gives 150.5; an unset amount throws
     * NullPointerException and non-numeric text throws NumberFormatException.
     */
    public double getTotal() {
        return Double.parseDouble(trans_amount);
    }
}
