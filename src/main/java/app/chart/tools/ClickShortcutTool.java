/*
 * Turns a modified mouse click on a chart graph into a quick drawing: a horizontal or vertical
 * line, a price or time guide, or a text callout. Which of these is drawn depends on the shortcut
 * the settings give to Alt, to Shift or to the plain modified click. mouseClicked, mouseMoved and
 * getCursorFor each ask isShortcutActive first. When it says no, or no supported shortcut applies,
 * the event goes to the selection behaviour inherited from SelectionTool. mouseMoved keeps
 * snapTarget current, so each add method places its figure at the snapped point instead of the raw
 * pointer position.
 */
package app.chart.tools;

import app.config.DataModel;
import app.config.KeyActionHandler;
import app.config.LineDefinition;
import com.melsanex.platform.common.AppSettings;
import app.ui.fonts.UIUtil;

import chart.callout.AnnotationCallout;
import chart.callout.BalloonCallout;
import chart.callout.BoxCallout;
import chart.callout.CurlyAnnotationCallout;
import chart.callout.LineCallout;
import chart.callout.NoteCallout;
import chart.callout.TextCallout;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.Enums.ClickShortcut;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.LineType;
import com.melsanex.platform.common.ShortcutSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.List;

public class ClickShortcutTool extends SelectionTool	{
	
	public ClickShortcutTool(CompositeGraph chart) {
		super(chart);
	}
	
	@Override
	protected boolean allowsSnap() {
		// Returns false. snapTarget is set instead by this class's own mouseMoved, and only while
		// a shortcut is active.
		return false;
	}
	
	@Override
	public void mouseClicked(javafx.scene.input.MouseEvent e) {
		if (isShortcutActive(e)) {
			ClickShortcut cs = ClickShortcut.NO_ACTION;
			// Alt wins over Shift: with both held, the Alt shortcut is used. With neither, the
			// plain click shortcut applies, which isShortcutActive ties to Ctrl (Meta on Mac).
			if (e.isAltDown()) cs = ShortcutSettings.getAltShortcut();
			else if (e.isShiftDown()) cs = ShortcutSettings.getShiftShortcut();
			else cs = ShortcutSettings.getClickShortcut();
			
			// A null or unsupported shortcut, or one outside the switch such as NO_ACTION, falls
			// through to the selection click below. Each handled case returns, so
			// super.mouseClicked is skipped.
			if (cs != null && cs.isSupported()) {
				switch (cs) {
					case HORIZONTAL_LINE: addHorizontalLine(e); return;
					case VERTICAL_LINE: addVerticalLine(e); return;
					case PRICE_GUIDE: addPriceGuide(e); return;
					case TIME_GUIDE: addTimeGuide(e); return;
					case TEXT:
					case NOTE:
					case ANNOTATION:
					case CURLY_ANNOTATION:
					case BOX_CALLOUT:
					case BALLOON_CALLOUT:
					case LINE_CALLOUT:
						addAnnotation(cs, e); return;
					default: break;
				}
			}
		}
		
		super.mouseClicked(e);
	}
	
	private void addHorizontalLine(javafx.scene.input.MouseEvent e) {
		// Event coordinates are truncated to whole pixels, and a snap target found by mouseMoved
		// replaces them.
		java.awt.geom.Point2D p = new java.awt.Point((int)e.getX(), (int)e.getY());
		if (snapTarget != null) p = snapTarget.getPoint();
		Graph graph = (Graph)getGraphAt(e);
		
		// The line spans the chart width less a 20-pixel margin on each side, at the click's
		// height. For example, chart bounds x=0 and width 800 give pixel x from 20 to 780; both
		// ends are then stored as data points, not pixels.
		java.awt.geom.Point2D start = pointAt(graph.getChartBounds().x + 20, p.getY());
		java.awt.geom.Point2D end = pointAt(graph.getChartBounds().getMaxX() - 20, p.getY());
		
		LineDefinition def = new LineDefinition(graph.toDataPoint(start), graph.toDataPoint(end), LineType.HORIZONTAL);
		def.setComponent("component;hline_shortcut");
		// With no owner and both visible and selectable set, the line can be picked and edited
		// after it is created.
		def.setOwner((Object)null);
		def.setVisible(true);
		def.setSelectable(true);

		DataModel model = graph.getDataModel();
		// The definition is added between beginUpdate and endUpdate, the same bracket each add
		// method here uses on the model.
		model.beginUpdate();
		model.addDefinition(def);
		model.endUpdate();
	}
	
