/*
 * Starts the backend and logs in, then gives three controllers a shared order. It then loads each
 * listed FXML view on the JavaFX thread, applies the preferences theme to it, and asserts that no
 * load failed.
 */
package API;

import static API.Screens.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import MODELS.Order;
import MODELS.Table;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

class ViewsTest {

    private static final String[] VIEWS = {"AddPayment", "Authorize", "CashDrawer", "CashDrawerBalance", "ChangeRoom",
        "ChangeTable", "GenerateCode", "Home_Tabs", "Lock", "Login", "MenuSearchCredit", "MenuSearchCreditProducts",
        "MenuSearchOrder", "MenuSearchOrderProducts", "ModalOrders", "Mpesa_Vcard", "OfflineMpesaPayment",
        "OfflineVisaPayment", "OrderRoom", "OrderTable", "PaidPayment", "Room", "SalesSummary", "SearchItem",
        "SearchOrder", "SearchOrderProducts", "Settings", "Settle", "SettleCredit", "Shift", "Table", "Visa_Vcard"};

    @Test
    void everyViewLoadsWithItsControllerAndTheme() throws Exception {
        Backend.start();
        Backend.login("1234");
        Order order = new Order(new Table("1", "T1", new Button(), ""));
        order.setTotal("100.00");
        // The same order, totalling 100.00, is placed in all three static fields before the loop,
        // so it is already set when their views load.
        POS.Settle.order = order;
        POS.SettleCredit.order = order;
        POS.PaidPayment.order = order;
        List<String> failed = new ArrayList<>();
        for (String view : VIEWS) {
            try {
                onFx(() -> {
                    // A relative name resolves against the package of POS.Login, so each view is
                    // read from POS/VIEWS.
                    Parent root = new FXMLLoader(POS.Login.class.getResource("VIEWS/" + view + ".fxml")).load();
                    HELPERS.MyPreferences.getInstance().changeTheme(root, new Scene(root));
                    return root;
                });
            } catch (Exception ex) {
                // Failures are gathered instead of thrown, so one broken view does not stop the
                // others from being tried.
                failed.add(view + ": " + ex.getCause());
            }
        }
        try {
            // Drawer is named by an absolute path to the same POS/VIEWS folder.
            onFx(() -> FXMLLoader.load(POS.Login.class.getResource("/POS/VIEWS/Drawer.fxml")));
        } catch (Exception ex) {
            failed.add("Drawer: " + ex.getCause());
        }
        // Comparing with an empty list puts every failed view in one assertion message.
        assertEquals(List.of(), failed);
    }
}
