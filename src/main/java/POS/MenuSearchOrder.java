/*
 * Shows a modal, undecorated search-orders dialog and returns the order picked in it. Search
 * stores the owner window and the cashier flag, then runs start on a new Stage. start loads the
 * view and sets the title to "SEARCH MY ORDERS" for non-cashiers. It passes the flag to the
 * controller and blocks in showAndWait. Afterwards it copies the controller's selectedOrder into
 * the static tran, which Search returns.
 */
package POS;

import CONTROLLERS.MenuSearchOrderController;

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

public class MenuSearchOrder extends Application {
    public boolean isCashier;
    
    public static Window parentStage;
    public static Order tran;
  
    @Override
    public void start(Stage stage) throws Exception {
         FXMLLoader loader=new FXMLLoader(getClass().getResource("VIEWS/MenuSearchOrder.fxml"));  
          Parent root = loader.load();
          Toolkit.getDefaultToolkit().getScreenSize();
          
          // Cashiers keep the title defined in the FXML; the cast assumes the node with id
          // topLabel is a Label.
          if(!isCashier)((Label)root.lookup("#topLabel")).setText("SEARCH MY ORDERS");
          
        Scene scene = new Scene(root);
        MyPreferences.getInstance().changeTheme(root, scene);
        
        stage.setScene(scene);
        stage.setResizable(false);
        stage.setIconified(false);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL); 
        stage.initStyle(StageStyle.UNDECORATED);
        ((MenuSearchOrderController)loader.getController()).isCashier = isCashier;

        
        stage.setOnCloseRequest((WindowEvent event) -> {
            parentStage.requestFocus();
        });
        // Non-close events also reach the owner; close requests are kept here so that only this
        // dialog handles them.
        stage.addEventFilter(Event.ANY, (e)->{
            if(!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)){
                parentStage.fireEvent(e);
            }
        });
        stage.showAndWait();
        // Read after showAndWait has returned, so it holds the controller's selection at the
        // moment the dialog closed.
        tran = ((MenuSearchOrderController)loader.getController()).selectedOrder;

    }
    
    /**
     * The result comes from the static tran, so it is also visible to every other instance until
     * the next search replaces it.
     */
    public Order Search(Window parent, boolean is_cashier)throws Exception{
        parentStage = parent;
        isCashier = is_cashier;
        this.start(new Stage());
        return tran;
    }
   
}
