package API;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Attributes;
import MODELS.Category;
import MODELS.Counter;
import MODELS.Customer;
import MODELS.Discount;
import MODELS.Kitchen;
import MODELS.Order;
import MODELS.PaymentMethod;
import MODELS.Point;
import MODELS.Product;
import MODELS.Room;
import MODELS.SalePoint;
import MODELS.SummaryProduct;
import MODELS.Table;
import MODELS.Terminal;
import MODELS.User;
import MODELS.Waiter;
import MODELS.mpesa_vcard;
import MODELS.visa_vcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.log4j.Priority;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Blocking client for the POS backend. Every public method catches and logs its own failures, so
 * callers see them only as a false, null or "" result, a status message, or an unchanged list.
 * Label changes go through Platform.runLater, but the requests run on the calling thread.
 */
public class Api {

    private Label statusLabel;
    private ImageView loading;

    public Api() {
    }

    /**
     * loading is hidden by showStatus after an error. With the no-argument constructor it stays
     * null and is skipped.
     */
    public Api(Label statusLabel, ImageView loading) {
        this.statusLabel = statusLabel;
        this.loading = loading;
    }

    /**
     * Returns a new instance on every call, and that instance has no loading view.
     */
    public static Api getInstance() {
        return new Api();
    }

    // ---------------------------------------------------------------- login, user, shift

    public boolean codeLogin(String code, Label statusLabel) {
        // Sale points are fetched only after the login reply is saved, because send() takes its
        // token from the stored user. If loading them fails, the failure is logged and the login
        // still counts.
        JSONObject data = new JSONObject();
        data.put("code", code);
        if (!unlock(data.toJSONString(), statusLabel)) {
            return false;
        }
        try {
            SalePoint.fromJSON(getArray(endpoint().getSALESPOINT_LIST()));
        } catch (Exception ex) {
            log(ex);
        }
        return true;
    }

    public boolean unlock(String json, Label statusLabel) {
        try {
            // A refused code throws, and the server's "detail" text reaches the label.
            saveUser(post(endpoint().getLOGIN(), json));
            return true;
        } catch (Exception ex) {
            log(ex);
            showStatus(statusLabel, ex.getMessage());
            return false;
        }
    }

    public String generateCode(Label statusLabel) {
        try {
            JSONObject data = new JSONObject();
            data.put("user", MyPreferences.getInstance().getUser().getUser_id());
            // The reply is a full user record, so it is saved like a login and its token and
            // is_new_code replace the old ones.
            JSONObject user = post(endpoint().getGENERATE_CODE(), data.toJSONString());
            saveUser(user);
            return text(user, "code");
        } catch (Exception ex) {
            log(ex);
            showStatus(statusLabel, ex.getMessage());
            return null;
        }
    }

    public void fetchName(Label name) {
        fetchName(name, null);
    }

