package app.window;

public class InstrumentPicker extends javafx.scene.layout.HBox {
}
