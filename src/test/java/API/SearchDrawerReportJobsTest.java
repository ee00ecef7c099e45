/*
 * End-to-end tests of order search, readiness marking, settling, the cash drawer and the daily
 * reports, run against real controllers after Backend.start. Each test places orders through the
 * Api and opens views either with Screens.open or with show, which sets controller fields before
 * the stage appears. It then fires handlers by reflection and checks the outcome by querying the
 * Api again or by reading the PDF a handler wrote. Dialogs are answered by the listener that
 * Screens installs, which is why start opens one view through Screens before any test runs.
 * user.home is moved to a temporary directory for the whole class, and pdf deletes each target
 * file beforehand, so a file found afterwards was written by the action.
 */
package API;

import static API.Backend.fx;
import static API.Backend.items;
import static API.Backend.login;
import static API.Backend.table;
import static API.Backend.waitFor;
import static API.Screens.field;
import static API.Screens.fire;
import static API.Screens.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONTROLLERS.CashDrawerController;
import CONTROLLERS.Home_TabsController;
import CONTROLLERS.MenuSearchCreditController;
import CONTROLLERS.MenuSearchCreditProductsController;
import CONTROLLERS.MenuSearchOrderController;
import CONTROLLERS.MenuSearchOrderProductsController;
import CONTROLLERS.SalesSummaryController;
import CONTROLLERS.SearchOrderController;
import CONTROLLERS.SearchOrderProductsController;

import HELPERS.MyPreferences;

