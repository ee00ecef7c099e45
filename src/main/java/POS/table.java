/*
 * Opens a full-screen, undecorated window for editing one table order and returns the order as it
 * stands after the window closes. run stores the order, owner window and table list in fields
 * before calling start, which passes them to the FXML controller and blocks on showAndWait. After
 * closing, start reads the controller's order back; run then recomputes stock for each product if
 * the order is flagged as an update.
 */
package POS;

import CONTROLLERS.TableController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import MODELS.Order;
import MODELS.Product;
import MODELS.Table;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Priority;

/**
 * Table POS
 * 
 */
public class table extends Application{
    
    private Order order;
    private Window owner;
    private ObservableList<Table> tables;
    
    /**
     * Start/Initialization of the Table View
     * @param primaryStage
     * @throws IOException 
     */
    @Override
    public void start(Stage primaryStage) throws IOException {

        FXMLLoader fXMLLoader = new FXMLLoader(getClass().getResource("VIEWS/Table.fxml"));
        Parent root = fXMLLoader.load();

        TableController controller = fXMLLoader.getController();
        // These are set after load, so the controller's FXML initialization runs before it sees
        // the order or tables.
        controller.Id = order.getId();
        controller.order = order;     
        controller.tables = tables;
        controller.set(order.getProducts());
        
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Scene scene = new Scene(root, screen.getWidth(), screen.getHeight());    
        
        MyPreferences.getInstance().changeTheme(root, scene);
        
        ((Label) root.lookup("#table_lbl")).setText("ORDER (@" + this.order.getId() + ")");
        primaryStage.setTitle("Table Order");
        primaryStage.setScene(scene);
        // Style and owner must be set before the stage is first shown, or JavaFX throws.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.initOwner(this.owner);
        primaryStage.showAndWait();
        
        // Reached only after the window closes, so this reads the controller's final order, which
        // may be a different object.
        this.order = controller.order;
    }
    
    /**
     * Get the data passed on Table View
     * @param order
     * @param parent
     * @param tbls
     * @return order
     */
    public Order run(Order order, Window parent, ObservableList<Table> tbls) 
    {
        this.order = order;
        this.owner = parent;
        this.tables = tbls;
 
        try {
            // start is called directly, so run must be on the JavaFX application thread for
            // showAndWait to work.
            start(new Stage());
        } catch (IOException ex) {
            // On a load failure the order passed in is kept and still returned.
            Logger.getLogger(table.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(table.class, ex.getMessage(), Priority.ERROR, ex);
        }
        
        if(this.order.isUpdate())
        {
            for(Product p:this.order.getProducts())
            {
                // For example, transferred stock 10 and quantity 3 give stock 7.
                int newStock = p.getTransferredStock() - p.getQuantity();
                p.setStock(newStock);
            }
        }
        return this.order;
    }
    
}
