/*
 * Opens a modal, undecorated, screen-sized view of one order's products for a chosen point, owned
 * by the caller's window. Search stores the owner, order and point, replaces productList with the
 * order's product list, and runs start. start passes the order, point and list to the controller,
 * forwards every event except close requests to the owner, and blocks until the window closes.
 * Nothing is read back from the controller, so Search returns true whenever start returns; a load
 * failure or other exception reaches the caller.
 */
package POS;

import CONTROLLERS.SearchOrderProductsController;

import HELPERS.MyPreferences;

import MODELS.Order;
import MODELS.Product;

import java.awt.Dimension;
import java.awt.Toolkit;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class searchOrderProducts extends Application{
    public boolean credit;
    
    public static Window parentStage;
    public static Order tran;
    public Order selectedOrder;
    public String selectedPoint;
    /**
     * Starts empty but Search replaces it with the order's own list before start, so the
     * controller never sees this empty one when opened through Search.
     */
    public ObservableList<Product> productList = FXCollections.observableArrayList();
    
    @Override
    public void start(Stage stage) throws Exception{
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("VIEWS/SearchOrderProducts.fxml"));
        Parent root=fxmlLoader.load();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Scene scene=new Scene(root,screen.getWidth(),screen.getHeight());
        
        MyPreferences.getInstance().changeTheme(root, scene);
        stage.setScene(scene);
        stage.setResizable(false);stage.setIconified(false);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UNDECORATED);
        ((SearchOrderProductsController)fxmlLoader.getController()).selectedOrder=selectedOrder;
        ((SearchOrderProductsController)fxmlLoader.getController()).selectedPoint=selectedPoint;
        ((SearchOrderProductsController)fxmlLoader.getController()).productList=productList;
        
        // Returns focus to the owner when closing is requested, since close requests are kept out
        // of the forwarding filter below.
        stage.setOnCloseRequest(event -> parentStage.requestFocus());
        stage.addEventFilter(javafx.event.Event.ANY, e->{
            if(!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST))
                parentStage.fireEvent(e);
        });
        // Blocks until the view closes; any changes are left in the objects the controller holds,
        // as nothing is copied back here.
        stage.showAndWait();
        
    }
    
    
    public Boolean Search(Window parent, Order order, String point) throws Exception{
        parentStage=parent;
        this.selectedOrder = order;
        this.selectedPoint = point;
        // The order must be non-null, as its products are read here before anything opens.
        this.productList = order.getProducts();
        this.start(new Stage());
        // Constant true: it only signals that the window was shown and closed without throwing.
        return true;
    }
    
}
