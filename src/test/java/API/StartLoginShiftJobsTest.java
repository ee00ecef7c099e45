/*
 * Drives the point-of-sale JavaFX screens end to end: login by keypad code, code regeneration,
 * shift start and end, the home tables view with its drawer and idle lock, and the settings
 * dialog. Each test opens a screen, acts on its nodes on the JavaFX thread, then polls with
 * waitFor until the expected window, label text or stored preference appears. Before each test all
 * stages are closed and the preference store is snapshotted. After each test the snapshot is
 * written back and the backend's user records are reset through seed, so tests can run in any
 * order.
 */
package API;

import static API.Backend.waitFor;
import static API.Screens.field;
import static API.Screens.fire;
import static API.Screens.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONTROLLERS.GenerateCodeController;
import CONTROLLERS.Home_TabsController;
import CONTROLLERS.LoginController;

import HELPERS.MyPreferences;

import MODELS.Table;

import com.jfoenix.controls.JFXDrawer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartLoginShiftJobsTest {

    private static final String JANE = "jane@savanna.example";
    private static final String TOM = "tom@savanna.example";
    private static final String AMINA = "amina@savanna.example";

    /**
     * Shared singleton whose `prefs` store is snapshotted into `saved` before each test and
     * rebuilt from it afterwards.
     */
    private final MyPreferences prefs = MyPreferences.getInstance();
    private final Map<String, String> saved = new HashMap<>();

    @BeforeEach
    void closeWindows() throws Exception {
        Backend.start();
        // Without this, closing every window below would let JavaFX shut its runtime down and no
        // later test could open a screen.
        Platform.setImplicitExit(false);
        onFx(() -> {
            // Closing a stage removes it from `Window.getWindows()`, so iterating that live list
            // directly would change it mid-loop. A copy is iterated instead.
            for (Window window : List.copyOf(Window.getWindows())) {
                if (window instanceof Stage) {
                    ((Stage) window).close();
                }
            }
            return null;
        });
        // Every stored key is kept as a string, read with an empty-string default, so restore can
        // put back exactly what was there.
        for (String key : prefs.prefs.keys()) {
            saved.put(key, prefs.prefs.get(key, ""));
        }
        // A long idle timeout for every test, while the idle test lowers it to 3 seconds so that
        // the lock window shows.
        prefs.setTimeout(3600);
    }

    // the users and settings other tests rely on, as seeded
    @AfterEach
    void restore() throws Exception {
        // Clearing first drops any key a test added; re-putting the snapshot then brings back the
        // old values.
        prefs.prefs.clear();
        saved.forEach(prefs.prefs::put);
        seed(JANE, "is_started_shift", false);
        seed(TOM, "is_started_shift", false);
        seed(AMINA, "code", "4321");
        seed(AMINA, "is_new_code", true);
        seed(AMINA, "is_started_shift", false);
    }

    @Test
    void startShowsBusinessNameLogoClockAndSlideshow() throws Exception {
        LoginController login = Screens.open("Login").getController();
        waitFor(() -> "Savanna Grill & Suites".equals(login.name.getText()));
        // `getProgress() == 1` means the image has fully loaded, so the error flag and width
        // checked next are final.
        waitFor(() -> login.logoImageView.getImage() != null && login.logoImageView.getImage().getProgress() == 1);
        assertFalse(login.logoImageView.getImage().isError());
        assertEquals(90, login.logoImageView.getImage().getWidth());
        waitFor(() -> login.slideshowImageView.getImage() != null);
        String time = login.time.getText();
        // The clock label must change from its first reading, which proves it keeps ticking.
        waitFor(() -> !login.time.getText().equals(time));
    }

    @Test
    void settingsFromLoginScreenKeepTheirDisabledFieldsAndAreReadBack() throws Exception {
        LoginController login = Screens.open("Login").getController();
        // The settings handler blocks on its modal window, so it is queued with `later` and the
        // test then finds the window by its `title_tf` node.
        later(login, "settings");
        Parent settings = window("title_tf", null);
        Backend.fx();
        onFx(() -> {
            // Opened from the login screen, these four fields stay disabled while `server` stays
            // editable.
            for (String id : new String[]{"title_tf", "address", "terminal", "sale_point"}) {
                assertTrue(settings.lookup("#" + id).isDisabled(), id);
            }
            assertFalse(settings.lookup("#server").isDisabled());
            text(settings, "receipts").setText("3");
            text(settings, "characters").setText("2");
            text(settings, "footerTxt").setText("Karibu tena");
            ((ComboBox<?>) settings.lookup("#time")).getSelectionModel().select(3);
            ((ButtonBase) settings.lookup("#save")).fire();
            return null;
        });
        assertFalse(settings.getScene().getWindow().isShowing());
        // A second instance, separate from the singleton, reads the saved values back as a restart
        // would. Time index 3 is expected as 300 seconds.
        MyPreferences restarted = new MyPreferences();
        assertEquals(3, restarted.getReceipts());
        assertEquals(5, restarted.getCharacters());
        assertEquals("Karibu tena", restarted.getFooter());
        assertEquals(300, restarted.getTimout());

        Screens.open("Settings");
        Parent reopened = window("receipts", null);
        Backend.fx();
        assertEquals("3", text(reopened, "receipts").getText());
        assertEquals("Karibu tena", text(reopened, "footerTxt").getText());
        // The same stored 300 seconds shows in the combo box as "5 Min".
        assertEquals("5 Min", ((ComboBox<?>) reopened.lookup("#time")).getValue());
    }

    @Test
    void loginByKeypadGoesToShiftHomeOrNewCode() throws Exception {
        seed(TOM, "is_started_shift", false);
        // Keypad trace: 5,6,7,8,9 then Del gives "5678", and Clear empties the field.
        Parent login = loginWith("56789");
        press(login, "Del");
        Backend.fx();
        assertEquals("5678", text(login, "password").getText());
        press(login, "Clear");
        Backend.fx();
        assertEquals("", text(login, "password").getText());
        // A password left by an earlier login must be gone once a code login succeeds, as the null
        // check below confirms.
        prefs.prefs.put("password", "tom-pass"); // as an earlier login kept it
        press(login, "5", "6", "7", "8", "LOGIN");
        Parent shift = window("startShiftBtn", null);
        // With no shift started, only starting one is allowed, so END SHIFT stays disabled.
        assertTrue(shift.lookup("#endShiftBtn").isDisabled());
        assertEquals("Tom Otieno", prefs.getUser().getName());
        assertNull(prefs.prefs.get("password", null));
        // Permissions are one comma-joined string. `has_no_permission` is false for a listed one
        // such as change_table and true for settle_order.
        assertEquals("create_order,change_table", prefs.getWaiter().getPermissions());
        assertFalse(prefs.has_no_permission("change_table"));
        assertTrue(prefs.has_no_permission("settle_order"));

        // With a shift already running, the same code skips the shift screen and opens home, which
        // holds `tablesGrid`.
        seed(TOM, "is_started_shift", true);
        Parent again = loginWith("5678");
        press(again, "LOGIN");
        window("tablesGrid", null);

        // A user flagged with a new code is sent to the code screen, found by `code_label`.
        seed(AMINA, "code", "4321");
        seed(AMINA, "is_new_code", true);
        Parent amina = loginWith("4321");
        press(amina, "LOGIN");
        window("code_label", null);
    }

    @Test
    void loginRefusesEmptyAndWrongCodeWithTheirMessages() throws Exception {
        Parent login = loginWith("");
        Label status = (Label) login.lookup("#loginStatusLabel");
        press(login, "LOGIN");
        waitFor(() -> status.getText().equals("PLEASE FILL IN THE REQUIRED FIELDS") && status.isVisible());

        // Code 9991 belongs to no seeded user.
        press(login, "9", "9", "9", "1", "LOGIN");
        waitFor(() -> status.getText().equals("Status ::Invalid code, please try again"));
        // After 700 ms the error must still be fully visible, so it does not fade out, and the
        // login window stays open.
        Thread.sleep(700);
        assertTrue(status.isVisible());
        assertEquals(1.0, status.getOpacity());
        assertTrue(login.getScene().getWindow().isShowing());
    }

    @Test
    void newCodeIsGeneratedThenLogsIn() throws Exception {
        seed(AMINA, "code", "4321");
        seed(AMINA, "is_new_code", true);
        seed(AMINA, "is_started_shift", false);
        Backend.login("4321");
        GenerateCodeController generate = Screens.open("GenerateCode").getController();
        Label code = field(generate, "code_label");
        // Logging in before generating a code is refused with a prompt to generate one.
        fire(generate, "login");
        waitFor(() -> generate.loginStatusLabel.getText().equals("PLEASE CLICK GENERATE NEW CODE"));

        fire(generate, "generate_code", new ActionEvent());
        // The generated code is any four digits. It must be stored on the current user with the
        // new-code flag cleared.
        waitFor(() -> code.getText().matches("\\d{4}"));
        String newCode = code.getText();
        assertEquals(newCode, prefs.getUser().getCode());
        assertFalse(prefs.getUser().getIs_new_code());
        fire(generate, "login");
        window("startShiftBtn", null);

        // Once replaced, the old code 4321 no longer logs in and the new one does.
        assertFalse(Api.getInstance().codeLogin("4321", new Label()));
        assertTrue(Api.getInstance().codeLogin(newCode, new Label()));
        assertEquals("Amina Hassan", prefs.getUser().getName());
        assertFalse(prefs.getWaiter().getIs_new_code());
    }

    @Test
    void shiftStartsWithOpeningBalanceAndEndsFromHomeWithLogout() throws Exception {
        seed(JANE, "is_started_shift", false);
        Backend.login("1234");
        Parent start = shiftScreen(true);
        // Typing 1,5,a,0,0 leaves "1500", because the letter is ignored by the amount field.
        Screens.keys(text(start, "amountTxt"), "1", "5", "a", "0", "0");
        assertEquals("1500", text(start, "amountTxt").getText());
        onFx(() -> {
            text(start, "noteTxtArea").setText("Opening float");
            ((ButtonBase) start.lookup("#startShiftBtn")).fire();
            return null;
        });
        window("tablesGrid", null);
        // Logging in again refreshes the stored user, so the started flag set on the backend can
        // be checked.
        Backend.login("1234");
        assertTrue(prefs.getUser().getIs_started_shift());

        // Casting to Object passes one null argument to the varargs handler rather than a null
        // array.
        fire(Home_TabsController.instance, "handleEndShift", (Object) null);
        Parent end = window("startShiftBtn", null);
        assertTrue(end.lookup("#startShiftBtn").isDisabled());
        onFx(() -> {
            text(end, "amountTxt").setText("2350");
            ((ButtonBase) end.lookup("#endShiftBtn")).fire();
            return null;
        });
        // The Login window is the one with the logo but without `code_label`, which sets it apart
        // from the code screen.
        window("logoImageView", "code_label");
        // Ending the shift must also stop the home screen's timeline.
        assertEquals(Animation.Status.STOPPED, Screens.<Timeline>field(Home_TabsController.instance, "timeline").getStatus());
        Backend.login("1234");
        assertFalse(prefs.getUser().getIs_started_shift());
    }

    @Test
    void shiftIsRefusedWhenAlreadyStartedOrNotRunning() throws Exception {
        seed(JANE, "is_started_shift", true);
        Backend.login("1234");
        Parent start = shiftScreen(true);
        // `shiftScreen` disabled END SHIFT, so only START SHIFT fires. The shown messages are
        // collected in `Screens.shown`.
        press(start, "START SHIFT");
        assertEquals(List.of("You must login again to continue"), Screens.shown);

        // Ending a shift that is not running is refused, and the shift window stays open.
        seed(JANE, "is_started_shift", false);
        Parent end = shiftScreen(false);
        press(end, "END SHIFT");
        assertEquals(List.of("Contact the Admin"), Screens.shown);
        assertTrue(end.getScene().getWindow().isShowing());
    }

    @Test
    void homeShowsTablesRoomsPendingMarksAndWaiterMenus() throws Exception {
        seed(TOM, "is_started_shift", true);
        Backend.login("5678");
        // A payment-pending order on table "4" should mark the fourth table, index 3 "Terrace",
        // with the with-orders style class.
        String invoice = Api.getInstance().getOrderNumber();
        JSONObject order = new JSONObject();
        order.put("invoice_number", invoice);
        order.put("table", "4");
        order.put("status", "payment-pending");
        order.put("waiter", 1);
        order.put("ordered_items", JSONValue.parse("[{\"sku\": \"SD-001\", \"quantity\": 1, \"price\": 100}]"));
        Api.getInstance().PostData(order.toJSONString(), "create_order");
        try {
            Home_TabsController home = Screens.open("Home_Tabs").getController();
            List<Table> tables = Backend.places(home, "tables");
            List<Object> rooms = Backend.places(home, "rooms");
            // The seeded data holds four tables and two rooms, filled in asynchronously, so the
            // lists are polled.
            waitFor(() -> tables.size() == 4 && rooms.size() == 2);
            assertEquals("[T1, T2, T3, Terrace]", tables.toString());
            assertTrue(tables.get(3).getTable().getStyleClass().contains("btn-table_with_orders"));
            Backend.fx();
            // A waiter sees the menus labelled as his own and lacks the choice summary and
            // take-away actions.
            assertEquals("My Analysis Report", Screens.<Menu>field(home, "reportsMenu").getText());
            assertEquals("My Orders", Screens.<Menu>field(home, "ordersMenu").getText());
            assertFalse(Screens.<MenuItem>field(home, "choiceSummaryMenuItem").isVisible());
            assertTrue(Screens.<Node>field(home, "takeawayFxButton").isDisabled());

            fire(home, "refresh");
            // After a refresh the grid still holds four children, not a second set added to the
            // first.
            waitFor(() -> tables.size() == 4);
            Backend.fx();
            assertEquals(4, Screens.<GridPane>field(home, "tablesGrid").getChildren().size());

            fire(home, "handleMenuFullScreen", (Object) null);
            Stage stage = (Stage) Screens.<Node>field(home, "tablesGrid").getScene().getWindow();
            waitFor(stage::isFullScreen);

            Node hamburger = field(home, "hamburger");
            onFx(() -> {
                // One primary-button click with no modifier keys, sent straight to the hamburger
                // node, opens the drawer.
                hamburger.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
                return null;
            });
            JFXDrawer drawer = field(home, "drawer");
            waitFor(drawer::isOpened);
            // Take Away in the drawer is refused for this waiter.
            press((Parent) drawer.getSidePane().get(0), "Take Away");
            assertEquals(List.of("Unauthorized Action!"), Screens.shown);
        } finally {
            // The order created above is deleted even when an assertion fails, so no later test
            // sees a marked table.
            Api.getInstance().PostData(order.toJSONString(), "delete_order-" + Backend.start() + "/api/order/delete-order/" + invoice + "/");
        }
    }

    @Test
    void idleTimeoutAndDrawerLockUnlockByCodeThenLogoutAfterConfirmation() throws Exception {
        seed(JANE, "is_started_shift", true);
        Backend.login("1234");
        prefs.setTimeout(3);
        Home_TabsController home = Screens.open("Home_Tabs").getController();
        // The lock window has a password field but no logo, which tells it apart from Login.
        Parent lock = window("password", "logoImageView");
        onFx(() -> {
            text(lock, "password").setText("0000");
            return null;
        });
        press(lock, "UNLOCK");
        waitFor(() -> ((Label) lock.lookup("#loginStatusLabel")).getText().equals("Status ::Invalid code, please try again"));
        assertTrue(lock.getScene().getWindow().isShowing());
        // Clear first removes the wrong "0000" before 1234 is keyed in.
        press(lock, "Clear", "1", "2", "3", "4", "UNLOCK");
        waitFor(() -> !lock.getScene().getWindow().isShowing());

        JFXDrawer drawer = field(home, "drawer");
        press((Parent) drawer.getSidePane().get(0), "Lock");
        Parent again = window("password", "logoImageView");
        press(again, "1", "2", "3", "4", "UNLOCK");
        waitFor(() -> !again.getScene().getWindow().isShowing());

        // The first logout confirmation is declined, so the home stage must stay showing. The
        // second is accepted and closes it.
        Screens.answer(false);
        fire(home, "handleLogoutMenu", (Object) null);
        Stage stage = (Stage) Screens.<Node>field(home, "tablesGrid").getScene().getWindow();
        assertTrue(stage.isShowing());
        Screens.answer(true);
        fire(home, "handleLogoutMenu", (Object) null);
        assertEquals(List.of("Dou you want Logout?", "Dou you want Logout?"), Screens.shown);
        assertFalse(stage.isShowing());
        window("logoImageView", "code_label");
    }

    @Test
    void supervisorWithPermissionOpensSettingsFromHomeAndOthersAreRefused() throws Exception {
        seed(JANE, "is_started_shift", true);
        Backend.login("1234");
        Home_TabsController home = Screens.open("Home_Tabs").getController();
        // The settings handler first waits on an authorization window, found by its `username`
        // field.
        later(home, "settings");
        Parent authorize = window("username", null);
        Label status = (Label) authorize.lookup("#loginStatusLabel");
        onFx(() -> {
            text(authorize, "username").setText(TOM);
            text(authorize, "password").setText("5678");
            return null;
        });
        press(authorize, "Authorize");
        // A valid user without the needed permission is refused by name, and the Authorize button
        // is enabled again for another try.
        waitFor(() -> status.getText().equals("Status ::Tom Otieno is not allowed to do this"));
        waitFor(() -> !authorize.lookup("#authorize").isDisabled());
        assertTrue(authorize.getScene().getWindow().isShowing());

        onFx(() -> {
            text(authorize, "username").setText(JANE);
            text(authorize, "password").setText("jane-pass");
            return null;
        });
        press(authorize, "Authorize");
        Parent settings = window("title_tf", null);
        Backend.fx();
        onFx(() -> {
            assertFalse(settings.lookup("#title_tf").isDisabled());
            // Index 1 picks the second of two terminals; the asserts below expect terminal "T-02",
            // point "Main Kitchen" and theme id "2".
            assertEquals(2, ((ComboBox<?>) settings.lookup("#terminal")).getItems().size());
            text(settings, "title_tf").setText("Savanna POS");
            text(settings, "address").setText("Moi Avenue, Nairobi");
            ((ComboBox<?>) settings.lookup("#terminal")).getSelectionModel().select(1);
            ((ComboBox<?>) settings.lookup("#sale_point")).getSelectionModel().select(1);
            ((ComboBox<?>) settings.lookup("#themeComboBox")).getSelectionModel().select(1);
            ((ButtonBase) settings.lookup("#save")).fire();
            return null;
        });
        // Saving from home reloads it, so the static instance changes and the old controller's
        // timeline must be stopped.
        waitFor(() -> Home_TabsController.instance != home);
        assertEquals(Animation.Status.STOPPED, Screens.<Timeline>field(home, "timeline").getStatus());
        assertEquals("Savanna POS", prefs.getTitle());
        assertEquals("Moi Avenue, Nairobi", prefs.getAddress());
        assertEquals("T-02", prefs.getTerminal().getNumber());
        assertEquals("Main Kitchen", prefs.getPoint().getName());
        assertEquals("2", prefs.getTheme().getId());
    }

    @Test
    void settingsRefuseMissingTitleAndServerWithoutHttp() throws Exception {
        Backend.login("1234");
        String base = prefs.getBase_Url();
        prefs.setTitle("Savanna POS");
        Screens.open("Settings");
        Parent settings = window("title_tf", null);
        Backend.fx();
        onFx(() -> {
            // A blank title is refused first. A server address without an http scheme is refused
            // next.
            text(settings, "title_tf").setText(" ");
            return null;
        });
        press(settings, "SAVE");
        onFx(() -> {
            text(settings, "title_tf").setText("Other");
            text(settings, "server").setText("127.0.0.1:9000");
            return null;
        });
        press(settings, "SAVE");
        assertEquals(List.of("Please Provide all the data required", "Invalid address e.g(http://127.0.0.1:port)"), Screens.shown);
        // Neither refused save may change the stored title or base URL.
        assertEquals("Savanna POS", prefs.getTitle());
        assertEquals(base, prefs.getBase_Url());
        assertTrue(settings.getScene().getWindow().isShowing());
    }

    // the Login view with the keypad pressed for the given digits
    private static Parent loginWith(String digits) throws Exception {
        Screens.open("Login");
        Parent login = window("logoImageView", "code_label");
        press(login, digits.split(""));
        return login;
    }

    /**
     * Opens the Shift window and disables the button not under test: END SHIFT when `start` is
     * true, START SHIFT otherwise. A single press by text then reaches just one handler whatever
     * the backend state.
     */
    private static Parent shiftScreen(boolean start) throws Exception {
        Screens.open("Shift");
        Parent shift = window("startShiftBtn", null);
        onFx(() -> {
            shift.lookup(start ? "#endShiftBtn" : "#startShiftBtn").setDisable(true);
            return null;
        });
        return shift;
    }

    // fires the buttons with these texts, in order, each in its own turn of the JavaFX thread
    private static void press(Parent root, String... texts) throws Exception {
        // Each text gets its own `onFx` call, so one press takes effect before the next lookup.
        // Every button whose text matches fires, not only the first.
        for (String text : texts) {
            onFx(() -> {
                for (Node node : root.lookupAll(".button")) {
                    if (text.equals(((ButtonBase) node).getText())) {
                        ((ButtonBase) node).fire();
                    }
                }
                return null;
            });
        }
    }

    /**
     * Casts the node with this id; the lookup gives null when no such node exists.
     */
    private static TextInputControl text(Parent root, String id) {
        return (TextInputControl) root.lookup("#" + id);
    }

    // calls a handler that waits on a modal window, without waiting for it
    private static void later(Object controller, String handler) throws Exception {
        // Finds only a no-argument method declared on the controller's own class. `setAccessible`
        // lets private handlers be called.
        Method method = controller.getClass().getDeclaredMethod(handler);
        method.setAccessible(true);
        // The call is only queued, so the test thread goes on to search for the modal window. A
        // reflection failure is rethrown on the JavaFX thread, not here.
        Platform.runLater(() -> {
            try {
                method.invoke(controller);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    // the newest showing window holding a node #present and none #absent
    private static Parent window(String present, String absent) throws Exception {
        // One-element array so the lambda can hand its result out.
        Parent[] found = new Parent[1];
        waitFor(() -> {
            try {
                found[0] = onFx(() -> {
                    Parent last = null;
                    // Windows are scanned in list order and the last match is kept.
                    for (Window window : Window.getWindows()) {
                        Parent root = window.getScene() == null ? null : window.getScene().getRoot();
                        if (window.isShowing() && root != null && root.lookup("#" + present) != null
                                && (absent == null || root.lookup("#" + absent) == null)) {
                            last = root;
                        }
                    }
                    return last;
                });
            } catch (Exception ex) {
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // puts a user's seeded value back in the backend's stand-in
    @SuppressWarnings("unchecked")
    private static void seed(String email, String key, Object value) throws Exception {
        // Reads the static `data` object of the `PosBackend` class and edits its "users" array in
        // place. Every user with this email is updated, and an unknown email changes nothing.
        java.lang.reflect.Field data = Class.forName("PosBackend").getDeclaredField("data");
        data.setAccessible(true);
        for (Object user : (JSONArray) ((JSONObject) data.get(null)).get("users")) {
            if (email.equals(((JSONObject) user).get("email"))) {
                ((JSONObject) user).put(key, value);
            }
        }
    }
}
