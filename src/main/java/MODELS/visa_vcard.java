/*
 * Same transaction record, but CreatePayment sends it to createOfflineVisaPayment instead.
 */
package MODELS;

import API.Api;

public class visa_vcard extends mpesa_vcard {

    @Override
    public void CreatePayment() {
        Api.getInstance().createOfflineVisaPayment(this);
    }
}
