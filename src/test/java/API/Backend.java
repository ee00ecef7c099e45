/*
 * Starts the JavaFX toolkit and an in-process HTTP backend, and gives the tests helpers to log in,
 * to wait on the FX thread or on a condition, and to build a home screen whose tables and rooms
 * Api loads. The backend's URL is cached in a static field, so the server is launched once per
 * JVM. start writes that URL into MyPreferences on every call. It must run before home, places,
 * table or items talk to the server.
 */
package API;

import static org.junit.jupiter.api.Assertions.assertTrue;

import CONTROLLERS.Home_TabsController;

import HELPERS.MyPreferences;

import MODELS.Category;
import MODELS.Product;
import MODELS.Table;

import com.jfoenix.controls.JFXButton;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;

// Starts the JavaFX toolkit and the backend stand-in (stubs/PosBackend) once, on a free port.
public class Backend {

    /**
     * Stays null until the first start succeeds, so it doubles as the "already launched" flag.
     */
    private static String baseUrl;

    /**
     * Synchronized so that two callers cannot each see a null URL and launch two servers.
     */
    public static synchronized String start() throws Exception {
        if (baseUrl == null) {
            try {
                // Platform.startup throws IllegalStateException when the toolkit is already
                // running, and that case is swallowed here, so calling start again is harmless.
                Platform.startup(() -> {
                });
            } catch (IllegalStateException alreadyStarted) {
            }
            int port;
            // Port 0 lets the operating system pick a free port; try-with-resources closes the
            // socket again before the backend binds that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The backend class is found by name and its static main gets the port as its only
            // argument; the cast to Object keeps the String array from being spread as varargs.
            Class.forName("PosBackend").getMethod("main", String[].class).invoke(null, (Object) new String[]{String.valueOf(port)});
            baseUrl = "http://127.0.0.1:" + port;
        }
        // Set on every call, not only the first, so each test finds the URL in the preferences
        // even after they were changed.
        MyPreferences.getInstance().setBase_Url(baseUrl);
        return baseUrl;
    }

    public static void login(String code) {
        // Fails the test unless codeLogin returns true; the throwaway Label only receives whatever
        // message the call shows.
        assertTrue(Api.getInstance().codeLogin(code, new Label()));
    }

    // waits until the JavaFX thread has run what Api queued with Platform.runLater
    public static void fx() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // runLater runs its tasks in the order they were queued, so once this latch counts down
        // every earlier queued task has run; waiting more than five seconds fails the test.
        Platform.runLater(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    // orders are posted from background tasks, so their effect is awaited
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks at most 100 times, 100 ms apart, for about ten seconds in all, then asserts the
        // condition one last time, so a slow result still passes when it lands on the final check.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // a home screen whose table and room buttons are made by Api.getNewTables and Api.getTabRooms
    public static Home_TabsController home() throws Exception {
        // The controller is built without its layout, so the two buttons the Api calls use are put
        // into its private fields by reflection first.
        Home_TabsController home = new Home_TabsController();
        for (String button : new String[]{"tableButton", "roomButton"}) {
            Field field = Home_TabsController.class.getDeclaredField(button);
            field.setAccessible(true);
            field.set(home, new JFXButton());
        }
        // Must be the shared instance before getNewTables and getTabRooms run, since they fill the
        // screen those two calls work on.
        Home_TabsController.instance = home;
        Api.getInstance().getNewTables();
        Api.getInstance().getTabRooms();
        return home;
    }

    /**
     * Reads a private list of the controller by field name; the element type is only cast, so a
     * wrong T fails later, where an element is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> ObservableList<T> places(Home_TabsController home, String name) throws Exception {
        Field field = Home_TabsController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (ObservableList<T>) field.get(home);
    }

    public static Table table(String name) throws Exception {
        // Builds a fresh home for each lookup, so the tables reflect what the server holds now;
        // get() throws NoSuchElementException when no table has the name.
        List<Table> tables = places(home(), "tables");
        return tables.stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    // the first product of a category, as the menu screen loads it
    public static ObservableList<Product> items(String category, int quantity) {
        ObservableList<Category> categories = FXCollections.observableArrayList();
        // Counter and kitchen categories are loaded into separate lists and joined, so a name can
        // be found in either menu.
        Api.getInstance().getCategories(categories);
        ObservableList<Category> kitchen = FXCollections.observableArrayList();
        Api.getInstance().getKitchenCategories(kitchen);
        categories.addAll(kitchen);
        Category found = categories.stream().filter(c -> c.getName().equals(category)).findFirst().get();
        ObservableList<Product> all = FXCollections.observableArrayList();
        Api.getInstance().getProducts(found.getProducts_url(), all, true);
        // The quantity is set on the loaded product itself, and that same product is returned as
        // the only element of a new list.
        all.get(0).setQuantity(quantity);
        return FXCollections.observableArrayList(all.get(0));
    }
}
