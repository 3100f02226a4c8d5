package app.window;

public class TimeZoneCombo extends javafx.scene.layout.HBox {
}