import MODELS.Category;
import MODELS.Order;
import MODELS.Point;
import MODELS.Product;
import MODELS.Table;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchDrawerReportJobsTest {

    /**
     * ISO form such as yyyy-mm-dd, fixed at class load. It is the date completedBy asks the daily
     * analysis report for.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static String home;

    @BeforeAll
    static void start() throws Exception {
        Backend.start();
        // Saved so that restoreHome can put it back after all tests.
        home = System.getProperty("user.home");
        // receipts and reports are written under the user's home: keep them out of the real one
        System.setProperty("user.home", Files.createTempDirectory("pos-home").toString());
        // a first view opened through Screens, so that the dialogs of the views opened here are answered
        Screens.open("CashDrawerBalance");
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", home);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    void counterOrderIsFoundOpenedCompletedMarkedReadyAndCollected() throws Exception {
        // Passing a null customer places an ordinary order, not a credit.
        Order order = place("T1", "Beers", 2, null);
        MyPreferences.getInstance().setPoint(new Point("1", "Main Bar", "counter", "0"), 0);

        SearchOrderController search = Screens.open("SearchOrder").getController();
        // The search field is a live control, so its text is set on the FX thread.
        onFx(() -> {
            ((TextField) field(search, "searchTF")).setText(order.getId());
            return null;
        });
        // Fetched once. waitFor then looks at this same list object on every check.
        List<Order> found = field(search, "orderList");
        // the view's own refresh thread may list every order once more: search until the needle shows alone
        waitFor(() -> {
            try {
                fire(search, "search");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return found.size() == 1;
        });
        Order picked = found.get(0);
        // The order was placed after login("1234"), so it carries that user as the server.
        assertEquals("Jane Wanjiku", picked.getServed_by());

        // pdf deletes the receipt first, so the length check inside text proves that complete
        // wrote it.
        File receipt = pdf("SearchOrders", "summary.pdf");
        // Each products call opens a new SearchOrderProducts stage on the same picked order.
        fire(products(picked), "complete");
        assertTrue(text(receipt).contains("Tusker Lager"));

        fire(products(picked), "markReady");
        // searchedAt asks the server for the order at point counter with the given status. One
        // result means the status change reached it.
        waitFor(() -> searchedAt(order, "counter", "ready").size() == 1);
        fire(products(picked), "markCollected");
        waitFor(() -> searchedAt(order, "counter", "collected").size() == 1);
    }

    @Test
    void menuOrderSearchOpensSettlesAndPrintsAnOrder() throws Exception {
        Order order = place("Terrace", "Sodas", 3, null);
        // isCashier is set before the stage is shown. The own-orders test sets it to false.
        MenuSearchOrderController search = show("MenuSearchOrder", (MenuSearchOrderController c) -> c.isCashier = true);
        fx();
        List<Order> found = field(search, "orderList");
        waitFor(() -> found.stream().anyMatch(o -> o.getId().equals(order.getId())));
        // The instance taken from the view's list is used, not the posted one, so the product
        // views work on what the search loaded.
        Order picked = found.stream().filter(o -> o.getId().equals(order.getId())).findFirst().get();

        File receipt = pdf("SearchOrders", "summary.pdf");
        fire(show("MenuSearchOrderProducts", (MenuSearchOrderProductsController c) -> open(c, picked)), "printOrder");
        assertTrue(text(receipt).contains("Coca Cola 500ml"));

        // Cleared so that only the settle dialogs are checked below.
        Screens.shown.clear();
        settle(show("MenuSearchOrderProducts", (MenuSearchOrderProductsController c) -> open(c, picked)), "300");
        // startsWith tolerates further text after the success message in the header.
        assertTrue(Screens.shown.stream().anyMatch(h -> h.startsWith("Order has been settled successfully!")));
        // The report query takes the waiter's name in upper case, as completedBy is called here.
        waitFor(() -> completedBy("JANE WANJIKU").contains(order.getId()));
    }

    @Test
    void creditIsOpenedPrintedAndSettledAsACreditUpdate() throws Exception {
        // Naming a customer makes place post a completed credit order.
        Order credit = place("T3", "Mains", 1, "Peter Kamau");
        MenuSearchCreditController search = show("MenuSearchCredit", (MenuSearchCreditController c) -> c.isCashier = true);
        fx();
        List<Order> found = field(search, "orderList");
        waitFor(() -> found.stream().anyMatch(o -> o.getId().equals(credit.getId())));
        Order picked = found.stream().filter(o -> o.getId().equals(credit.getId())).findFirst().get();

        File receipt = pdf("SearchOrders", "summary.pdf");
        fire(show("MenuSearchCreditProducts", (MenuSearchCreditProductsController c) -> open(c, picked)), "printOrder");
        assertTrue(text(receipt).contains("Nyama Choma"));

        settle(show("MenuSearchCreditProducts", (MenuSearchCreditProductsController c) -> open(c, picked)), "950");
        // picked is the object handed to the controller by open, so settling sets this flag on it.
        assertTrue(picked.isUpdateCredit());
        // Once settled, searching credits by the credit's id lists nothing, and the id shows up
        // among the day's completed orders.
        waitFor(() -> {
            ObservableList<Order> credits = FXCollections.observableArrayList();
            Api.getInstance().getSearchCredits(credits, credit.getId(), true);
            return credits.isEmpty() && completedBy("JANE WANJIKU").contains(credit.getId());
        });
    }

    @Test
    void cashDrawerDepositsAndWithdrawsForAManagerOnly() throws Exception {
        login("1234");
        double before = balance();
        // drawer answers true only when the form closed, and both calls use the same credentials.
        assertTrue(drawer("Deposit", "jane@savanna.example", "jane-pass", "500"));
        assertTrue(drawer("Withdraw", "jane@savanna.example", "jane-pass", "120"));
        // 500 deposited minus 120 withdrawn is a net change of 380.
        assertEquals(before + 380, balance(), 0.001);

        // A refused deposit with other credentials and an over-large withdrawal must both leave
        // the balance unchanged.
        assertFalse(drawer("Deposit", "tom@savanna.example", "tom-pass", "100"));
        assertFalse(drawer("Withdraw", "jane@savanna.example", "jane-pass", "99999999"));
        assertEquals(before + 380, balance(), 0.001);

        CashDrawerController form = Screens.open("CashDrawer").getController();
        TextField amount = field(form, "amount");
        // For "4.5" to be the result, the form's key handling must drop the letters, the leading
        // zero and the second point.
        Screens.keys(amount, "0", "a", "4", "x", ".", "5", ".");
        assertEquals("4.5", amount.getText());

        // After logging in with this PIN, both drawer handlers must show the refusal dialog.
        // Screens.open has just cleared shown, so these are its only two entries.
        login("5678");
        Home_TabsController tabs = Screens.open("Home_Tabs").getController();
        // The cast makes args length one, so fire looks for a one-parameter handler.
        fire(tabs, "handleCashDrawerDeposit", (Object) null);
        fire(tabs, "handleCashDrawerWithDraw", (Object) null);
        assertEquals(List.of("Unauthorized Action!", "Unauthorized Action!"), Screens.shown);
        onFx(() -> {
            ((javafx.animation.Timeline) field(tabs, "timeline")).stop();
            return null;
        });
    }

    @Test
    void reportsOfTheDayAreComputedShownAndWritten() throws Exception {
        Order paid = place("T1", "Beers", 2, null);
        new Api().fetchPayments();
        paid.setComplete(true);
        paid.setPaymentOptions("CASH", "600");
        paid.UpdateOrder();
        // The reports below are only checked once the order counts as completed today.
        waitFor(() -> completedBy("JANE WANJIKU").contains(paid.getId()));

        SalesSummaryController z = report("Z REPORT", false, null);
        // text runs the print action and then reads page 1 of the file that pdf just cleared.
        assertTrue(text(pdf("Z-Report", "summary.pdf"), () -> fire(z, "printSummary", (Object) null)).contains("Tusker Lager"));

        SalesSummaryController profit = report("REVENUE SUMMARY", false, null);
        assertTrue(text(pdf("RevenueSummary", "summary.pdf"), () -> fire(profit, "printSummary", (Object) null)).contains("Total Sales"));

        SalesSummaryController choice = report("SALES SUMMARY", true, "CATEGORY");
        assertTrue(text(pdf("Summary", "summary.pdf"), () -> fire(choice, "printSummary", (Object) null)).contains("Beers"));

        SalesSummaryController analysis = report("DAILY ANALYSIS", true, "JANE WANJIKU");
        assertTrue(text(pdf("DailyAnalysisReports", "report.pdf"), () -> fire(analysis, "printSummary", (Object) null)).contains(paid.getId()));
        // Printing the daily analysis stores the picked waiter in preferences, in the form the
        // assertion gives.
        assertEquals("Jane Wanjiku", MyPreferences.getInstance().getDailyReportUser());

        // the Christmas discount runs on 2024-12-25 only: no discounted sale today
        SalesSummaryController discount = report("DISCOUNT SALES SUMMARY", true, "CHRISTMAS BEER");
        // Nothing should create this file; because it was deleted first, its absence below shows
        // that no report was written.
        File none = pdf("DiscountReports", "report.pdf");
        fire(discount, "printSummary", (Object) null);
        // report cleared shown, so this one message must be the only dialog raised.
        assertEquals(List.of("No Discounts Summary details"), Screens.shown);
        assertFalse(none.exists());

        SalesSummaryController mine = report("MY DAILY ANALYSIS", false, null);
        // The same file is reused. pdf deletes the earlier daily analysis before this print.
        assertTrue(text(pdf("DailyAnalysisReports", "report.pdf"), () -> fire(mine, "printSummary", (Object) null)).contains(paid.getId()));
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    void searchWithoutTheCashierFlagListsOnlyOwnOrders() throws Exception {
        Order own = place("Terrace", "Sodas", 1, null);
        Order other = new Order(table("Terrace"));
        other.setProducts(items("Sodas", 1));
        JSONObject byAmina = other.toJSON();
        // The waiter field of the JSON is overwritten, so this order belongs to someone other than
        // the logged-in user.
        byAmina.put("waiter", 3);
        Api.getInstance().PostData(byAmina.toJSONString(), "create_order");

        MenuSearchOrderController search = show("MenuSearchOrder", (MenuSearchOrderController c) -> c.isCashier = false);
        fx();
        List<Order> found = field(search, "orderList");
        waitFor(() -> found.stream().anyMatch(o -> o.getId().equals(own.getId())));
        // Without the cashier flag the other waiter's order must not be listed, and every listed
        // order must be the user's own.
        assertFalse(found.stream().anyMatch(o -> o.getId().equals(other.getId())));
        assertTrue(found.stream().allMatch(o -> o.getServed_by().equals("Jane Wanjiku")));
    }

    @Test
    void readinessIsNotMarkedFromAnotherPointOrWithoutPermission() throws Exception {
        Order kitchen = place("T3", "Mains", 1, null);
        Order bar = place("T3", "Beers", 1, null);
        MyPreferences.getInstance().setPoint(new Point("1", "Main Bar", "counter", "0"), 0);
        // The kitchen dish is opened while the stored point is a counter, and products opens it
        // with selectedPoint set as well.
        Order dish = searched(kitchen, "kitchen");
        fire(products(dish), "markReady");
        // The item stays not ready because it was marked from another point.
        assertFalse(dish.getProducts().get(0).isReady_status());

        // A login with this PIN lacks the permission, so neither mark may change the beer.
        login("5678");
        Order beer = searched(bar, "counter");
        fire(products(beer), "markReady");
        fire(products(beer), "markCollected");
        assertFalse(beer.getProducts().get(0).isReady_status());
        // Both orders are still listed as not ready at their own points on the server.
        assertEquals(1, searchedAt(kitchen, "kitchen", "not ready").size());
        assertEquals(1, searchedAt(bar, "counter", "not ready").size());
    }

    @Test
    void reportsOfADayWithoutSalesWriteNothing() throws Exception {
        login("1234");
        // Five years back, a date that the assertions below expect to have no sales.
        LocalDate before = LocalDate.now().minusYears(5);
        SalesSummaryController z = report("Z REPORT", false, null);
        onFx(() -> {
            ((DatePicker) field(z, "summaryDate")).setValue(before);
            return null;
        });
        File summary = pdf("Z-Report", "summary.pdf");
        fire(z, "printSummary", (Object) null);
        // report cleared shown, so this one message is the whole list.
        assertEquals(List.of("No Products SummaryProducts Available"), Screens.shown);
        SalesSummaryController profit = report("REVENUE SUMMARY", false, null);
        onFx(() -> {
            ((DatePicker) field(profit, "summaryDate")).setValue(before);
            return null;
        });
        fire(profit, "printSummary", (Object) null);
        assertEquals(List.of("No Sales Profit Summary Available"), Screens.shown);
        // The Z report file was deleted before printing and was never recreated.
        assertFalse(summary.exists());
    }

    // ---------------------------------------------------------------- helpers

    // an order placed by Jane on a table, as a credit when a customer is named (the waiter Tom places none:
    // ApiTest counts his orders of the day)
    private static Order place(String tableName, String category, int quantity, String customer) throws Exception {
        // Logged in before every placement, so each order's server is the user with PIN 1234.
        login("1234");
        Order order = new Order(table(tableName));
        order.setProducts(items(category, quantity));
        if (customer != null) {
            order.setCustomerName(customer);
            order.setComplete(true);
            order.setCreateCredit(true);
        }
        // The order is posted first, and the fetch is then called with its table and the order.
        Api.getInstance().PostData(order.toJSON().toJSONString(), "create_order");
        Api.getInstance().fetchOrderUpdateUrl(order.getTableObject(), order);
        return order;
    }

    // loads a view and sets its controller before showing it, as the launchers do
    private interface Launcher<T> {
        /**
         * Unlike Consumer, this may throw checked exceptions such as those from field.
         */
        void set(T controller) throws Exception;
    }

    /**
     * Unlike Screens.open, this neither clears shown nor the queued replies. It relies on the
     * listener installed in start. Theme and controller fields are set before stage.show, so
     * anything that runs on showing already sees them.
     */
    private static <T> T show(String view, Launcher<T> launcher) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(POS.Login.class.getResource("VIEWS/" + view + ".fxml"));
            Parent root = loader.load();
            T controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            MyPreferences.getInstance().changeTheme(root, stage.getScene());
            launcher.set(controller);
            stage.show();
            return controller;
        });
    }

    private static SearchOrderProductsController products(Order order) throws Exception {
        // The point is fixed to the counter's name, and the product list is the order's own list
        // object.
        return show("SearchOrderProducts", (SearchOrderProductsController c) -> {
            c.selectedOrder = order;
            c.selectedPoint = "Main Bar";
            c.productList = order.getProducts();
        });
    }

    /**
     * Two overloads are needed because the two controllers share no type that exposes these
     * fields.
     */
    private static void open(MenuSearchOrderProductsController c, Order order) {
        c.selectedOrder = order;
        c.productList = order.getProducts();
    }

    private static void open(MenuSearchCreditProductsController c, Order order) {
        c.selectedOrder = order;
        c.productList = order.getProducts();
    }

    // presses SETTLE, then pays the amount in cash on the Settle window and completes
    private static void settle(Object products, String amount) throws Exception {
        // settleOrder runs off the test thread, so the test can fill in the Settle window while
        // the handler's call has not yet returned.
        CompletableFuture<Object> settling = CompletableFuture.supplyAsync(() -> {
            try {
                return fire(products, "settleOrder");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Polls until a stage titled Settle exists.
        waitFor(() -> settleWindow() != null);
        onFx(() -> {
            Parent root = settleStage().getScene().getRoot();
            TextField paid = (TextField) root.lookup("#amount");
            paid.setText(amount);
            // setText raises no key event. A key release is fired so the window's key handlers
            // react to the new amount.
            paid.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false));
            // Every button labelled COMPLETE is fired.
            root.lookupAll(".button").stream().filter(b -> "COMPLETE".equals(((Button) b).getText())).forEach(b -> ((Button) b).fire());
            return null;
        });
        // Waits for the handler to return; its failure comes back wrapped in an
        // ExecutionException.
        settling.get(60, TimeUnit.SECONDS);
    }

    private static Stage settleWindow() {
        try {
            return onFx(SearchDrawerReportJobsTest::settleStage);
        } catch (Exception ex) {
            // Any failure counts as not yet open, so waitFor keeps polling.
            return null;
        }
    }

    private static Stage settleStage() {
        // The window list belongs to the FX thread, which is why settleWindow calls this through
        // onFx.
        return Window.getWindows().stream().filter(w -> w instanceof Stage && "Settle".equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    private static List<Order> searchedAt(Order order, String point, String status) {
        ObservableList<Order> found = FXCollections.observableArrayList();
        // Everything is appended to the id as query parameters, with spaces in the status turned
        // into plus signs, so "not ready" becomes "not+ready".
        Api.getInstance().getRestaurantOrders(found, order.getId() + "&counter=1&point=" + point + "&status=" + status.replace(' ', '+'), false);
        return found;
    }

    private static Order searched(Order order, String point) {
        // Throws IndexOutOfBoundsException when the order is not listed as not ready at that
        // point.
        return searchedAt(order, point, "not ready").get(0);
    }

    private static List<String> completedBy(String waiter) {
        // Waiters are fetched only while the shared list is still empty.
        if (MyPreferences.waiters.isEmpty()) {
            new Api().fetchWaiters();
        }
        ObservableList<Order> complete = FXCollections.observableArrayList();
        // The completed orders land in the first list; the other two lists are discarded.
        Api.getInstance().getDailyAnalysisReport(complete, FXCollections.observableArrayList(), FXCollections.observableArrayList(), TODAY, waiter);
        return complete.stream().map(Order::getId).collect(java.util.stream.Collectors.toList());
    }

    private static double balance() throws Exception {
        // A detached label receives the status. fx() runs before reading it, and text that is not
        // numeric makes parseDouble throw.
        Label amount = new Label();
        new Api().getStatus(amount);
        fx();
        return Double.parseDouble(amount.getText());
    }

    // fills the cash drawer form as its launcher and a manager do; answers whether it closed once the server answered
    private static boolean drawer(String action, String email, String password, String amount) throws Exception {
        FXMLLoader loader = Screens.open("CashDrawer");
        CashDrawerController form = loader.getController();
        // The window is taken before pressing, so it can still be checked after it closes.
        Window window = loader.<Parent>getRoot().getScene().getWindow();
        Label status = field(form, "loginStatusLabel");
        // the press returns at once, before the server's answer: the form is still open
        assertTrue(onFx(() -> {
            Parent root = loader.getRoot();
            ((Label) root.lookup("#header")).setText("CASH DRAWER (" + action.toUpperCase() + ")");
            ((Button) root.lookup("#execute")).setText(action);
            ((TextInputControl) field(form, "username")).setText(email);
            ((TextInputControl) field(form, "password")).setText(password);
            ((TextInputControl) field(form, "amount")).setText(amount);
            ((TextInputControl) field(form, "note")).setText("float");
            ((Button) root.lookup("#execute")).fire();
            return window.isShowing();
        }));
        // Finished when the form closed on success or the status label shows a message on refusal.
        waitFor(() -> !window.isShowing() || !status.getText().isEmpty());
        fx();
        return !window.isShowing();
    }

    // the report screen as POS.SalesSummary sets it up, with the attribute, waiter or discount picked
    private static SalesSummaryController report(String title, boolean choice, String pick) throws Exception {
        // Cleared so that each report's dialogs are checked on their own.
        Screens.shown.clear();
        SalesSummaryController report = show("SalesSummary", (SalesSummaryController c) -> {
            ((Label) field(c, "summaryTitle")).setText(title);
            ((ComboBox<?>) field(c, "attributesComboBox")).setVisible(choice);
        });
        fx();
        if (pick != null) {
            // Selected on the FX thread; the returned value is not used.
            onFx(() -> {
                ComboBox<String> box = field(report, "attributesComboBox");
                box.getSelectionModel().select(pick);
                return box.getValue();
            });
        }
        return report;
    }

    private static File pdf(String dir, String name) {
        // For example, pdf("Z-Report", "summary.pdf") points to
        // user.home/R-POS/Z-Report/summary.pdf under the temporary home.
        File file = new File(System.getProperty("user.home") + File.separator + "R-POS" + File.separator + dir, name);
        // The result of delete is ignored, so a file that is not there is fine.
        file.delete();
        return file;
    }

    private interface Action {
        void run() throws Exception;
    }

    private static String text(File pdf, Action action) throws Exception {
        action.run();
        return text(pdf);
    }

    private static String text(File pdf) throws Exception {
        // A missing file has length 0, so this fails with the file's path in the message.
        assertTrue(pdf.length() > 0, pdf + " was not written");
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            // Only page 1 is read, so text on later pages is never checked.
            return PdfTextExtractor.getTextFromPage(reader, 1);
        } finally {
            reader.close();
        }
    }
}
