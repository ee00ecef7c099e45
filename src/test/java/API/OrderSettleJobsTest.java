/*
 * Drives the order, settle and credit screens end to end against the running backend, through
 * their FXML controllers, their private fields and handlers, and the windows they open. Each test
 * places orders through Api, opens a screen with later so the modal call does not block, finds the
 * new window with window, and acts on it through click, type or a reflected handler. It then polls
 * the server with pending, raw or a search until the effect shows, and closes its windows and
 * deletes leftover orders so the next test starts from empty tables. settledId carries the id of
 * the order picked by selected into the test that settles it.
 */
package API;

import static API.Screens.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONTROLLERS.Home_TabsController;
import CONTROLLERS.OrderRoomController;
import CONTROLLERS.OrderTableController;
import CONTROLLERS.RoomController;
import CONTROLLERS.TableController;

import HELPERS.MyPreferences;
import HELPERS.ReceiptDiscounted;

import MODELS.Category;
import MODELS.Customer;
import MODELS.Discount;
import MODELS.Order;
import MODELS.Product;
import MODELS.Room;
import MODELS.Table;
import MODELS.mpesa_vcard;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Covers the casts of looked-up nodes and reflected fields to their typed controls, which the
 * compiler cannot check.
 */
@SuppressWarnings("unchecked")
class OrderSettleJobsTest {

    /**
     * Rebuilt before each test, so table and room objects never carry orders from an earlier test.
     */
    private Home_TabsController home;
    /**
     * Written by selected and read right after settling or selected returns, before any later call
     * can overwrite it.
     */
    private String settledId;

    @BeforeEach
    void start() throws Exception {
        Backend.start();
        Backend.login("1234");
        // Off by default, so only the test that turns it on writes a captain receipt.
        MyPreferences.getInstance().setAddToCaptainOrder(false);
        MyPreferences.getInstance().setTimeout(3600);
        Screens.open("ModalOrders");
        home = Backend.home();
    }

    @Test
    void tableOrdersAreListedRemovedMergedAndAllRemoved() throws Exception {
        Table table = table("T3");
        // Each SKU becomes a separate one-item order, giving four orders on the same table.
        for (String sku : new String[]{"BR-001", "SD-001", "MN-001", "MN-002"}) {
            place(table, sku);
        }
        OrderTableController view = openTable(table);
        Backend.waitFor(() -> table.getOrders().size() == 4);
        onFx(() -> { orders(view).getSelectionModel().select(0); return null; });
        // Removes only the selected first order; the wait then checks the server, not just the
        // list on screen.
        Screens.fire(view, "RemoveOrder");
        Backend.waitFor(() -> pending(table).size() == 3);
        assertTrue(Screens.shown.contains("Remove Selected Order?"));

        ObservableList<Order> merge = Screens.field(view, "ordersToBeMerged");
        // Filling the merge list through the private field stands in for picking two orders, and
        // merging them leaves the order count at 4 − 1 − 1 = 2.
        merge.addAll(table.getOrders().get(0), table.getOrders().get(1));
        Screens.fire(view, "MergeOrders");
        Backend.waitFor(() -> pending(table).size() == 2);
        assertEquals(2, table.getOrders().size());
        assertTrue(merge.isEmpty());
        // The merged order keeps both items, so one pending order has two products.
        assertTrue(pending(table).stream().anyMatch(o -> o.getProducts().size() == 2));

        Screens.fire(view, "RemoveAllOrders");
        Backend.waitFor(() -> pending(table).isEmpty());
        assertTrue(Screens.shown.contains("Clear All Orders?"));
        assertTrue(table.getOrders().isEmpty());
        // With no orders left the table button loses the unsettled style.
        assertFalse(table.getTable().getStyleClass().contains("product-unsettled"));
        close();
    }

