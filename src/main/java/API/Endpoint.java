/*
 * Builds the full server URL for each REST endpoint the client calls. It does this by appending a
 * fixed path to the base URL read from MyPreferences. Each getter returns a new string and does no
 * network work. getInstance creates a fresh object on every call, so the base URL is read again
 * each time one is obtained through it.
 */
package API;

import HELPERS.MyPreferences;

class Endpoint {

    /**
     * Read once when the object is built, so a base URL changed later in MyPreferences only shows
     * up in instances created afterwards. It must not be null, or every getter throws
     * NullPointerException from concat.
     */
    private String BASE_URL = MyPreferences.getInstance().getBase_Url();

    public Endpoint() {
    }

    /**
     * Returns a new instance each time rather than a shared one. This keeps BASE_URL in step with
     * the current preferences.
     */
    public static Endpoint getInstance() {
        return new Endpoint();
    }

    public String getLOGIN() {
        return BASE_URL.concat("/api/auth/token/");
    }

    public String getTABLE_LIST() {
        return BASE_URL.concat("/api/table/");
    }

    public String getCATEGORY_LIST() {
        return BASE_URL.concat("/api/category/");
    }

    public String getCREATE_OFFLINE_PAYMENT() {
        return BASE_URL.concat("/mpesa/transactions/api/create/");
    }

    public String getCREATE_OFFLINE_VISA_PAYMENT() {
        return BASE_URL.concat("/visa/transactions/api/create/");
    }

    public String getCREATE_ORDER() {
        return BASE_URL.concat("/api/order/create-order/");
    }

    public String getUPDATE_ORDER() {
        return BASE_URL.concat("/api/order/update-order/");
    }

    public String getSALESPOINT_LIST() {
        return BASE_URL.concat("/api/sale-point/");
    }

    public String getSALESPOINTS_LIST() {
        return BASE_URL.concat("/api/sale-point/points/");
    }

    /**
     * Returns the same path as getTABLE_LIST.
     */
    public String getTABLES_LIST() {
        return BASE_URL.concat("/api/table/");
    }
    
    public String getROOMS_LIST() {
        return BASE_URL.concat("/api/booking/");
    }

    /**
     * The business type is fixed in the path: Bar categories here, Restaurant ones in
     * getKITCHEN_CATEGORIES_LIST.
     */
    public String getCOUNTER_CATEGORIES_LIST() {
        return BASE_URL.concat("/api/category/business-type/Bar/");
    }

    public String getKITCHEN_CATEGORIES_LIST() {
        return BASE_URL.concat("/api/category/business-type/Restaurant/");
    }

    public String getTERMINAL_LIST() {
        return BASE_URL.concat("/api/terminal/list/");
    }

    /**
     * This path has no trailing slash, unlike the others, and is returned exactly as written.
     */
    public String getORDER_NUMBER_URL() {
        return BASE_URL.concat("/api/order/number");
    }

    public String Settings() {
        return BASE_URL.concat("/api/setting/");
    }

    public String getRESTAURANTCREDITS_URL() {
        return BASE_URL.concat("/api/credit/");
    }

    public String getRESTAURANTORDERS_URL() {
        return BASE_URL.concat("/api/order/search/orders/");
    }

    public String getMENUSEARCHORDERS_URL() {
        return BASE_URL.concat("/api/order/search/menu/orders/");
    }

    public String getCOUNTERS_URL() {
        return BASE_URL.concat("/counter/api/list/");
    }

    public String getKITCHENS_URL() {
        return BASE_URL.concat("/kitchen/api/list/");
    }

    public String getAttributes_URL() {
        return BASE_URL.concat("/api/attribute/");
    }

    public String getWaiters_URL() {
        return BASE_URL.concat("/api/user/waiter/");
    }

    public String getDiscounts_URL() {
        return BASE_URL.concat("/api/discount/");
    }

    public String getCustomers_URL() {
        return BASE_URL.concat("/api/customer/");
    }

    public String getWaiterAnalysisReport_URL() {
        return BASE_URL.concat("/api/sale/user/totals/");
    }

    public String getDiscountReport_URL() {
        return BASE_URL.concat("/api/sale/discount/");
    }

    public String getSUPERVISOR() {
        return BASE_URL.concat("/api/auth/supervisor/");
    }

    public String getGENERATE_CODE() {
        return BASE_URL.concat("/api/user/generate-code/");
    }

    public String getSTART_SHIFT() {
        return BASE_URL.concat("/api/shift/start/");
    }

    public String getEND_SHIFT() {
        return BASE_URL.concat("/api/shift/end/");
    }

    public String getCASH_DRAWER() {
        return BASE_URL.concat("/api/drawer/");
    }

    public String getCASH_DRAWER_BALANCE() {
        return BASE_URL.concat("/api/drawer/balance/");
    }

    public String getPAYMENT_METHODS() {
        return BASE_URL.concat("/api/payment-method/");
    }

    public String getPRODUCT_SEARCH() {
        return BASE_URL.concat("/api/product/search/");
    }

    public String getMPESA_TRANSACTIONS() {
        return BASE_URL.concat("/mpesa/transactions/api/");
    }

    public String getVISA_TRANSACTIONS() {
        return BASE_URL.concat("/visa/transactions/api/");
    }
}
