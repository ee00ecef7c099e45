/*
 * Turns a combo box into a type-to-filter picker: on each key release in its editor, the box shows
 * only items whose text contains the typed text, ignoring case.
 */
package HELPERS;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;

public class CustomerAutocomplete<T> implements EventHandler<KeyEvent> {

    private final ComboBox<T> comboBox;
    private final ObservableList<T> items;

    public CustomerAutocomplete(ComboBox<T> comboBox, ObservableList<T> items) {
        this.comboBox = comboBox;
        this.items = items;
        comboBox.setEditable(true);
        comboBox.getEditor().setOnKeyReleased(this);
    }

    @Override
    public void handle(KeyEvent event) {
        // Navigation and whitespace keys, such as arrows, Enter and space, leave the list
        // untouched.
        if (event.getCode().isNavigationKey() || event.getCode().isWhitespaceKey()) {
            return;
        }
        String typed = comboBox.getEditor().getText().toLowerCase();
        // Filtering the full source list lets deleted characters widen the match again.
        comboBox.setItems(items.filtered(item -> item.toString().toLowerCase().contains(typed)));
        if (!comboBox.getItems().isEmpty()) {
            comboBox.show();
        }
    }
}