    @Test
    void anOrderIsTakenChangedAndBilledOnTheServer() throws Exception {
        Table table = table("T2");
        Order order = new Order(table);
        order.setNewOrder(true);
        // Opened with later because run waits in its window; the TableController instance is read
        // only after window finds the label.
        later(() -> new POS.table().run(order, null, Backend.places(home, "tables")));
        Parent view = window("#table_lbl");
        TableController taking = TableController.instance;
        ObservableList<Product> products = FXCollections.observableArrayList();
        Api.getInstance().advancedSearch("Tusker", products, new Label());
        ObservableList<Product> cola = FXCollections.observableArrayList();
        Api.getInstance().advancedSearch("Coca", cola, new Label());
        // Swapping the controller's products list decides which search results pick indexes into.
        setProducts(taking, products);
        pick(taking, 0);
        pick(taking, 0);
        setProducts(taking, cola);
        pick(taking, 0);
        TableView<Product> items = Screens.field(taking, "order_tb");
        assertEquals(2, items.getItems().size());
        assertEquals("700.00", ((Label) Screens.field(taking, "total_lbl")).getText());

        // The asserted totals fit only a beer at 300 and a cola at 100: 2×300 + 100 = 700; setting
        // row 1, the beer, to 3 gives 3×300 + 100 = 1000; removing row 0, the cola, leaves 900.
        // The reverse row order would give 450.
        onFx(() -> { items.getSelectionModel().select(1); return null; });
        Screens.answer("3");
        Screens.fire(taking, "changeQty");
        assertEquals("1000.00", ((Label) Screens.field(taking, "total_lbl")).getText());
        onFx(() -> { items.getSelectionModel().select(0); return null; });
        Screens.fire(taking, "remove");
        assertEquals("900.00", ((Label) Screens.field(taking, "total_lbl")).getText());

        File captain = new File(System.getProperty("user.home"), "R-POS/Receipt/CaptainReceipt.pdf");
        // Deleted first, so written proves that this bill wrote a new captain receipt.
        captain.delete();
        MyPreferences.getInstance().setAddToCaptainOrder(true);
        Screens.fire(taking, "bill");
        assertTrue(written(captain));
        // Billing posts the order in the background, so the test polls until the server lists it
        // under the same id.
        Backend.waitFor(() -> pending(table).stream().anyMatch(o -> o.getId().equals(order.getId())));
        Order placed = pending(table).stream().filter(o -> o.getId().equals(order.getId())).findFirst().get();
        assertEquals("900.00", placed.getTotal());
        assertEquals(3, placed.getProducts().get(0).getQuantity());
        // Billing closes the taking window.
        assertFalse(view.getScene().getWindow().isShowing());
        assertTrue(written(new File(System.getProperty("user.home"), "R-POS/Receipt/receipt.pdf")));
        // Deletes the order so table T2 is empty for the other tests.
        Api.getInstance().deleteTableOrders(table, new ArrayList<>(List.of(order.getId())));
    }

    @Test
    void aDiscountedReceiptListsItsUndiscountedUnitsOnceAndOnlyItsOwnDiscounts() throws Exception {
        Discount beer = discount("Christmas Beer", "Two Tusker for 500");
        Discount cola = discount("Happy Hour", "Cola at half price");
        MyPreferences.discounts.clear();
        MyPreferences.discounts.addAll(List.of(beer, cola));
        File pdf = new File(System.getProperty("user.home"), "R-POS/Receipt/receipt.pdf");
        ReceiptDiscounted receipt = new ReceiptDiscounted();
        // Three units with one discounted leave two undiscounted, so the receipt must show the row
        // "2 <name>" exactly once.
        Order tusker = discounted("BR-001", 3, beer);
        receipt.createPdf(tusker, false);
        String first = text(pdf);
        String row = "2 " + tusker.getProducts().get(0).getProduct_name_with_cold_status();
        assertTrue(first.contains(row));
        // First and last index being equal proves the row is printed only once.
        assertEquals(first.indexOf(row), first.lastIndexOf(row));
        assertTrue(first.contains("Christmas Beer - Two Tusker for 500"));

        // The same file is rewritten, and a second order with only the other discount must not
        // print the first discount's line.
        receipt.createPdf(discounted("SD-001", 2, cola), false);
        String second = text(pdf);
        assertTrue(second.contains("Happy Hour - Cola at half price"));
        assertFalse(second.contains("Christmas Beer"));
        // The discounts are static, so they are cleared again for the other tests.
        MyPreferences.discounts.clear();
    }

    @Test
    void aRoomOrderIsOpenedAndRemoved() throws Exception {
        Room room = Backend.<Room>places(home, "rooms").stream().filter(r -> r.getName().equals("Room 102")).findFirst().get();
        Order order = new Order(room);
        order.setProducts(search("Tilapia"));
        order.setTotal("800.00");
        // Posted straight to the server, so the room screen finds one existing order when it
        // opens.
        Api.getInstance().PostData(order.toJSON().toJSONString(), "create_order");
        later(() -> new POS.OrderRoom().launch(room, null, Backend.places(home, "rooms")));
        // Waits until the shared instance belongs to this room, which stops a controller left from
        // an earlier test from being used.
        Backend.waitFor(() -> OrderRoomController.instance != null && OrderRoomController.instance.room == room && room.getOrders().size() == 1);
        OrderRoomController view = OrderRoomController.instance;
        onFx(() -> { orders(view).getSelectionModel().select(0); return null; });
        Screens.fire(view, "RemoveOrder");
        Backend.waitFor(() -> roomPending(room).isEmpty());
        close();
    }