	private void addVerticalLine(javafx.scene.input.MouseEvent e) {
		java.awt.geom.Point2D p = new java.awt.Point((int)e.getX(), (int)e.getY());
		if (snapTarget != null) p = snapTarget.getPoint();
		Graph graph = (Graph)getGraphAt(e);
		
		// Same scheme as the horizontal line, but spanning the chart height with a 10-pixel margin
		// at top and bottom.
		java.awt.geom.Point2D start = pointAt(p.getX(), graph.getChartBounds().y + 10);
		java.awt.geom.Point2D end = pointAt(p.getX(), graph.getChartBounds().getMaxY() - 10);
		
		LineDefinition def = new LineDefinition(graph.toDataPoint(start), graph.toDataPoint(end), LineType.VERTICAL);
		def.setComponent("component;vline_shortcut");
		def.setOwner((Object)null);
		def.setVisible(true);
		def.setSelectable(true);

		DataModel model = graph.getDataModel();
		model.beginUpdate();
		model.addDefinition(def);
		model.endUpdate();
	}
	
	private void addPriceGuide(javafx.scene.input.MouseEvent e) {
		java.awt.geom.Point2D p = new java.awt.Point((int)e.getX(), (int)e.getY());
		if (snapTarget != null) p = snapTarget.getPoint();
		Graph graph = (Graph)getGraphAt(e);
		
		// pick a random key that is not used yet on this graph
		String key = "" + CollectionUtil.randomInt(0, 10000);
		while (graph.hasHorizontalRule(key)) key = "" + CollectionUtil.randomInt(0, 10000);
		// The guide stores the price under the click's y, together with the unique key chosen
		// above.
		double p1 = graph.getPriceForY(p.getY());
		KeyActionHandler kah = new KeyActionHandler(key, p1);
		
		DataModel model = graph.getDataModel();
		model.beginUpdate();
		model.addDefinition(kah);
		model.endUpdate();
	}
	
	private void addTimeGuide(javafx.scene.input.MouseEvent e) {
		java.awt.geom.Point2D p = new java.awt.Point((int)e.getX(), (int)e.getY());
		if (snapTarget != null) p = snapTarget.getPoint();
		Graph graph = (Graph)getGraphAt(e);
		
		// The same key search as the price guide: a new number is drawn until hasHorizontalRule no
		// longer reports it.
		String key = "" + CollectionUtil.randomInt(0, 10000);
		while (graph.hasHorizontalRule(key)) key = "" + CollectionUtil.randomInt(0, 10000);
		// The time is read from the panel's main graph at the click's x, while the guide itself
		// goes into the clicked graph's model.
		long t = panel.getMainGraph().getTimeForX(p.getX());
		KeyActionHandler kah = new KeyActionHandler(key, t);
		// Unlike the price guide, the time guide's label is hidden.
		kah.setLabelVisible(false);
		
		DataModel model = graph.getDataModel();
		model.beginUpdate();
		model.addDefinition(kah);
		model.endUpdate();
	}
	
	private void addAnnotation(ClickShortcut cs, javafx.scene.input.MouseEvent e) {
		java.awt.geom.Point2D p = new java.awt.Point((int)e.getX(), (int)e.getY());
		if (snapTarget != null) p = snapTarget.getPoint();
		Graph graph = (Graph)getGraphAt(e);
		
		TextCallout callout = null;
		// mouseClicked only calls this for the seven callout cases; the default branch falls back
		// to a plain TextCallout.
		switch (cs) {
			case NOTE: callout = new NoteCallout(graph); break;
			case TEXT: callout = new TextCallout(graph); break;
			case ANNOTATION: callout = new AnnotationCallout(graph); break;
			case CURLY_ANNOTATION: callout = new CurlyAnnotationCallout(graph); break;
			case BOX_CALLOUT: callout = new BoxCallout(graph); break;
			case BALLOON_CALLOUT: callout = new BalloonCallout(graph); break;
			case LINE_CALLOUT: callout = new LineCallout(graph); break;
			default: callout = new TextCallout(graph); break;
		}
		
		// Starts with a 100x50 box centred on the click. For example, a click at (300,200) gives a
		// top-left corner of (250,175).
		java.awt.Rectangle r = new java.awt.Rectangle((int)p.getX() - 50, (int)p.getY() - 25, 100, 50);
		Insets padding = callout.getPadding();
		// The corner moves left by the left padding and up by the top padding; the size stays the
		// same.
		r.setRect(r.getX() - padding.left, r.getY() - padding.top, r.getWidth(), r.getHeight());
		
		// The comment font from the settings is applied before measuring, so the minimum size
		// below is based on that font.
		if (AppSettings.getCommentFont() != null) {
			callout.getCallout().setFont(AppSettings.getCommentFont());
		}
		FontMetrics fm = UIUtil.getFontMetrics(callout.getFont());
		int txtHeight = fm.getHeight();
		int txtWidth = fm.stringWidth("X");
		// The box grows to at least one line height and the width of "X". Starting from 100x50,
		// this only matters for fonts larger than that.
		r.setRect(r.getX(), r.getY(), Math.max(r.getWidth(), txtWidth), Math.max(r.getHeight(), txtHeight));
		double minX = r.getX();
		double minY = r.getY();
		// This one chart point is both the callout's location and the place where the editor
		// opens.
		Point2D pnt = pointAt(minX, minY);
		callout.setLocation(pnt);
		
		// Padding is added back on both sides. For example, padding of 5 all round turns 100x50
		// into 110x60.
		callout.setSize(r.getWidth() + padding.left + padding.right, r.getHeight() + padding.top + padding.bottom);
		graph.refresh();
		graph.repaint();
		
		// The callout is not on the graph yet: TextEditor.commit adds it only if non-blank text is
		// entered. With a null undo state, nothing is recorded for undo.
		TextEditor textEdit = new TextEditor(graph, callout, r, null);
		textEdit.show(pnt);
		
		endClick();
	}
	
