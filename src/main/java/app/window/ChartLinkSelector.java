package app.window;

public class ChartLinkSelector extends javafx.scene.layout.HBox {
}