    @Test
    void aTakeawayIsSettledInCashWithItsChangeAndATooSmallAmountIsRefused() throws Exception {
        // A table named takeaway, built locally and never fetched from the server, opens the same
        // taking screen.
        later(() -> new POS.table().run(new Order(new Table("takeaway", "takeaway", new Button(), "")), null, Backend.places(home, "tables")));
        window("#table_lbl");
        TableController taking = TableController.instance;
        Order order = Screens.field(taking, "order");
        setProducts(taking, search("Chips"));
        pick(taking, 0);
        // settlePayment is private and opens a modal window, so it is reflected and queued with
        // later.
        later(() -> handler(taking, "settlePayment").invoke(taking));
        Parent settle = window("#add_pay");
        type(settle, "#amount", "300");
        // Typing a letter leaves the amount at 300, so the field accepts digits only.
        Screens.keys((TextField) settle.lookup("#amount"), "a");
        assertEquals("300", ((TextField) settle.lookup("#amount")).getText());
        // 300 is less than the 350 total, so completing is refused and the settle window stays
        // open.
        click(settle, "COMPLETE");
        Backend.waitFor(() -> Screens.shown.contains("Amount Paid not enough"));
        assertTrue(settle.getScene().getWindow().isShowing());
        type(settle, "#amount", "500");
        // Balance is the change: 500 paid − 350 total = 150.00.
        assertEquals("150.00", ((TextField) settle.lookup("#balance")).getText());
        click(settle, "COMPLETE");
        Backend.waitFor(() -> Screens.shown.contains("Order has been settled successfully!\nWould you like to print receipt?"));
        List<Order> orders = FXCollections.observableArrayList();
        // Searched until the settled order shows up, since settling posts in the background.
        Backend.waitFor(() -> {
            orders.clear();
            Api.getInstance().getSearchOrders((ObservableList<Order>) orders, order.getId(), true);
            return !orders.isEmpty();
        });
        assertEquals("350.00", orders.get(0).getTotal());
    }

    @Test
    void aTableOrderIsSettledAsACreditForAPickedCustomer() throws Exception {
        Table table = table("Terrace");
        // Settling the only order as a credit leaves the table with no pending orders.
        credit(table, "COMPLETE", false);
        assertTrue(pending(table).isEmpty());
        close();
    }

    @Test
    void aCreditSaleCompletedAndLockedStaysACreditAndLocksTheScreen() throws Exception {
        Screens.open("Home_Tabs");
        Table table = table("T2");
        // COMPLETE & LOCK must also record the credit, which credit checks before it returns.
        String id = credit(table, "COMPLETE & LOCK", false);
        locked();
        // The credited order is no longer on the table and no remove prompt was shown for it.
        assertFalse(table.getOrders().stream().anyMatch(o -> o.getId().equals(id)));
        assertFalse(Screens.shown.contains("Remove Selected Order?"));
    }

    @Test
    void ordersAreSettledAsCreditsFromTheirMenuCompletedOrCompletedAndLocked() throws Exception {
        Screens.open("Home_Tabs");
        Table terrace = table("Terrace");
        // Both ways of starting a credit run on one table, and after the lock on a second table.
        credit(terrace, "COMPLETE", true);
        assertTrue(pending(terrace).isEmpty());
        close();
        Table table = table("T2");
        String id = credit(table, "COMPLETE & LOCK", true);
        locked();
        assertFalse(table.getOrders().stream().anyMatch(o -> o.getId().equals(id)));
    }

