package app.window;

public class InstrumentSelector extends javafx.scene.layout.HBox {
}
