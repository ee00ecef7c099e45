/*
 * Opens an order search dialog as an undecorated modal window and returns the order chosen in it.
 * Search stores the owner in a static field and the cashier flag in an instance field. start
 * copies the flag to the controller and retitles the view for non-cashiers. After showAndWait
 * returns, the controller's selectedOrder goes into the static tran for Search to return. Because
 * parentStage and tran are static, all instances share them.
 */
package POS;

import CONTROLLERS.MenuSearchCreditController;

import HELPERS.MyPreferences;

import MODELS.Order;

import java.awt.Toolkit;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class MenuSearchCredit extends Application {

    public boolean isCashier;
    public static Window parentStage;
    public static Order tran;

    @Override
    public void start(Stage stage) throws Exception {
        // load the fxml
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("VIEWS/MenuSearchCredit.fxml"));
        // load the view in memory to display it in a stage
        Parent root = loader.load();
        Toolkit.getDefaultToolkit().getScreenSize();
        // Only non-cashier users get the label text changed; cashiers keep the text from the FXML.
        if (!isCashier) {
            ((Label) root.lookup("#topLabel")).setText("SEARCH MY ORDERS");
        }
        Scene scene = new Scene(root);
        // changeTheme
        MyPreferences.getInstance().changeTheme(root, scene);
        stage.setScene(scene);
        stage.setResizable(false);
        stage.setIconified(false);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UNDECORATED);
        MenuSearchCreditController controller = loader.getController();
        // FXMLLoader runs any controller initialize method during load, which happens before this
        // flag is assigned.
        controller.isCashier = isCashier;
        stage.setOnCloseRequest((WindowEvent event) -> {
            parentStage.requestFocus();
        });
        //forward every event except close requests to the parent stage
        stage.addEventFilter(Event.ANY, (t) -> {
            if (!t.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)) {
                parentStage.fireEvent(t);
            }

        });
        stage.showAndWait();
        // get the selected tran
        tran = controller.selectedOrder;
    }

    /**
     *
     * @param parent
     * @param is_cashier
     * @return Order
     * @throws Exception
     */
    public Order Search(Window parent, boolean is_cashier) throws Exception {
        parentStage = parent;
        isCashier = is_cashier;
        start(new Stage());
        // tran is static, so this returns the order read when the dialog just closed.
        return tran;
    }
}
