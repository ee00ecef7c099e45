/*
 * Opens a modal product search dialog over a caller's window and returns the product the dialog's
 * controller holds when it closes. search records the owner window and runs start on a new Stage.
 * start loads and themes the view, passes every event except close requests on to the owner, and
 * blocks in showAndWait. It then copies the controller's item_ into the static field that search
 * returns.
 */
package POS;

import CONTROLLERS.SearchItemController;

import HELPERS.MyPreferences;

import MODELS.Product;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class SearchItem extends Application{
    /**
     * Owner window, which search must set before start runs; both initOwner and the event filter
     * below use it.
     */
    private Window Parent;
    private static Product item_;
    
    
    @Override
    public void start(Stage primaryStage) throws IOException {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("VIEWS/SearchItem.fxml"));
            Parent root=fxmlLoader.load();;
             Scene scene=new Scene(root);
            MyPreferences.getInstance().changeTheme(root, scene);
            primaryStage.setTitle("Search");
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            primaryStage.setIconified(false);
            primaryStage.initOwner(Parent);
            primaryStage.initModality(Modality.APPLICATION_MODAL);
        // Re-fires each event on the owner so the owner keeps reacting while this modal dialog is
        // open; close requests are not forwarded, so closing the search does not close the owner.
        primaryStage.addEventFilter(javafx.event.Event.ANY, e->{
            if(!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST))
                Parent.fireEvent(e);
        });
            
            // Blocks until the dialog closes, so the controller read next already holds the final
            // selection.
            primaryStage.showAndWait();
            SearchItemController controller=fxmlLoader.getController();
            item_=controller.item_;
            
         
   }
    public Product search(Window parent) throws IOException{
            Parent=parent;
        // start is called directly on a fresh Stage instead of through Application.launch, so this
        // can run from an application that is already up.
        Parent=parent;this.start(new Stage());
            return item_;
            }
}