    // settles the table's one order as a credit for the customer picked by "pet", with the button named,
    // started in the settle window or from the order's menu
    private String credit(Table table, String button, boolean fromMenu) throws Exception {
        // Each call places a fresh one-item order, so selected finds exactly one order.
        place(table, "MN-003");
        if (fromMenu) {
            MenuItem item = menu(orders(selected(table)), "Credit Sale");
            later(item::fire);
        } else {
            click(settling(table), "CREDIT SALE");
        }
        // Read right after settling or selected, which is what set it for this table.
        String id = settledId;
        // The confirmation dialog is answered Yes before the credit window with the due date
        // opens.
        click(window(".jfx-dialog-layout"), "Yes");
        Parent credit = window("#dueDate");
        ComboBox<Customer> customers = (ComboBox<Customer>) credit.lookup("#customerCbx");
        // Waits for the customers to load, more than one, so the filter below has something to
        // narrow.
        Backend.waitFor(() -> customers.getItems().size() > 1);
        onFx(() -> {
            customers.getEditor().setText("pet");
            // The key release makes the combo filter on the typed text, and the assert needs
            // exactly one match left.
            customers.getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.T, false, false, false, false));
            return null;
        });
        assertEquals(1, customers.getItems().size());
        onFx(() -> { customers.getSelectionModel().select(0); return null; });
        click(credit, button);
        ObservableList<Order> credits = FXCollections.observableArrayList();
        Backend.waitFor(() -> {
            // Polls the credits search until this order's id is listed, proving the server
            // recorded the credit.
            Api.getInstance().getSearchCredits(credits, "peter", true);
            return credits.stream().anyMatch(o -> o.getId().equals(id));
        });
        return id;
    }


    @Test
    void anMpesaTransactionPickedAndSearchedPaysTheOrderOnce() throws Exception {
        Screens.open("Home_Tabs");
        Table table = table("T1");
        place(table, "BR-001");
        mpesa_vcard sent = new mpesa_vcard();
        sent.setMsisdn("254733000444");
        sent.setTrans_amount("400.00");
        sent.setTrans_id("QTS40JOBS6");
        // A payment is created on the server first, so the picker has a transaction to list.
        Api.getInstance().createOfflinePayment(sent);
        Parent settle = settling(table);
        String id = settledId;
        // Choosing MPESA in the settle window opens the payment picker.
        later(() -> ((ComboBox<String>) settle.lookup("#type")).getSelectionModel().select("MPESA"));
        Parent picker = window("#payment_tb");
        TableView<Object> payments = (TableView<Object>) picker.lookup("#payment_tb");
        Backend.waitFor(() -> payments.getItems().stream().anyMatch(p -> ((mpesa_vcard) p).getTrans_id().equals("QTS40JOBS6")));
        // Searching by the phone number must narrow the list to the single transaction.
        type(picker, "#search_bar", "254733000444");
        click(picker, "SEARCH");
        Backend.waitFor(() -> payments.getItems().size() == 1);
        onFx(() -> { payments.getSelectionModel().select(0); return null; });
        click(picker, "SELECT");
        // Balance is the change, the 400 paid minus the order's total, as in the takeaway test
        // where 500 − 350 left 150.
        assertEquals("100.00", ((TextField) settle.lookup("#balance")).getText());
        click(settle, "COMPLETE & LOCK");
        // The raw server response is checked for the exact payment entry, with the transaction's
        // value.
        Backend.waitFor(() -> raw("/api/order/search/menu/orders/?q=" + id).contains("\"payment_id\":\"4\""));
        assertTrue(raw("/api/order/search/menu/orders/?q=" + id).contains("[{\"payment_id\":\"4\",\"value\":\"400.0\"}]"));
        ObservableList<mpesa_vcard> left = FXCollections.observableArrayList();
        Api.getInstance().searchMpesaPayments(left, "254733000444");
        // Once used, the transaction no longer shows in the search, so it cannot pay a second
        // order.
        assertTrue(left.isEmpty());
        locked();
    }

    @Test
    void mpesaPaymentsAreRefreshedOnTheJavaFxThread() throws Exception {
        Parent picker = Screens.open("Mpesa_Vcard").getRoot();
        TableView<Object> payments = (TableView<Object>) picker.lookup("#payment_tb");
        List<Boolean> changedOnFx = new CopyOnWriteArrayList<>();
        onFx(() -> {
            // Records, for each change to the table's items, whether it ran on the FX application
            // thread.
            payments.getItems().addListener((ListChangeListener<Object>) change -> changedOnFx.add(Platform.isFxApplicationThread()));
            return null;
        });
        click(picker, "REFRESH");
        Backend.waitFor(() -> !changedOnFx.isEmpty() && !payments.getItems().isEmpty());
        // Any change made off the FX thread would add false to the list.
        assertFalse(changedOnFx.contains(false));
        onFx(() -> { ((Stage) picker.getScene().getWindow()).close(); return null; });
    }

    @Test
    void aPaymentAddedInOfflineMpesaIsPaidWithTheCashAndListed() throws Exception {
        Table table = table("T1");
        place(table, "MN-001");
        Parent settle = settling(table);
        String id = settledId;
        type(settle, "#amount", "500");
        // The cash typed first stays as one payment while a second is added.
        click(settle, "ADD PAYMENT");
        Parent adding = window("#type_cb");
        later(() -> ((ComboBox<String>) adding.lookup("#type_cb")).getSelectionModel().select("MPESA OFFLINE"));
        Parent offline = window("#trans_id_txt");
        // In this window the amount field has the id total_lbl.
        type(offline, "#total_lbl", "450");
        type(offline, "#trans_id_txt", "QJK55T0OFF");
        type(offline, "#msisdn_txt", "254711999888");
        click(offline, "SAVE");
        click(adding, "Add");
        // The settle amount adds both payments: 500 cash + 450 offline = 950.00.
        assertEquals("950.00", ((TextField) settle.lookup("#amount")).getText());
        click(settle, "VIEW PAYMENTS");
        TableView<Object> paid = (TableView<Object>) window("#paymentsTV").lookup("#paymentsTV");
        // Two payments are listed, the cash and the offline one.
        assertEquals(2, paid.getItems().size());
        click(paid.getScene().getRoot(), "CLOSE");
        click(settle, "COMPLETE");
        // After COMPLETE the server's order lists both payments with their own values.
        Backend.waitFor(() -> raw("/api/order/search/menu/orders/?q=" + id).contains("\"payment_id\":\"5\",\"value\":\"450.00\""));
        assertTrue(raw("/api/order/search/menu/orders/?q=" + id).contains("\"payment_id\":\"1\",\"value\":\"500\""));
        close();
    }

    @Test
    void anItemIsMovedToAnotherOrderAndTheOrdersChangeTable() throws Exception {
        Table table = table("T1");
        Table terrace = table("Terrace");
        place(table, "BR-002");
        place(table, "SD-001");
        OrderTableController view = openTable(table);
        Backend.waitFor(() -> table.getOrders().size() == 2);
        // The first order gives the item and the second receives it.
        Order from = table.getOrders().get(0);
        Order to = table.getOrders().get(1);
        onFx(() -> { orders(view).getSelectionModel().select(0); return null; });
        moveFirstItem(view, to);
        // The giving order had only one item, so it disappears and the receiver holds two.
        Backend.waitFor(() -> pending(table).size() == 1 && pending(table).get(0).getProducts().size() == 2);
        assertEquals(to.getId(), pending(table).get(0).getId());
        assertFalse(table.getOrders().contains(from));

        // changeTable is private and opens a modal list, hence the reflection and later.
        later(() -> handler(view, "changeTable").invoke(view));
        Parent change = window("#list");
        onFx(() -> { ((ListView<Table>) change.lookup("#list")).getSelectionModel().select(terrace); return null; });
        click(change, "Select");
        Backend.waitFor(() -> pending(table).isEmpty() && pending(terrace).size() == 1);
        assertEquals(to.getId(), pending(terrace).get(0).getId());
        close();
        // Reopening the terrace shows the moved order in a laid-out cell.
        ListView<Order> moved = orders(openTable(terrace));
        // listed and laid out: a cell whose update failed keeps its text but no size
        Backend.waitFor(() -> moved.lookupAll(".list-cell").stream().map(c -> (ListCell<?>) c)
                .anyMatch(c -> c.getHeight() > 0 && ("Order " + to.getId()).equals(c.getText())));
        Api.getInstance().deleteTableOrders(terrace, new ArrayList<>(List.of(to.getId())));
        close();
    }

    @Test
    void anItemLeavesTheOrderItIsShownInAndNotAnotherWithTheSameItem() throws Exception {
        Table table = table("T1");
        Room room = room("Room 101");
        // Each table and room gets three one-item orders, two of them with the same SKU, so a move
        // must pick the order that is shown.
        for (String sku : new String[]{"BR-001", "BR-001", "SD-001"}) {
            place(new Order(table), sku);
            place(new Order(room), sku);
        }
        movedOutOfTheFirst(openTable(table), table.getOrders(), () -> pending(table));
        close();
        movedOutOfTheFirst(openRoom(room), room.getOrders(), () -> roomPending(room));
        close();
    }

    // with no order selected the first one's item is shown; moved to the third order, the first is empty and cancelled
    private static void movedOutOfTheFirst(Object view, List<Order> orders, Supplier<List<Order>> pending) throws Exception {
        Backend.waitFor(() -> orders.size() == 3);
        // Read before the move, because the list changes once the item leaves.
        String from = orders.get(0).getId();
        moveFirstItem(view, orders.get(2));
        // Three items stay on the place, but in two orders, since the emptied one is cancelled.
        Backend.waitFor(() -> pending.get().size() == 2 && pending.get().stream().mapToInt(o -> o.getProducts().size()).sum() == 3);
        assertFalse(pending.get().stream().anyMatch(o -> o.getId().equals(from)));
        // Deletes what is left, so the next test starts with an empty table and room.
        clean(pending.get());
    }

    @Test
    void ordersOfADiscountedItemAreMergedWithItsDiscountAndTax() throws Exception {
        Table table = table("T2");
        Room room = room("Room 101");
        // Two one-item orders of the same SKU on each place, for the merge below.
        for (int i = 0; i < 2; i++) {
            place(new Order(table), "BR-001");
            place(new Order(room), "BR-001");
        }
        merged(openTable(table), table.getOrders(), () -> pending(table));
        close();
        merged(openRoom(room), room.getOrders(), () -> roomPending(room));
        close();
    }

    // two orders of one Tusker at 50 off: one of two at 100 off, taxed on 2 x 250
    private static void merged(Object view, List<Order> orders, Supplier<List<Order>> pending) throws Exception {
        Backend.waitFor(() -> orders.size() == 2);
        ObservableList<Order> merge = Screens.field(view, "ordersToBeMerged");
        for (Order o : orders) {
            // The discount is set on the items already on screen before merging, so the merged
            // order must add them up.
            o.getProducts().get(0).setDiscount(50);
            merge.add(o);
        }
        Screens.fire(view, "MergeOrders");
        // The merge is checked on the screen's list at once, then on the server after the wait.
        assertEquals(1, orders.size());
        assertEquals(2, orders.get(0).getProducts().get(0).getQuantity());
        // Two discounts of 50 add up to 100.00 on the single merged item of quantity 2.
        assertEquals("100.00", orders.get(0).getDiscount());
        assertEquals("68.00", orders.get(0).getTax());
        Backend.waitFor(() -> pending.get().size() == 1);
        clean(pending.get());
    }

    @Test
    void aRoomOrderTakenAtTheKitchenAndClearedIsBilledWithOnlyItsNewItemsTax() throws Exception {
        Room room = room("Room 101");
        Order order = new Order(room);
        // A room order opens the room taking screen in the same way as a table.
        later(() -> new POS.room().run(order, null, Backend.places(home, "rooms")));
        window("#table_lbl");
        RoomController taking = RoomController.instance;
        ListView<Category> categories = Screens.field(taking, "category");
        List<Boolean> counter = new ArrayList<>();
        onFx(() -> {
            ((Button) Screens.field(taking, "kitchenButton")).fire();
            // A copy of the first kitchen category is added whose getProducts records the
            // isCounter flag it receives.
            Category mains = categories.getItems().get(0);
            categories.getItems().add(new Category(mains.getName(), mains.getId(), mains.getNumOfProducts(), mains.getProducts_url()) {
                @Override
                public ObservableList<Product> getProducts(String point, Boolean isCounter) {
                    counter.add(isCounter);
                    return super.getProducts(point, isCounter);
                }
            });
            categories.getSelectionModel().selectLast();
            return null;
        });
        GridPane grid = Screens.field(taking, "grid");
        // Three products laid out in the grid mark the category as loaded.
        Backend.waitFor(() -> grid.getChildren().size() == 3);
        // Exactly one load, asked with isCounter false, as a kitchen category should be.
        assertEquals(List.of(false), counter);
        pick(taking, 0);
        // clear drops the first pick, so the bill holds only the item picked next.
        Screens.fire(taking, "clear");
        pick(taking, 1);
        Screens.fire(taking, "bill");
        // the tax of one Tilapia Fry alone
        assertEquals("110.00", order.getTax());
        Backend.waitFor(() -> roomPending(room).size() == 1);
        clean(roomPending(room));
    }

    @Test
    void productPagesAreTurnedBothWays() throws Exception {
        // The backend's static data is reached by reflection to add products without an API call.
        Field data = Class.forName("PosBackend").getDeclaredField("data");
        data.setAccessible(true);
        JSONArray products = (JSONArray) ((JSONObject) data.get(null)).get("products");
        // Twenty copies of the first product with new ids and SKUs make its category longer than
        // one page.
        for (int i = 0; i < 20; i++) {
            JSONObject beer = new JSONObject((JSONObject) products.get(0));
            beer.put("id", 900 + i);
            beer.put("sku", "BR-9" + i);
            products.add(beer);
        }
        later(() -> new POS.table().run(new Order(table("T3")), null, Backend.places(home, "tables")));
        window("#table_lbl");
        TableController taking = TableController.instance;
        ListView<Category> categories = Screens.field(taking, "category");
        onFx(() -> {
            ((Button) Screens.field(taking, "counterButton")).fire();
            categories.getSelectionModel().select(categories.getItems().stream().filter(c -> c.getName().equals("Beers")).findFirst().get());
            return null;
        });
        // On the first page only next is enabled.
        Backend.waitFor(() -> !taking.nextButton.isDisabled() && taking.prevButton.isDisabled());
        Screens.fire(taking, "getNextData");
        // After one step next is disabled again, so there are exactly two pages.
        assertTrue(taking.nextButton.isDisabled());
        assertFalse(taking.prevButton.isDisabled());
        Screens.fire(taking, "getPrevData");
        assertFalse(taking.nextButton.isDisabled());
        assertTrue(taking.prevButton.isDisabled());
        // The twenty added products are removed so other tests see the original data.
        products.subList(products.size() - 20, products.size()).clear();
        Screens.fire(taking, "back");
    }

    @Test
    void aReopenedOrderKeepsItsItemsStockForAnotherQuantity() throws Exception {
        Table table = table("T3");
        place(table, "BR-001");
        OrderTableController view = openTable(table);
        Backend.waitFor(() -> table.getOrders().size() == 1);
        onFx(() -> { orders(view).getSelectionModel().select(0); return null; });
        // Reopening the same order twice and setting 2, then 3, checks the stock allows each new
        // quantity.
        for (String quantity : new String[]{"2", "3"}) {
            // OpenOrder waits in its window, so it is queued with later and the window is found
            // afterwards.
            later(() -> handler(view, "OpenOrder").invoke(view));
            window("#table_lbl");
            TableController taking = TableController.instance;
            TableView<Product> items = Screens.field(taking, "order_tb");
            onFx(() -> { items.getSelectionModel().select(0); return null; });
            Screens.answer(quantity);
            Screens.fire(taking, "changeQty");
            assertEquals(Integer.parseInt(quantity), items.getItems().get(0).getQuantity());
            // back leaves the taking screen, so the next round reopens the order.
            Screens.fire(taking, "back");
        }
        close();
    }

    @Test
    void anOfflineVisaPaymentByPhoneNumberIsRecordedAsVisaOffline() throws Exception {
        Table table = table("T1");
        place(table, "SD-001");
        Parent settle = settling(table);
        String id = settledId;
        // Choosing VISA OFFLINE in the settle window opens the offline payment form.
        later(() -> ((ComboBox<String>) settle.lookup("#type")).getSelectionModel().select("VISA OFFLINE"));
        Parent offline = window("#trans_id_txt");
        type(offline, "#total_lbl", "100");
        type(offline, "#trans_id_txt", "VS-JOBS6-1");
        type(offline, "#msisdn_txt", "0722000111");
        click(offline, "SAVE");
        // The 100 recorded exactly covers the order, so the balance is 0.00.
        assertEquals("0.00", ((TextField) settle.lookup("#balance")).getText());
        click(settle, "COMPLETE");
        Backend.waitFor(() -> raw("/api/order/search/menu/orders/?q=" + id).contains("[{\"payment_id\":\"3\",\"value\":\"100\"}]"));
        // The offline payment is not listed among the visa transactions for that phone number.
        assertEquals("[]", raw("/visa/transactions/api/?q=0722000111"));
        close();
    }

    // ---------------------------------------------------------------- helpers

    // after COMPLETE & LOCK the order's window is closed and the lock screen shows; it is closed in turn
    private static void locked() throws Exception {
        // Only this check and the close run together inside onFx.
        Parent lock = window("#code_display");
        onFx(() -> {
            // No window that shows an orders list may still be open.
            assertTrue(Window.getWindows().stream().noneMatch(w -> w.getScene().getRoot().lookup("#orders_lv") != null));
            ((Stage) lock.getScene().getWindow()).close();
            return null;
        });
    }

    // a whole PDF, not one whose writing stopped
    private static boolean written(File pdf) throws Exception {
        // Read as ISO-8859-1 so that any byte decodes; a finished PDF ends with the %%EOF marker
        // once trailing whitespace is trimmed.
        return pdf.exists() && new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF");
    }

    private static Discount discount(String name, String description) {
        // Only a name and a description are given to fromJSON.
        return Discount.fromJSON(new JSONObject(Map.of("name", name, "description", description)));
    }

    // an order of one item of which one unit takes the discount
    private Order discounted(String sku, int quantity, Discount discount) throws Exception {
        // Takes the first search result for the SKU.
        Product item = search(sku).get(0);
        item.setQuantity(quantity);
        item.setDiscountSet(true);
        // One unit takes the discount and quantity − 1 do not, e.g. 3 gives 1 and 2.
        item.setDiscountedQuantity(1);
        item.setQuantityLessDiscount(quantity - 1);
        item.setSelectedDiscount(discount);
        Order order = new Order(table("T2"));
        order.setProducts(FXCollections.observableArrayList(item));
        return order;
    }

    private static String text(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            // Only the first page is read, which holds the rows checked above.
            return PdfTextExtractor.getTextFromPage(reader, 1);
        } finally {
            reader.close();
        }
    }

    // the stand-in's answer as it is sent
    private static String raw(String path) {
        try {
            // The logged-in user's token goes in the Authorization header.
            HttpURLConnection connection = (HttpURLConnection) new URL(MyPreferences.getInstance().getBase_Url() + path).openConnection();
            connection.setRequestProperty("Authorization", "Token " + MyPreferences.getInstance().getUser().getToken());
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // An error gives an empty string, so a polled contains check just fails until the
            // server answers.
            return "";
        }
    }

    private Table table(String name) throws Exception {
        // Looks in the home built for this test, so the same object is shared with the screens it
        // opens.
        return Backend.<Table>places(home, "tables").stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    private static ObservableList<Product> search(String needle) {
        ObservableList<Product> found = FXCollections.observableArrayList();
        Api.getInstance().advancedSearch(needle, found, new Label());
        return found;
    }

    private Room room(String name) throws Exception {
        return Backend.<Room>places(home, "rooms").stream().filter(r -> r.getName().equals(name)).findFirst().get();
    }

    private static void place(Table table, String sku) {
        place(new Order(table), sku);
    }

    private static void place(Order order, String sku) {
        // The first result for the SKU is posted as a new one-item order with that item's total.
        ObservableList<Product> products = FXCollections.observableArrayList(search(sku).get(0));
        order.setProducts(products);
        order.setTotal(String.valueOf(products.get(0).getTotal()));
        Api.getInstance().PostData(order.toJSON().toJSONString(), "create_order");
    }

    private static List<Order> pending(Table table) {
        // A copy with a new button is filled from the server, so the table the screens use keeps
        // its own list.
        Table copy = new Table(table.getId(), table.getName(), new Button(), table.getDeleteOrders_URL());
        Api.getInstance().fetchTableOrders(copy);
        return copy.getOrders();
    }

    private static List<Order> roomPending(Room room) {
        // A room is fetched as a table with the same id.
        return pending(new Table(room.getId(), room.getName(), new Button(), room.getDeleteOrders_URL()));
    }

    // deletes the orders a test left pending
    private static void clean(List<Order> left) {
        if (!left.isEmpty()) {
            // Every id is deleted through the first order's place, which holds when all the orders
            // share one place.
            Table place = left.get(0).getTableObject();
            Api.getInstance().deleteTableOrders(place, left.stream().map(Order::getId).collect(Collectors.toCollection(ArrayList::new)));
        }
    }

    // opens the table with its one order and starts settling it
    private Parent settling(Table table) throws Exception {
        OrderTableController view = selected(table);
        // settlePayment opens a modal window, so it is queued with later and the window is waited
        // for.
        later(() -> handler(view, "settlePayment").invoke(view));
        return window("#add_pay");
    }

    // opens the table with its one order and selects it
    private OrderTableController selected(Table table) throws Exception {
        OrderTableController view = openTable(table);
        Backend.waitFor(() -> table.getOrders().size() == 1);
        onFx(() -> { orders(view).getSelectionModel().select(0); return null; });
        // Records the only order's id for the caller.
        settledId = table.getOrders().get(0).getId();
        return view;
    }

    // the item named in the menu that a double click on the first order shows
    private static MenuItem menu(ListView<Order> orders, String text) throws Exception {
        // Waits until the first row has a cell, since the menu is opened from that cell.
        Backend.waitFor(() -> orders.lookupAll(".list-cell").stream().anyMatch(c -> ((ListCell<?>) c).getIndex() == 0));
        return onFx(() -> {
            Node cell = orders.lookupAll(".list-cell").stream().filter(c -> ((ListCell<?>) c).getIndex() == 0).findFirst().get();
            // A primary double click on the first cell shows its context menu.
            cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
            // Takes the item with the given text from any context menu that is showing.
            return Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().get();
        });
    }

    // moves the first item shown to the order given, as the item's menu and the orders' window do
    private static void moveFirstItem(Object view, Order to) throws Exception {
        TableView<Product> details = Screens.field(view, "details_tv");
        Backend.waitFor(() -> details.getItems().size() == 1);
        TableRow<Product> row = onFx(() -> {
            // A row bound to the details table at index 0 plays the row the item's menu would give
            // the handler.
            TableRow<Product> made = new TableRow<>();
            made.updateTableView(details);
            made.updateIndex(0);
            return made;
        });
        // The handler takes the row as its argument and opens a modal window, so it runs with
        // later.
        later(() -> handler(view, "moveItemToOtherOrder", TableRow.class).invoke(view, row));
        Parent modal = window("#ordersComboBox");
        // The target is chosen by its order id.
        onFx(() -> { ((ComboBox<String>) modal.lookup("#ordersComboBox")).getSelectionModel().select(to.getId()); return null; });
        click(modal, "MOVE");
    }

    private OrderTableController openTable(Table table) throws Exception {
        later(() -> new POS.OrderTable().launch(table, null, Backend.places(home, "tables")));
        // Waits for the shared instance to belong to this table, not to one opened before.
        Backend.waitFor(() -> OrderTableController.instance != null && OrderTableController.instance.table == table);
        return OrderTableController.instance;
    }

    private OrderRoomController openRoom(Room room) throws Exception {
        later(() -> new POS.OrderRoom().launch(room, null, Backend.places(home, "rooms")));
        Backend.waitFor(() -> OrderRoomController.instance != null && OrderRoomController.instance.room == room);
        return OrderRoomController.instance;
    }

    private static ListView<Order> orders(Object view) throws Exception {
        return Screens.field(view, "orders_lv");
    }

    /**
     * Lets later run lambdas that throw checked exceptions.
     */
    private interface Work {
        void run() throws Exception;
    }

    // runs what opens a window and waits in it, without waiting for it
    private static void later(Work work) {
        // Queued without waiting for the result, since the calls it runs block until their window
        // closes.
        Platform.runLater(() -> {
            try {
                work.run();
            } catch (Exception ex) {
                // Rethrown unchecked on the FX thread, where runLater cannot report a checked one.
                throw new RuntimeException(ex);
            }
        });
    }

    private static Method handler(Object controller, String name, Class<?>... types) throws Exception {
        // Looks only at methods declared on the controller's own class, not inherited ones, and
        // opens the private ones.
        Method method = controller.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    private static Parent window(String selector) throws Exception {
        Parent[] found = new Parent[1];
        Backend.waitFor(() -> {
            try {
                // Takes the last showing window whose scene has a matching node; an error during
                // the lookup counts as not found yet.
                found[0] = onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot().lookup(selector) != null)
                        .map(w -> w.getScene().getRoot()).reduce((a, b) -> b).orElse(null));
            } catch (Exception ex) {
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(Parent root, String text) throws Exception {
        // Fires the first button whose text matches exactly; if none matches, nothing happens.
        Platform.runLater(() -> root.lookupAll(".button").stream().filter(n -> text.equals(((Button) n).getText())).findFirst().ifPresent(n -> ((Button) n).fire()));
        // Returns only after the queued click has run.
        Backend.fx();
    }

    private static void type(Parent root, String selector, String text) throws Exception {
        onFx(() -> {
            TextField field = (TextField) root.lookup(selector);
            field.setText(text);
            // The key release lets key handlers react to the new text, such as the balance update.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
            return null;
        });
    }

    private static void setProducts(TableController taking, ObservableList<Product> products) throws Exception {
        // products is private, so it is replaced by reflection.
        Field field = TableController.class.getDeclaredField("products");
        field.setAccessible(true);
        field.set(taking, products);
    }

    private static void pick(Object taking, int index) throws Exception {
        Button button = new Button();
        // The product index travels in the id of the event's source button.
        button.setId("btn_" + index);
        Screens.fire(taking, "ProductSelected", new ActionEvent(button, null));
    }

    private static void close() throws Exception {
        onFx(() -> {
            // Copied first, because closing a stage changes the live window list.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w instanceof Stage && w.getScene().getRoot().lookup("#orders_lv") != null) {
                    ((Stage) w).close();
                }
            }
            return null;
        });
    }
}