    /**
     * text() turns a missing logo into "", which the empty check skips. The Image loads in the
     * background, so the FX thread does not wait for it.
     */
    public void fetchName(Label name, ImageView logo) {
        try {
            JSONObject setting = getObject(endpoint().Settings());
            String logoUrl = text(setting, "logo");
            Platform.runLater(() -> {
                name.setText(text(setting, "business_name"));
                if (logo != null && !logoUrl.isEmpty()) {
                    logo.setImage(new Image(logoUrl, true));
                }
            });
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Approval means only that no HTTP error came back; the reply body is not read. On refusal the
     * button is enabled again so another attempt can be made.
     */
    public void supervisor(String json, Button authorize, CheckBox value, Label statusLabel) {
        try {
            post(endpoint().getSUPERVISOR(), json);
            Platform.runLater(() -> value.setSelected(true));
        } catch (Exception ex) {
            log(ex);
            showStatus(statusLabel, ex.getMessage());
            Platform.runLater(() -> authorize.setDisable(false));
        }
    }

    public Boolean startShift(String note, String balance) {
        return shift(endpoint().getSTART_SHIFT(), note, balance, false);
    }

    // answers whether the shift is still running, so false means it ended
    public Boolean endShift(String note, String balance) {
        return shift(endpoint().getEND_SHIFT(), note, balance, true);
    }

    /**
     * onError is the answer when the request fails. startShift then reports false (not started)
     * and endShift reports true (still running), so a failure never looks like a state change.
     */
    private Boolean shift(String url, String note, String balance, boolean onError) {
        try {
            JSONObject data = new JSONObject();
            data.put("note", note);
            data.put("balance", balance);
            data.put("user", MyPreferences.getInstance().getUser().getUser_id());
            data.put("terminal", MyPreferences.getInstance().getTerminal().getId());
            // parseBoolean gives false for anything but "true" in any case, including a missing
            // field read as "".
            return Boolean.parseBoolean(text(post(url, data.toJSONString()), "is_started_shift"));
        } catch (Exception ex) {
            log(ex);
            return onError;
        }
    }

    /**
     * Login, unlock and generateCode all end here, so user, waiter and permissions are replaced
     * together from one reply. No password is read from the reply; "" is stored in its place.
     */
    private void saveUser(JSONObject json) {
        String permissions = text(json, "permissions");
        User user = new User(text(json, "user_id"), text(json, "name"), text(json, "code"), text(json, "email"), "", text(json, "position"), text(json, "token"));
        user.setUsername(text(json, "username"));
        user.setIs_new_code(Boolean.parseBoolean(text(json, "is_new_code")));
        user.setIs_started_shift(Boolean.parseBoolean(text(json, "is_started_shift")));
        Waiter waiter = new Waiter(user.getUser_id(), user.getName(), user.getCode(), user.getEmail(), user.getPosition(), permissions);
        waiter.setUsername(user.getUsername());
        waiter.setIs_new_code(user.getIs_new_code());
        waiter.setIs_started_shift(user.getIs_started_shift());
        MyPreferences.getInstance().setUser(user);
        MyPreferences.getInstance().setWaiter(waiter);
        MyPreferences.getInstance().setWaiter_permissions(permissions);
    }

    // ---------------------------------------------------------------- cash drawer

    public Boolean cashDrawer(String json, Label statusLabel) {
        try {
            post(endpoint().getCASH_DRAWER(), json);
            return true;
        } catch (Exception ex) {
            log(ex);
            showStatus(statusLabel, ex.getMessage());
            return false;
        }
    }

    /**
     * Only the current terminal's balance is read. A missing or non-numeric balance throws in
     * parseDouble, and the label keeps its old text.
     */
    public void getStatus(Label amountLabel) {
        try {
            JSONObject drawer = getObject(endpoint().getCASH_DRAWER_BALANCE() + "?terminal=" + MyPreferences.getInstance().getTerminal().getId());
            String balance = MyPreferences.getInstance().formart_2dp(Double.parseDouble(text(drawer, "balance")));
            Platform.runLater(() -> amountLabel.setText(balance));
        } catch (Exception ex) {
            log(ex);
        }
    }

    // ---------------------------------------------------------------- tables, rooms and their orders

    public void getNewTables() {
        // Loaders like this one act on each entry as it is parsed, so a failure halfway leaves the
        // earlier entries done. Loaders that build a local list and call setAll change nothing on
        // failure.
        try {
            for (Object table : getArray(endpoint().getTABLE_LIST())) {
                Table.JSONtoTabsTable((JSONObject) table);
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getTabRooms() {
        try {
            for (Object room : getArray(endpoint().getROOMS_LIST())) {
                Room.JSONtoTabsRoom((JSONObject) room);
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Orders are appended without clearing, so the caller clears the list first or every order
     * appears twice.
     */
    public void fetchTableOrders(Table table) {
        try {
            for (Object order : getArray(table.getOrders_URL())) {
                table.getOrders().add(Order.fromJSON((JSONObject) order, table));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void fetchRoomOrders(Room room) {
        try {
            for (Object json : getArray(room.getOrders_URL())) {
                Order order = Order.fromRoomJSON((JSONObject) json, room);
                order.setWaiterId(text((JSONObject) json, "user"));
                room.getOrders().add(order);
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void deleteTableOrders(Table table, ArrayList<String> oldOrders) {
        deleteOrders(table.getDeleteOrders_URL(), oldOrders);
    }

    public void deleteRoomOrders(Room room, ArrayList<String> oldOrders) {
        deleteOrders(room.getDeleteOrders_URL(), oldOrders);
    }

    /**
     * Sends a DELETE with the body {"old_orders": [...]}. An empty list still sends the request,
     * with an empty array.
     */
    private void deleteOrders(String url, ArrayList<String> oldOrders) {
        try {
            JSONArray ids = new JSONArray();
            ids.addAll(oldOrders);
            JSONObject data = new JSONObject();
            data.put("old_orders", ids);
            send("DELETE", url, data.toJSONString());
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void fetchOrderUpdateUrl(Table table, Order order) {
        updateUrls(table.getOrders_URL(), order);
    }

    public void fetchRoomOrderUpdateUrl(Room room, Order order) {
        updateUrls(room.getOrders_URL(), order);
    }

    /**
     * Matches the invoice number against the order id. With duplicate numbers the last match wins;
     * with no match the order keeps its URLs and its update flag.
     */
    private void updateUrls(String ordersUrl, Order order) {
        try {
            for (Object o : getArray(ordersUrl)) {
                JSONObject json = (JSONObject) o;
                if (order.getId().equals(text(json, "invoice_number"))) {
                    order.setUpdate_URL(text(json, "update_url"));
                    order.setDelete_URL(text(json, "delete_url"));
                    order.setUpdate(true);
                }
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public String getOrderNumber() {
        try {
            return text(getObject(endpoint().getORDER_NUMBER_URL()), "invoice_number");
        } catch (Exception ex) {
            log(ex);
            return "";
        }
    }

    // transType is "create_order", or "update_order-", "update_credit-", "delete_order-" followed by the order's URL
    public void PostData(String json, String transType) {
        try {
            if (transType.equals("create_order")) {
                send("POST", endpoint().getCREATE_ORDER(), json);
                return;
            }
            // The URL is everything after the first '-'. With no '-', indexOf gives -1 and the
            // whole transType becomes the URL. For "update_order-" the tail is empty, so the
            // general update endpoint is used.
            String url = transType.substring(transType.indexOf('-') + 1);
            if (url.isEmpty()) {
                url = endpoint().getUPDATE_ORDER();
            }
            // Only the delete_order prefix uses DELETE. update_order and update_credit both go out
            // as PUT, and the reply is dropped.
            send(transType.startsWith("delete_order") ? "DELETE" : "PUT", url, json);
        } catch (Exception ex) {
            log(ex);
        }
    }

    // ---------------------------------------------------------------- counters, kitchens, categories, products

    public void getCounters(ObservableList<Counter> counters) {
        // Existing entries are kept, so a placeholder placed first stays at index 0.
        try {
            for (Object counter : getArray(endpoint().getCOUNTERS_URL())) {
                counters.add(Counter.fromJSON((JSONObject) counter));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getKitchens(ObservableList<Kitchen> kitchens) {
        try {
            for (Object kitchen : getArray(endpoint().getKITCHENS_URL())) {
                kitchens.add(Kitchen.fromJSON((JSONObject) kitchen));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getCategories(ObservableList<Category> categories) {
        categories(endpoint().getCOUNTER_CATEGORIES_LIST(), categories);
    }

    public void getKitchenCategories(ObservableList<Category> categories) {
        categories(endpoint().getKITCHEN_CATEGORIES_LIST(), categories);
    }

    /**
     * The list is built locally and swapped in with one setAll, so listeners see one change and a
     * failed request leaves the old categories.
     */
    private void categories(String url, ObservableList<Category> categories) {
        try {
            ArrayList<Category> found = new ArrayList<>();
            for (Object category : getArray(url)) {
                found.add(Category.fromJSON((JSONObject) category));
            }
            categories.setAll(found);
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getProducts(String url, ObservableList<Product> products, Boolean isTable) {
        try {
            JSONObject page = getObject(url);
            products.setAll(products((JSONArray) page.get("results")));
            // On the first or last page a null link is stored as "".
            MyPreferences.getInstance().setNEXT_URL(text(page, "next"));
            MyPreferences.getInstance().setPREV_URL(text(page, "previous"));
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void advancedSearch(String needle, ObservableList<Product> results, Label resLabel) {
        try {
            // The count is read before runLater, so the label shows this search's size.
            results.setAll(products(getArray(endpoint().getPRODUCT_SEARCH() + "?q=" + encode(needle))));
            int count = results.size();
            Platform.runLater(() -> resLabel.setText(count + " results"));
        } catch (Exception ex) {
            log(ex);
        }
    }

    private ArrayList<Product> products(JSONArray array) {
        ArrayList<Product> found = new ArrayList<>();
        for (Object product : array) {
            found.add(Product.fromJSON((JSONObject) product, false));
        }
        return found;
    }

    // ---------------------------------------------------------------- payments

    public void fetchPayments() {
        // The name fills both the second and the third argument. getSaleProducts puts an amount in
        // the third instead. Nothing is cleared first.
        try {
            for (Object o : getArray(endpoint().getPAYMENT_METHODS())) {
                JSONObject payment = (JSONObject) o;
                MyPreferences.setPayments(new PaymentMethod(text(payment, "id"), text(payment, "name"), text(payment, "name")));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void fetchMpesaPayments(ObservableList<mpesa_vcard> payments) {
        transactions(endpoint().getMPESA_TRANSACTIONS(), payments, mpesa_vcard::new);
    }

    public void searchMpesaPayments(ObservableList<mpesa_vcard> payments, String needle) {
        transactions(endpoint().getMPESA_TRANSACTIONS() + "?q=" + needle, payments, mpesa_vcard::new);
    }

    public void fetchVisaPayments(ObservableList<visa_vcard> payments) {
        transactions(endpoint().getVISA_TRANSACTIONS(), payments, visa_vcard::new);
    }

    public void searchVisaPayments(ObservableList<visa_vcard> payments, String needle) {
        transactions(endpoint().getVISA_TRANSACTIONS() + "?q=" + needle, payments, visa_vcard::new);
    }

    public mpesa_vcard fetchLastMpesaPayment(String msisdn) {
        return lastTransaction(endpoint().getMPESA_TRANSACTIONS(), msisdn, mpesa_vcard::new);
    }

    public mpesa_vcard fetchLastVisaPayment(String msisdn) {
        return lastTransaction(endpoint().getVISA_TRANSACTIONS(), msisdn, visa_vcard::new);
    }

    public void createOfflinePayment(mpesa_vcard payment) {
        createTransaction(endpoint().getCREATE_OFFLINE_PAYMENT(), payment);
    }

    public void createOfflineVisaPayment(mpesa_vcard payment) {
        createTransaction(endpoint().getCREATE_OFFLINE_VISA_PAYMENT(), payment);
    }

    /**
     * The Supplier picks the subclass, so visa lists hold visa_vcard objects even though both card
     * types are read the same way. The list is replaced only after every row has parsed.
     */
    private <T extends mpesa_vcard> void transactions(String url, ObservableList<T> payments, Supplier<T> card) {
        try {
            ArrayList<T> found = new ArrayList<>();
            for (Object o : getArray(url)) {
                JSONObject json = (JSONObject) o;
                T payment = card.get();
                payment.setId(text(json, "id"));
                payment.setName(text(json, "name"));
                payment.setMsisdn(text(json, "msisdn"));
                payment.setTrans_id(text(json, "trans_id"));
                payment.setTrans_amount(text(json, "trans_amount"));
                payment.setTime(text(json, "time"));
                found.add(payment);
            }
            payments.setAll(found);
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Returns the last row of the reply, or null when nothing matched. Which row is last depends
     * on the order the server sends.
     */
    private mpesa_vcard lastTransaction(String url, String msisdn, Supplier<mpesa_vcard> card) {
        ObservableList<mpesa_vcard> payments = FXCollections.observableArrayList();
        transactions(url + "?q=" + encode(msisdn), payments, card);
        return payments.isEmpty() ? null : payments.get(payments.size() - 1);
    }

    /**
     * Only msisdn, trans_amount and trans_id are sent; the card's id, name and time are not.
     */
    private void createTransaction(String url, mpesa_vcard payment) {
        try {
            JSONObject data = new JSONObject();
            data.put("msisdn", payment.getMsisdn());
            data.put("trans_amount", payment.getTrans_amount());
            data.put("trans_id", payment.getTrans_id());
            post(url, data.toJSONString());
        } catch (Exception ex) {
            log(ex);
        }
    }

    // ---------------------------------------------------------------- settings lists

    public void getTerminals(ObservableList<Terminal> terminals) {
        try {
            for (Object o : getArray(endpoint().getTERMINAL_LIST())) {
                JSONObject terminal = (JSONObject) o;
                // The index is the list size before the add, which is the entry's own position:
                // from an empty list the terminals get "0", "1" and so on. Sale points below are
                // indexed the same way.
                terminals.add(new Terminal(text(terminal, "id"), text(terminal, "name"), text(terminal, "number"), String.valueOf(terminals.size())));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getSalePoints(ObservableList<Point> points) {
        try {
            for (Object o : getArray(endpoint().getSALESPOINTS_LIST())) {
                JSONObject point = (JSONObject) o;
                points.add(new Point(text(point, "id"), text(point, "name"), text(point, "point"), String.valueOf(points.size())));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getCustomers(ObservableList<Customer> customers) {
        try {
            ArrayList<Customer> found = new ArrayList<>();
            for (Object customer : getArray(endpoint().getCustomers_URL())) {
                found.add(Customer.fromJSONString((JSONObject) customer));
            }
            customers.setAll(found);
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void fetchWaiters() {
        try {
            for (Object o : getArray(endpoint().getWaiters_URL())) {
                JSONObject waiter = (JSONObject) o;
                // The listing carries no code, so "" is passed. Nothing is cleared, so a second
                // call adds each waiter again.
                MyPreferences.getInstance().waiters.add(new Waiter(text(waiter, "user_id"), text(waiter, "name"), "", text(waiter, "email"), text(waiter, "position"), text(waiter, "permissions")));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void fetchDiscounts() {
        try {
            for (Object discount : getArray(endpoint().getDiscounts_URL())) {
                MyPreferences.getInstance().discounts.add(Discount.fromJSON((JSONObject) discount));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void fetchAttributes() {
        try {
            for (Object o : getArray(endpoint().getAttributes_URL())) {
                JSONObject attribute = (JSONObject) o;
                MyPreferences.getInstance().attributes.add(new Attributes(text(attribute, "name"), text(attribute, "list_url")));
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    // ---------------------------------------------------------------- order searches

    public void getRestaurantOrders(ObservableList<Order> orders, String needle, boolean credit) {
        // The needle is appended unencoded, so callers can add further parameters after it, for
        // example "&status=ready".
        searchOrders((credit ? endpoint().getRESTAURANTCREDITS_URL() : endpoint().getRESTAURANTORDERS_URL()) + "?q=" + needle, orders);
    }

    public void getSearchOrders(ObservableList<Order> orders, String needle, boolean isCashier) {
        searchOrders(endpoint().getMENUSEARCHORDERS_URL() + "?q=" + needle + ownOrders(isCashier), orders);
    }

    public void getSearchCredits(ObservableList<Order> orders, String needle, boolean isCashier) {
        searchOrders(endpoint().getRESTAURANTCREDITS_URL() + "?q=" + needle + ownOrders(isCashier), orders);
    }

    /**
     * Cashiers search all orders. Anyone else's search is narrowed to the logged-in waiter with
     * "&user=<id>".
     */
    private String ownOrders(boolean isCashier) {
        return isCashier ? "" : "&user=" + MyPreferences.getInstance().getWaiter().getUser_id();
    }

    private void searchOrders(String url, ObservableList<Order> orders) {
        try {
            orders.setAll(searchOrders(getArray(url)));
        } catch (Exception ex) {
            log(ex);
        }
    }

    private ArrayList<Order> searchOrders(JSONArray array) {
        ArrayList<Order> found = new ArrayList<>();
        for (Object order : array) {
            found.add(Order.fromSearchJSON((JSONObject) order));
        }
        return found;
    }

    // ---------------------------------------------------------------- reports

    public void getSaleProducts(String url, ObservableList<SummaryProduct> products, String type, String totalSales, String totalTax) {
        // type "products" parses rows with fromProductsSaleJSON; any other value uses
        // fromSaleJSON.
        try {
            JSONObject report = getObject(url);
            ArrayList<SummaryProduct> found = new ArrayList<>();
            for (Object o : (JSONArray) report.get("results")) {
                found.add(type.equals("products") ? SummaryProduct.fromProductsSaleJSON((JSONObject) o, false) : SummaryProduct.fromSaleJSON((JSONObject) o, false));
            }
            products.setAll(found);
            MyPreferences.getInstance().setTotalSales(text(report, "total_sales"));
            MyPreferences.getInstance().setTotalTax(text(report, "total_tax"));
            // Payments are cleared and refilled only when the report has a "payments" array;
            // otherwise the previous entries stay. Here the third argument is the amount.
            if (report.get("payments") != null) {
                MyPreferences.payments.clear();
                for (Object o : (JSONArray) report.get("payments")) {
                    JSONObject payment = (JSONObject) o;
                    MyPreferences.setPayments(new PaymentMethod(text(payment, "id"), text(payment, "name"), text(payment, "value")));
                }
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getSummaryDetails(String url) {
        try {
            JSONObject report = getObject(url);
            MyPreferences.getInstance().setTotalSales(text(report, "total_sales"));
            MyPreferences.getInstance().setTotalPurchases(text(report, "total_purchases"));
            MyPreferences.getInstance().setTotalProfit(text(report, "total_profit"));
        } catch (Exception ex) {
            log(ex);
        }
    }

    public void getDiscountReport(ObservableList<Product> products, String date, String discountId) {
        try {
            JSONObject report = getObject(endpoint().getDiscountReport_URL() + "?date=" + date + "&discount=" + discountId);
            ArrayList<Product> found = new ArrayList<>();
            for (Object o : (JSONArray) report.get("results")) {
                JSONObject json = (JSONObject) o;
                Product product = Product.fromJSON(json, false);
                // discount_quantity must be a whole number. "2.0" or a missing value throws before
                // the list and totals are set, so nothing changes.
                product.setDiscountedQuantity(Integer.parseInt(text(json, "discount_quantity")));
                product.setDiscountTotal(Double.parseDouble(text(json, "discount_total")));
                found.add(product);
            }
            products.setAll(found);
            MyPreferences.getInstance().setTotalReportDiscount(text(report, "total"));
            MyPreferences.getInstance().setReportDiscountDescription(text(report, "description"));
            MyPreferences.getInstance().setDailyReportDate(date);
        } catch (Exception ex) {
            log(ex);
        }
    }

    // selectedUser is a waiter's name in upper case, or "" for the logged-in waiter
    public void getDailyAnalysisReport(ObservableList<Order> complete, ObservableList<Order> incomplete, ObservableList<Order> cancelled, String date, String selectedUser) {
        // Falls back to the logged-in waiter. Only the stored name is upper-cased, so selectedUser
        // must already be upper case. If several waiters match, the last one wins.
        String userId = MyPreferences.getInstance().getWaiter().getUser_id();
        for (Waiter waiter : MyPreferences.getInstance().waiters) {
            if (waiter.getName().toUpperCase().equals(selectedUser)) {
                userId = waiter.getUser_id();
            }
        }
        try {
            JSONObject report = getObject(endpoint().getWaiterAnalysisReport_URL() + "?date=" + date + "&user=" + userId);
            // The lists are replaced one by one. A missing array stops partway, with the earlier
            // lists updated and no totals stored.
            complete.setAll(searchOrders((JSONArray) report.get("complete")));
            incomplete.setAll(searchOrders((JSONArray) report.get("incomplete")));
            cancelled.setAll(searchOrders((JSONArray) report.get("cancelled")));
            MyPreferences.getInstance().setDailyReportUser(text(report, "user"));
            MyPreferences.getInstance().setDailyReportDate(date);
            MyPreferences.getInstance().setDailyReportExpectedTotal(text(report, "expected_total"));
            MyPreferences.getInstance().setCompleteOrdersTotal(text(report, "complete_total"));
            MyPreferences.getInstance().setIncompleteOrdersTotal(text(report, "incomplete_total"));
            MyPreferences.getInstance().setCancelledOrdersTotal(text(report, "cancelled_total"));
        } catch (Exception ex) {
            log(ex);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private Endpoint endpoint() {
        return Endpoint.getInstance();
    }

    /**
     * A reply of the other shape throws ClassCastException. An empty body returns null, which the
     * calling loop then fails on.
     */
    private JSONObject getObject(String url) throws Exception {
        return (JSONObject) send("GET", url, null);
    }

    private JSONArray getArray(String url) throws Exception {
        return (JSONArray) send("GET", url, null);
    }

    private JSONObject post(String url, String json) throws Exception {
        return (JSONObject) send("POST", url, json);
    }

    /**
     * Sends one request and parses the reply as JSON. A status of 400 or more throws an
     * IOException carrying the server's "detail" text if there is one, else "Server error <code>
     * at <url>".
     */
    private Object send(String method, String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A connect longer than 10 s or a read silent for 30 s throws.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        // The token is read on every request, so calls after login or generateCode carry the
        // newest one. An empty token sends no Authorization header.
        String token = MyPreferences.getInstance().getUser().getToken();
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        // doOutput must be set before getOutputStream. The stream is closed before the status is
        // read.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // From 400 on, getInputStream throws, so the error stream is read instead. It can be null
        // when there is no body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // A blank body gives null rather than a parse error, but a non-JSON body throws even on
        // success.
        Object answer = body.isBlank() ? null : new JSONParser().parse(body);
        if (code >= 400) {
            boolean detailed = answer instanceof JSONObject && ((JSONObject) answer).get("detail") != null;
            throw new IOException(detailed ? text((JSONObject) answer, "detail") : "Server error " + code + " at " + url);
        }
        return answer;
    }

    /**
     * Missing keys and JSON nulls both read as "". Other values go through toString, so a bare
     * number 12 reads "12".
     */
    private static String text(JSONObject json, String key) {
        return json.get(key) == null ? "" : json.get(key).toString();
    }

    /**
     * Uses form encoding: "tusk lager" is sent as "tusk+lager".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private void showStatus(Label label, String message) {
        // Runs on the FX thread and prefixes the message with "Status ::".
        Platform.runLater(() -> {
            label.setText("Status ::" + message);
            new CONTROLLERS.LoginController().statusLabelFadeInAction(label, true);
            if (loading != null) {
                loading.setVisible(false);
            }
        });
    }

    private void log(Exception ex) {
        POSLOGGER.getInstance().log(Api.class, ex.getMessage(), Priority.ERROR, ex);
    }
}
