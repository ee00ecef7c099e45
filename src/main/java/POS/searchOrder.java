/*
 * Opens a modal, undecorated, screen-sized order search over the caller's window and returns the
 * order picked in it. Search sets the static owner and the credit flag, then runs start. start
 * passes credit to the controller, sends every event except close requests on to the owner, and
 * blocks in showAndWait. On close it copies the controller's selectedOrder into the static tran,
 * which Search returns. Any exception, including a failed load, reaches the caller.
 */
package POS;

import CONTROLLERS.SearchOrderController;

import HELPERS.MyPreferences;

import MODELS.Order;

import java.awt.Dimension;
import java.awt.Toolkit;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class searchOrder extends Application{
    public boolean credit;
    
    /**
     * Static, so the owner, and tran below, are shared by all instances and replaced on each
     * Search.
     */
    public static Window parentStage;
    public static Order tran;
    @Override
    public void start(Stage stage) throws Exception{
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("VIEWS/SearchOrder.fxml"));
        Parent root=fxmlLoader.load();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Scene scene=new Scene(root,screen.getWidth(),screen.getHeight());
        
        MyPreferences.getInstance().changeTheme(root, scene);
       stage.setScene(scene);
        stage.setResizable(false);stage.setIconified(false);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UNDECORATED);
        ((SearchOrderController)fxmlLoader.getController()).credit=credit;
        // Hands focus back to the owner when closing is requested, since the close request is not
        // among the events forwarded below.
        stage.setOnCloseRequest(event -> parentStage.requestFocus());
        stage.addEventFilter(javafx.event.Event.ANY, e->{
            if(!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST))
                parentStage.fireEvent(e);
        });
        stage.showAndWait();
        // tran is overwritten on every search, so a closed search with no selection returns
        // whatever selectedOrder the controller holds, possibly null.
        tran=((SearchOrderController)fxmlLoader.getController()).selectedOrder;
       
    }
    
    
    /**
     * credit is an instance field, while the owner and result are static.
     */
    public Order Search(Window parent,boolean credit) throws Exception{
        parentStage=parent;
        this.credit=credit;
        this.start(new Stage());
        return tran;
    }
    
}
