/*
 * Puts a JavaFX TextArea over the chart at a figure's position so the user can type its text, then
 * writes the text back when editing ends. The constructor records the graph, the figure, a minimum
 * size and an optional undo state. show converts canvas coordinates to screen coordinates, and
 * showAt builds the text area and places it on the active DecoratedStage. commit is triggered by
 * focus loss, plain Enter or Escape, and does its work only once.
 */
package app.chart.tools;

import app.ui.fonts.UIUtil;
import com.melsanex.platform.ui.draw.Undo.UndoState;
import app.window.DecoratedStage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.shape.CalloutShape;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class TextEditor {
	private Figure figure;
	private TextArea textArea;
	private Graph graph;
	/**
	 * Guards commit, which focus loss can call again after Enter or Escape has already called it.
	 */
	private boolean finished = false;
	private UndoState onFinish;
	private int width, height;
	private DecoratedStage canvas;
	private String text = "";
	
	public TextEditor(Graph graph, Figure figure, Rectangle2D pNt, UndoState onFinish) {
		this.graph = graph;
		this.figure = figure;
		this.onFinish = onFinish;
		if (pNt != null) {
			width = (int)pNt.getWidth();
			height = (int)pNt.getHeight();
		}
		// The active stage must be a DecoratedStage, since the text area is shown on it.
		canvas = (DecoratedStage)UIUtil.getActiveStage();
	}
	
	public TextEditor(Graph graph, Figure figure, UndoState onFinish) {
		this(graph, figure, null, onFinish);
		// The minimum size is the figure's bounds plus a margin scaled to the font.
		Rectangle2D bounds = figure.getBounds();
		width = (int)bounds.getWidth() + UIUtil.scaleToFont(20);
		height = (int)bounds.getHeight() + UIUtil.scaleToFont(15);
	}
	
	public void show(Point2D p, String text) {
		this.text = text;
		// p is in the graph canvas's local coordinates.
		javafx.geometry.Point2D pnt = graph.getCanvas().localToScreen(p.getX(), p.getY());
		showAt(pnt.getX(), pnt.getY());
	}
	
	public void show(Point2D p) {
		show(p, null);
	}
	
	public void showAt(double x, double y) {
		// A small font-scaled offset of 2 and 6 from the given screen point.
		final double x1 = x + UIUtil.scaleToFont(2);
		final double y1 = y + UIUtil.scaleToFont(6);
		
		textArea = new TextArea();
		// A text drawing (a callout) has no shape: its font and text are its settings'
		boolean drawing = figure.getShape() == null;
		// The font is taken from the callout shape, from the text box drawing, or else from the
		// figure's shape, in that order.
		java.awt.Font font = figure instanceof CalloutShape ? ((CalloutShape)figure).getFont() : drawing ? ((chart.callout.TextBoxDrawing)figure).getFont() : figure.getShape().getFont();
		textArea.setFont(UIUtil.toFxFont(font));
		// The text is the explicit one if given, else the drawing's text attribute (empty for
		// null), else the definition's default text.
		String txt = text != null ? text : drawing ? java.util.Objects.toString(figure.getAttributes().getText(), "") : figure.getDataDefinition().getDefaultText();
		int w = (int)UIUtil.getMaxLineWidth(txt, textArea.getFont()) + UIUtil.scaleToFont(20);
		// The size only grows, never dropping below the constructor's minimum.
		if (w > width) width = w;
		int h = (int)UIUtil.getTextHeight(txt, textArea.getFont()) + UIUtil.scaleToFont(20);
		if (h > height) height = h;
		textArea.setPrefSize(width, height);
		textArea.setText(txt);
		// The caret moves to the end only when non-blank text was passed in.
		if (!CollectionUtil.isBlank(text)) {
			textArea.positionCaret(txt.length());
		}
		
		textArea.focusedProperty().addListener(((value, oldValue, newVal) -> { if (!newVal) { commit(); } }));
		// A filter, so Return is taken before the text area puts its line break in
		textArea.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ENTER) {
				if (e.isAltDown() || e.isShiftDown() || e.isControlDown() || e.isMetaDown()) {
					// Enter with any modifier inserts a CRLF line break instead of committing.
					textArea.insertText(textArea.getCaretPosition(), "\r\n");
					e.consume();
				}
				else {
					e.consume();
					commit();
				}
			}
			else if (e.getCode() == KeyCode.ESCAPE) {
				// Escape also commits, keeping what was typed.
				commit();
			}
		});
		
		textArea.textProperty().addListener(((value, oldValue, newValue) -> {
			// The area grows while typing but never shrinks. Height uses a margin of 10 here,
			// against 20 at first display.
			float h1 = UIUtil.getTextHeight(newValue, textArea.getFont()) + UIUtil.scaleToFont(10);
			float w1 = UIUtil.getMaxLineWidth(newValue, textArea.getFont()) + UIUtil.scaleToFont(20);
			if (h1 > height) textArea.setPrefHeight(h1);
			if (w1 > width) textArea.setPrefWidth(w1);
		}));
		
		canvas.showNodeAt(textArea, Math.rint(x1), Math.rint(y1));
		textArea.requestFocus();
		UIUtil.requestFocusLater(textArea);
	}
	
	public TextArea getTextArea() {
		return textArea;
	}
	
	void commit() {
		if (finished) return;
		
		String txt = textArea.getText();
		// With blank text, the figure is neither added nor relabelled.
		if (!CollectionUtil.isBlank(txt)) {
			// A new text (the text tool's) goes on the graph once it has one; a figure already
			// there stays as it is
			graph.addNewFigure(figure);
			figure.commitBounds();
			figure.setLabel(txt);
			graph.enableBaseAndTitle();
			graph.refreshFigure(figure);
		}
		
		// The stage content is restored before finished is set.
		canvas.restoreContent();
		finished = true;
		graph.repaint();
		graph.refresh();
		
		if (figure != null) {
			graph.select(figure, true);
		}
		// The undo state is ended and added to the model only when one was given.
		if (onFinish != null) {
			onFinish.end();
			graph.getDataModel().addUndoState(onFinish);
		}
		graph.requestFocus();
	}
}