	@Override
	public void mouseMoved(javafx.scene.input.MouseEvent e) {
		super.mouseMoved(e);
		// While mode is 2, the snap target is left as it was.
		if (mode != 2 && isShortcutActive(e)) {
			snapTarget = findSnapTarget(e);
		}
	}
	
	@Override
	public FxCursor getCursorFor(javafx.scene.input.MouseEvent e) {
		// Uses the same modifier priority as mouseClicked, so the cursor shows what a click would
		// create.
		if (isShortcutActive(e)) {
			if (e.isAltDown()) { return getShortcutCursor(e, ShortcutSettings.getAltShortcut()); }
			else if (e.isShiftDown()) { return getShortcutCursor(e, ShortcutSettings.getShiftShortcut()); }
			else { return getShortcutCursor(e, ShortcutSettings.getClickShortcut()); }
		}
		else return super.getCursorFor(e);
	}
	
	private FxCursor getShortcutCursor(javafx.scene.input.MouseEvent e, ClickShortcut cs) {
		if (cs != null && cs.isSupported()) {
			switch (cs) {
				// Horizontal line and price guide share one cursor; vertical line and time guide
				// share another.
				case HORIZONTAL_LINE:
				case PRICE_GUIDE: return Cursor.HLINE_CURSOR;
				case VERTICAL_LINE:
				case TIME_GUIDE: return Cursor.VLINE_CURSOR;
				case TEXT: return Cursor.TEXT_CURSOR;
				case NOTE: return Cursor.NOTE_CURSOR;
				case ANNOTATION: return Cursor.ANNOTATION_CURSOR;
				case CURLY_ANNOTATION: return Cursor.CURLY_ANNOTATION_CURSOR;
				case BOX_CALLOUT: return Cursor.BOX_CALLOUT_CURSOR;
				case BALLOON_CALLOUT: return Cursor.BALLOON_CALLOUT_CURSOR;
				case LINE_CALLOUT: return Cursor.LINE_CALLOUT_CURSOR;
				default: return super.getCursorFor(e);
			}
		}
		else return super.getCursorFor(e);
	}
	
	/**
	 * Returns false when the pointer is not over a Graph, or when a held Shift, Alt or Ctrl/Meta
	 * maps to NO_ACTION.
	 */
	protected boolean isShortcutActive(javafx.scene.input.MouseEvent e) {
		if (!(getGraphAt(e) instanceof Graph)) return false;			
		if (e.isShiftDown()) {
			if (ShortcutSettings.getShiftShortcut() == ClickShortcut.NO_ACTION) return false;
		}
		if (e.isMetaDown() || e.isControlDown()) {
			if (e.isAltDown()) {
				if (ShortcutSettings.getAltShortcut() == ClickShortcut.NO_ACTION) return false;
			}
			else if (ShortcutSettings.getClickShortcut() == ClickShortcut.NO_ACTION) return false;
		}
		
		// Shift or the platform command key (Meta on Mac, Control elsewhere) must be down. Alt
		// alone, or no modifier, never starts a shortcut.
		if (CollectionUtil.isMac()) {
			if (!e.isShiftDown() && !e.isMetaDown() && !(e.isMetaDown() && e.isAltDown())) return false;
		}
		else {
			if (!e.isShiftDown() && !e.isControlDown() && !(e.isControlDown() && e.isAltDown())) return false;
		}

		java.awt.Point p = new java.awt.Point((int)e.getX(), (int)e.getY());
		Graph graph = (Graph)getGraphAt(e);
		// Clicks on a main panel point, on the time axis or on a selectable figure are left to
		// normal selection, so existing figures can still be picked with modifiers held.
		if (graph.isMainPanelPoint(p) || graph.isOnTimeAxis(p)) return false;
		List<Figure> figs = graph.findSelectableAt(p, true);
		if (!CollectionUtil.isEmpty(figs)) return false;

		return true;
	}
}
