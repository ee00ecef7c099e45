package API;

import static API.Backend.fx;
import static API.Backend.items;
import static API.Backend.login;
import static API.Backend.table;
import static API.Backend.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONTROLLERS.Home_TabsController;

import HELPERS.MyPreferences;

import MODELS.Category;
import MODELS.Counter;
import MODELS.Customer;
import MODELS.Kitchen;
import MODELS.Order;
import MODELS.Point;
import MODELS.Product;
import MODELS.Room;
import MODELS.SummaryProduct;
import MODELS.Table;
import MODELS.Terminal;
import MODELS.mpesa_vcard;
import MODELS.visa_vcard;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against a backend started once for the whole class. MyPreferences is shared between tests,
 * so each test logs in first to set the user, token and waiter its requests carry.
 */
class ApiTest {

    /**
     * Taken once, so every report in a run asks for the same day the tests' orders were made.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static String base;

    @BeforeAll
    static void startBackend() throws Exception {
        base = Backend.start();
    }

    @Test
    void loginByCodeSetsUserAndPermissions() throws Exception {
        Label status = new Label();
        // The label is set through Platform.runLater, so its text is read only after fx().
        assertFalse(Api.getInstance().codeLogin("0000", status));
        fx();
        assertTrue(status.getText().contains("Invalid code"));

        login("1234");
        MyPreferences prefs = MyPreferences.getInstance();
        assertEquals("jane", prefs.getUser().getUsername());
        assertFalse(prefs.getUser().getToken().isEmpty());
        assertFalse(prefs.has_no_permission("withdraw_drawer_amount"));
        assertTrue(prefs.getWaiter().getPermissions().contains("set_collected"));
        // Sale points arrive with codeLogin, right after the token is stored.
        assertEquals(2, MyPreferences.salePoints.size());

        // Logging in again replaces user, waiter and permissions. This account lacks settle_order.
        login("5678");
        assertTrue(prefs.has_no_permission("settle_order"));
        assertEquals("Tom Otieno", prefs.getWaiter().getName());
    }

    @Test
    void newCodeIsGeneratedAndUnlocks() {
        login("4321");
        // This account starts with is_new_code set. A new code clears the flag, and only the new
        // code unlocks afterwards.
        assertTrue(MyPreferences.getInstance().getUser().getIs_new_code());
        String code = Api.getInstance().generateCode(new Label());
        assertNotEquals("4321", code);
        assertFalse(MyPreferences.getInstance().getUser().getIs_new_code());
        assertFalse(Api.getInstance().unlock("{\"code\":\"4321\"}", new Label()));
        assertTrue(Api.getInstance().unlock("{\"code\":\"" + code + "\"}", new Label()));
        assertEquals("Amina Hassan", MyPreferences.getInstance().getWaiter().getName());
    }

    @Test
    void shiftStartsAndEnds() {
        login("5678");
        assertTrue(Api.getInstance().startShift("opening", "1000"));
        assertFalse(Api.getInstance().endShift("closing", "1000"));
        // A second end still answers true, because endShift answers true both for a running shift
        // and for any failed request.
        assertTrue(Api.getInstance().endShift("closing twice", "1000"));
    }

    @Test
    void settingsAndMenuLists() throws Exception {
        login("1234");
        Label name = new Label();
        Api.getInstance().fetchName(name);
        fx();
        assertEquals("Savanna Grill & Suites", name.getText());

        // Seeded with a placeholder so the fetched entries start at index 1, since both loaders
        // append.
        ObservableList<Counter> counters = FXCollections.observableArrayList(new Counter("Counter", "0"));
        ObservableList<Kitchen> kitchens = FXCollections.observableArrayList(new Kitchen("Kitchen", "0"));
        Api.getInstance().getCounters(counters);
        Api.getInstance().getKitchens(kitchens);
        assertEquals("Main Bar", counters.get(1).getName());
        assertEquals("Main Kitchen", kitchens.get(1).getName());

        ObservableList<Category> categories = FXCollections.observableArrayList();
        Api.getInstance().getKitchenCategories(categories);
        assertEquals("Mains", categories.get(0).getName());
        assertEquals(3, categories.get(0).getProducts("1", false).size());
        assertEquals("", MyPreferences.getInstance().getNEXT_URL());

        ObservableList<Product> found = FXCollections.observableArrayList();
        Label results = new Label();
        new Api().advancedSearch("tusk", found, results);
        fx();
        assertEquals("Main Bar", found.get(0).getCounter_or_kitchen_name());
        assertEquals("1 results", results.getText());

        ObservableList<Terminal> terminals = FXCollections.observableArrayList();
        ObservableList<Point> points = FXCollections.observableArrayList();
        ObservableList<Customer> customers = FXCollections.observableArrayList();
        Api.getInstance().getTerminals(terminals);
        Api.getInstance().getSalePoints(points);
        Api.getInstance().getCustomers(customers);
        // The index is the list position, so the second terminal reads "1".
        assertEquals("1", terminals.get(1).getIndex());
        assertEquals("kitchen", points.get(1).getPoint());
        assertEquals("Peter Kamau", customers.get(0).toString());
    }

    @Test
    void tablesAndRoomsBecomeButtons() throws Exception {
        login("1234");
        Home_TabsController home = Backend.home();
        List<Table> tables = Backend.places(home, "tables");
        List<Room> rooms = Backend.places(home, "rooms");
        assertEquals("[T1, T2, T3, Terrace]", tables.toString());
        assertEquals("[Room 101, Room 102]", rooms.toString());
        assertEquals(base + "/api/table/1/orders/?q=payment-pending", tables.get(0).getOrders_URL());
    }

    @Test
    void tableOrderIsCreatedUpdatedAndSettled() throws Exception {
        login("1234");
        Table table = table("T2");
        Order order = new Order(table);
        order.setProducts(items("Beers", 2));
        order.setTotal("600.00");
        order.PlaceOrder();
        waitFor(order::isUpdate);

        Order pending = pendingOrders(table).get(0);
        assertEquals(order.getId(), pending.getId());
        assertEquals("600.00", pending.getTotal());
        assertEquals("82.76", pending.getTax());

        pending.getProducts().add(items("Sodas", 3).get(0));
        pending.UpdateOrder();
        waitFor(() -> pendingOrders(table).get(0).getTotal().equals("900.00"));

        payWith(pending, "CASH", "900");
        pending.PlaceOrder();
        waitFor(() -> pendingOrders(table).isEmpty());

        ObservableList<Order> search = FXCollections.observableArrayList();
        Api.getInstance().getSearchOrders(search, order.getId(), true);
        assertEquals(1, search.size());
        assertEquals("900.00", search.get(0).getTotal());
        assertEquals("T2", search.get(0).getTableName());
    }

    @Test
    void roomOrdersAreListedAndCleared() throws Exception {
        login("1234");
        Room room = Backend.<Room>places(Backend.home(), "rooms").get(1);
        Order order = new Order(room);
        order.setProducts(items("Mains", 1));
        order.PlaceRoomOrder();
        waitFor(order::isUpdate);

        Api.getInstance().fetchRoomOrders(room);
        assertEquals(1, room.getOrders().size());
        assertEquals("1", room.getOrders().get(0).getWaiterId());

        Api.getInstance().deleteRoomOrders(room, new ArrayList<>(List.of(order.getId())));
        room.getOrders().clear();
        Api.getInstance().fetchRoomOrders(room);
        assertTrue(room.getOrders().isEmpty());
    }

    @Test
    void counterSearchFollowsReadyStatusAndCreditsGetSettled() throws Exception {
        login("1234");
        Order order = new Order(table("T3"));
        order.setProducts(items("Beers", 1));
        order.setCustomerName("Grace Achieng");
        order.setComplete(true);
        order.setCreateCredit(true);
        Api.getInstance().PostData(order.toJSON().toJSONString(), "create_order");

        ObservableList<Order> found = FXCollections.observableArrayList();
        // The needle carries extra filters after the id, which getRestaurantOrders appends
        // unencoded.
        Api.getInstance().getRestaurantOrders(found, order.getId() + "&counter=1&point=counter&status=not+ready", false);
        assertEquals(1, found.size());
        Order searched = found.get(0);
        searched.getProducts().forEach(p -> p.setReady_status(true));
        searched.MarkOrderReady();
        // The ready search is repeated until the order appears in it.
        waitFor(() -> {
            Api.getInstance().getRestaurantOrders(found, order.getId() + "&counter=1&point=counter&status=ready", false);
            return found.size() == 1;
        });

        Api.getInstance().getSearchCredits(found, "grace", true);
        assertEquals(order.getId(), found.get(0).getId());
        Order credit = found.get(0);
        credit.setUpdateCredit(true);
        payWith(credit, "VISA", credit.getTotal());
        credit.PlaceOrder();
        waitFor(() -> {
            Api.getInstance().getSearchCredits(found, "grace", true);
            return found.isEmpty();
        });
    }

    @Test
    void mpesaAndVisaTransactionsAreUsedOnce() throws Exception {
        login("1234");
        ObservableList<mpesa_vcard> mpesa = FXCollections.observableArrayList();
        new Api().fetchMpesaPayments(mpesa);
        mpesa_vcard mary = mpesa.stream().filter(m -> m.getTrans_id().equals("QHX72M8L1B")).findFirst().get();
        assertEquals(640.0, mary.getTotal());

        Order order = new Order(new Table("takeaway", "takeaway", new Button(), ""));
        order.setProducts(items("Mains", 1));
        order.setNewOrder(true);
        order.mpesaIds.add(mary.getId());
        payWith(order, "MPESA", "640");
        order.PlaceOrder();
        waitFor(() -> {
            Api.getInstance().searchMpesaPayments(mpesa, "QHX72M8L1B");
            return mpesa.isEmpty();
        });
        Order again = new Order(new Table("takeaway", "takeaway", new Button(), ""));
        again.setProducts(items("Mains", 1));
        // This reuses a transaction id that is already spent. PostData only logs the refusal, so
        // the test checks that the order cannot be found.
        again.mpesaIds.add(mary.getId());
        Api.getInstance().PostData(again.toJSON().toJSONString(), "create_order");
        ObservableList<Order> search = FXCollections.observableArrayList();
        Api.getInstance().getSearchOrders(search, again.getId(), true);
        assertTrue(search.isEmpty());

        mpesa_vcard offline = new mpesa_vcard();
        offline.setMsisdn("254700111222");
        offline.setTrans_amount("250");
        offline.setTrans_id("OFF-M-1");
        offline.CreatePayment();
        assertEquals("OFF-M-1", new Api().fetchLastMpesaPayment("254700111222").getTrans_id());

        visa_vcard card = new visa_vcard();
        card.setMsisdn("5500 **** 0004");
        card.setTrans_amount("700");
        card.setTrans_id("OFF-V-1");
        card.CreatePayment();
        mpesa_vcard last = new Api().fetchLastVisaPayment("5500 **** 0004");
        // The return type is mpesa_vcard, but the Supplier built a visa_vcard.
        assertTrue(last instanceof visa_vcard);
        assertEquals(700.0, last.getTotal());
        ObservableList<visa_vcard> visa = FXCollections.observableArrayList();
        new Api().fetchVisaPayments(visa);
        assertEquals(2, visa.size());
    }

    @Test
    void drawerDepositWithdrawAndBalance() throws Exception {
        login("1234");
        double before = drawerBalance();
        Label status = new Label();
        Api drawer = new Api(status, new ImageView());
        // A deposit of 500 and a withdrawal of 200 net +300 against the earlier balance. A
        // withdrawal above the balance and a deposit by an account without permission are both
        // refused.
        assertTrue(drawer.cashDrawer(drawerJson("jane@savanna.example", "jane-pass", "500", "deposit"), status));
        assertTrue(drawer.cashDrawer(drawerJson("jane@savanna.example", "jane-pass", "200", "withdraw"), status));
        assertFalse(drawer.cashDrawer(drawerJson("jane@savanna.example", "jane-pass", "99999999", "withdraw"), status));
        assertFalse(drawer.cashDrawer(drawerJson("tom@savanna.example", "tom-pass", "100", "deposit"), status));
        fx();
        assertTrue(status.getText().contains("not allowed"));
        assertEquals(before + 300, drawerBalance(), 0.001);
    }

    @Test
    void supervisorAuthorizesByCredentialsAndPermission() throws Exception {
        login("5678");
        JFXButton authorize = new JFXButton();
        JFXCheckBox granted = new JFXCheckBox();
        Label status = new Label();
        // An account with the permission checks the box. One without it leaves the box unchecked
        // and enables the button again.
        new Api(status, new ImageView()).supervisor("{\"email\":\"jane@savanna.example\",\"password\":\"jane-pass\",\"user\":\"2\"}", authorize, granted, status);
        fx();
        assertTrue(granted.isSelected());

        JFXCheckBox refused = new JFXCheckBox();
        authorize.setDisable(true);
        new Api(status, new ImageView()).supervisor("{\"email\":\"tom@savanna.example\",\"password\":\"tom-pass\",\"user\":\"2\"}", authorize, refused, status);
        fx();
        assertFalse(refused.isSelected());
        assertFalse(authorize.isDisable());
    }

    @Test
    void reportsAreComputedFromTheOrdersOfTheDay() throws Exception {
        // One account places the orders; another reads the report under the first account's name.
        login("5678");
        Table table = table("T1");
        Order paid = new Order(table);
        paid.setProducts(items("Beers", 2));
        payWith(paid, "CASH", "600");
        Api.getInstance().PostData(paid.toJSON().toJSONString(), "create_order");
        Order open = new Order(table);
        open.setProducts(items("Mains", 1));
        Api.getInstance().PostData(open.toJSON().toJSONString(), "create_order");
        Order cancelled = new Order(table);
        cancelled.setProducts(items("Sodas", 1));
        Api.getInstance().PostData(cancelled.toJSON().toJSONString(), "create_order");
        Api.getInstance().fetchOrderUpdateUrl(table, cancelled);
        // The delete URL is known only after fetchOrderUpdateUrl has matched the order.
        Api.getInstance().PostData(cancelled.toJSON().toJSONString(), "delete_order-" + cancelled.getDelete_URL());

        login("1234");
        MyPreferences prefs = MyPreferences.getInstance();
        // Cleared because fetchWaiters appends.
        prefs.waiters.clear();
        new Api().fetchWaiters();
        ObservableList<Order> complete = FXCollections.observableArrayList();
        ObservableList<Order> incomplete = FXCollections.observableArrayList();
        ObservableList<Order> cancel = FXCollections.observableArrayList();
        Api.getInstance().getDailyAnalysisReport(complete, incomplete, cancel, TODAY, "TOM OTIENO");
        assertEquals(List.of(paid.getId()), complete.stream().map(Order::getId).collect(Collectors.toList()));
        assertEquals("Tom Otieno", prefs.getDailyReportUser());
        assertEquals("600.00", prefs.getCompleteOrdersTotal());
        assertEquals("950.00", prefs.getIncompleteOrdersTotal());
        assertEquals("100.00", prefs.getCancelledOrdersTotal());
        // Expected is complete plus incomplete, 600.00 + 950.00 = 1550.00; the cancelled 100.00 is
        // left out.
        assertEquals("1550.00", prefs.getDailyReportExpectedTotal());

        ObservableList<SummaryProduct> sold = FXCollections.observableArrayList();
        Api.getInstance().getSaleProducts(prefs.getBase_Url() + "/api/sale/totals/?date=" + TODAY, sold, "products", null, null);
        double total = sold.stream().mapToDouble(SummaryProduct::getTotal).sum();
        // Total sales must equal the sum of the product rows.
        assertEquals(total, Double.parseDouble(prefs.getTotalSales()), 0.001);
        assertTrue(sold.stream().anyMatch(p -> p.getName().equals("Tusker Lager") && p.getQuantity() >= 2));
        assertTrue(MyPreferences.payments.stream().anyMatch(p -> p.getName().equals("CASH") && Double.parseDouble(p.getValue()) >= 600));

        Api.getInstance().getSummaryDetails(prefs.getBase_Url() + "/api/sale/margin/?date=" + TODAY);
        assertEquals(total, Double.parseDouble(prefs.getTotalSales()), 0.001);
        // Profit is sales minus purchases.
        assertEquals(total - Double.parseDouble(prefs.getTotalPurchases()), Double.parseDouble(prefs.getTotalProfit()), 0.001);

        new Api().fetchAttributes();
        // The first attribute's list_url serves as a report URL, read with the non-"products"
        // parser.
        Api.getInstance().getSaleProducts(MyPreferences.getInstance().attributes.get(0).getListurl() + "?date=" + TODAY, sold, "sales", null, null);
        assertTrue(sold.stream().anyMatch(p -> p.getName().equals("Beers")));

        ObservableList<Product> discounted = FXCollections.observableArrayList();
        Api.getInstance().getDiscountReport(discounted, TODAY, "1");
        assertEquals("Two Tusker for 500 on Christmas day", prefs.getReportDiscountDescription());
        assertEquals("0.00", prefs.getTotalReportDiscount());
    }

    // ---------------------------------------------------------------- helpers

    private static ObservableList<Order> pendingOrders(Table table) {
        // fetchTableOrders appends, so the list is cleared before each read.
        table.getOrders().clear();
        Api.getInstance().fetchTableOrders(table);
        return table.getOrders();
    }

    private static void payWith(Order order, String method, String amount) {
        // Payment methods are fetched once, because fetchPayments appends.
        if (MyPreferences.payments.isEmpty()) {
            new Api().fetchPayments();
        }
        order.setComplete(true);
        order.setPaymentOptions(method, amount);
    }

    private static String drawerJson(String email, String password, String amount, String type) {
        JSONObject data = new JSONObject();
        data.put("email", email);
        data.put("password", password);
        data.put("amount", amount);
        data.put("terminal", MyPreferences.getInstance().getTerminal().getId());
        data.put("User", 1);
        data.put("trans_type", type);
        data.put("manager", null);
        data.put("note", "float");
        return data.toJSONString();
    }

    private static double drawerBalance() throws Exception {
        Label amount = new Label();
        new Api().getStatus(amount);
        fx();
        // The label holds the balance formatted by getStatus, parsed back for the arithmetic.
        return Double.parseDouble(amount.getText());
    }
}
