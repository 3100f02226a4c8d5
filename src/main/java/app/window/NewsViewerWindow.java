package app.window;

public class NewsViewerWindow extends DecoratedStage {
}
