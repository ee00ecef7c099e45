/*
 * Shows the MenuSearchOrderProducts view for one order's products in a modal, undecorated window
 * that the given window owns. Search saves the owner, the order and order.getProducts(), then
 * calls start with a new Stage. start themes the scene, injects the order and the product list
 * into the controller, and sets the controller's static parentStage. It then blocks in showAndWait
 * until the user closes the window.
 */
package POS;

import CONTROLLERS.MenuSearchOrderProductsController;

import HELPERS.MyPreferences;

import MODELS.Order;
import MODELS.Product;

import java.awt.Toolkit;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class MenuSearchOrderProducts extends Application {
    public boolean credit;
    
    /**
     * Static owner shared by every instance and copied into the controller, so a later Search call
     * replaces it for both.
     */
    public static Window parentStage;
    public static Order tran;
    public Order selectedOrder;
    public ObservableList<Product>productList = FXCollections.observableArrayList();
  
    @Override
    public void start(Stage stage) throws Exception {
         FXMLLoader loader=new FXMLLoader(getClass().getResource("VIEWS/MenuSearchOrderProducts.fxml"));  
          Parent root = loader.load();
          Toolkit.getDefaultToolkit().getScreenSize();
        Scene scene = new Scene(root);
        
        MyPreferences.getInstance().changeTheme(root, scene);
        
        stage.setScene(scene);
        stage.setResizable(false);
        stage.setIconified(false);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL); 
        stage.initStyle(StageStyle.UNDECORATED);
        ((MenuSearchOrderProductsController)loader.getController()).selectedOrder = selectedOrder;
        ((MenuSearchOrderProductsController)loader.getController()).productList = productList;

        
        MenuSearchOrderProductsController.parentStage = parentStage;
        stage.setOnCloseRequest((WindowEvent event) -> {
            parentStage.requestFocus();
        });
        // While the dialog is open, each event except WINDOW_CLOSE_REQUEST is also fired on the
        // owner window.
        stage.addEventFilter(Event.ANY, (e)->{
            if(!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)){
                parentStage.fireEvent(e);
            }
        });
        stage.showAndWait();

    }
    
    /**
     * The call blocks until the window closes and then always returns true; exceptions thrown by
     * start propagate.
     */
    public Boolean Search(Window parent,Order order)throws Exception{
        parentStage = parent;
        selectedOrder = order;
        productList = order.getProducts();
        this.start(new Stage());
        return true;
    }
   
}
