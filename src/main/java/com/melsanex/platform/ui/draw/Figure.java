/*
 * Keeps a drawable figure tied to its DataBean model and an optional TextShape, laying the shape
 * out inside the area with padding and keeping linked resize points in step. Bounds flow two ways:
 * setBounds and setLabel lay out the shape and then grow the area around it through updateBounds,
 * while resizeTo sizes the area and fits the shape inside it. A drag runs setStartPoint, then
 * startDrag for each pointer move, then applyDrag, with paint drawing a shifted copy while dragged
 * is set. Resizing and undo share saveUndoState and commitUndoState, which hand finished states to
 * the host's model.
 */
package com.melsanex.platform.ui.draw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.fonts.UIUtil;
import com.melsanex.platform.databean.DataBean;
import app.figure.DataDefinition;
import com.melsanex.platform.ui.draw.Undo.UndoState;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.BarSizeUtil;
import javafx.scene.control.ContextMenu;

public abstract class Figure extends Drawable {

    private DataBean model;
    private TextShape shape;
    protected boolean selected = false;
    protected boolean active = false;
    /**
     * Space between the area and the shape on each side; updateBounds adds it around the shape,
     * and getInnerBounds and updateResizePoints take it off again.
     */
    private Insets padding = new Insets(6, 6, 6, 6);
    /**
     * Area top left minus the pointer position; startDrag adds it back to the pointer so the
     * figure keeps its place relative to the pointer.
     */
    protected Point2D offset = pointAt(0, 0);
    /**
     * Position and size of the copy drawn during a drag; applyBounds keeps its size in step with
     * the area and startDrag sets its position.
     */
    protected Rectangle2D dragBounds = new Rectangle2D.Double(0, 0, 0, 0);
    private Rectangle2D resizeStartBounds = null;
    /**
     * While true, paint also draws the figure at the drag bounds; startDrag sets it and cancelDrag
     * clears it.
     */
    private boolean dragged = false;
    protected boolean dragStarted = false;
    protected boolean moving = false;
    private boolean resizing = false;
    protected List resizePoints;
    private Dimension minSize = new Dimension(0, 0);
    /**
     * Pending undo states keyed by figure ID; null when nothing is pending.
     */
    protected Map undoStates;

    public Figure(FigureHost service) {
        this(new DataBean(), service);
    }

    public Figure(DataBean drawing, FigureHost service) {
        super(service);
        model = drawing;
        // Only models that report a shape get a TextShape; the shape methods below return early or
        // fall back to the area when it is null.
        if (model.hasShape()) shape = new TextShape((DataDefinition)model.getDefinition());
        // A model without an ID is added to the host's model here; with a null host this step is
        // skipped.
        if (model.getId() == null && service != null) {
            service.getModel().add(model);
        }
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        // Resize points are destroyed before the list is dropped; afterwards getID returns null
        // because the model is gone.
        if (resizePoints != null) {
            for (ResizePoint rp : (List<ResizePoint>) resizePoints)
                rp.destroy();
        }
        resizePoints = null;
        model = null;
        if (shape != null) shape.destroy();
        shape = null;
        padding = null;
        dragBounds = null;
        offset = null;
        resizeStartBounds = null;
        undoStates = null;
    }

    public Object getID() {
        return model == null ? null : model.getId();
    }

    public void onCreate() {
    }

    public void onSelect() {
    }

    public void onDeselect() {
    }

    public void onRemove() {
    }

    public Long getParentId() {
        return null;
    }

    public void setSelected(boolean selected) {
        boolean oldValue = this.selected;
        this.selected = selected;
        // Any call clears the active flag, but only a real change of the selected flag repaints.
        active = false;
        if (oldValue != this.selected) refresh();
    }

    public final boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        boolean oldValue = this.active;
        this.active = active;
        // Activating also selects, so setActive(true) on an unselected figure leaves both flags
        // true with a single refresh; deactivating keeps the selection.
        if (this.active) selected = true;
        if (oldValue != this.active) refresh();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isMovable() {
        return true;
    }

    public boolean canHandle(BaseSettings settings) {
        return !isHidden();
    }

    public boolean isEditable() {
        return model == null ? false : model.isEditable();
    }

    public boolean isHidden() {
        return model == null ? false : model.isHidden();
    }

    public void setDragBounds(Rectangle2D r) {
        // Stored as a clone, so later changes to the caller's rectangle don't move the drag copy.
        dragBounds = r == null ? null : (Rectangle2D) r.clone();
    }

    public Rectangle2D getDragBounds() {
        return dragBounds;
    }

    public void setLabel(String label) {
        TextShape shape = this.shape;
        if (shape == null) return;
        shape.setText(label);
        // Layout is refreshed and applied before updateBounds, which reads the shape bounds to
        // size the area around them.
        shape.refreshLayout();
        shape.applyLayout();
        updateBounds();
    }

    public Rectangle2D getBounds() {
        // Without a shape (or its bounds) the area bounds are used instead.
        TextShape shape = this.shape;
        Rectangle2D sbounds = shape == null ? null : shape.getShapeBounds();
        if (sbounds == null) return getAreaBounds();
        return sbounds;
    }

    public void setBounds(Rectangle2D r) {
        if (r != null) setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public void setBounds(double x, double y, double w, double h) {
        Rectangle2D bounds = getBounds();
        // Setting the current bounds again does nothing, so no layout or resize point update runs.
        if (x == bounds.getX() && y == bounds.getY() && w == bounds.getWidth() && h == bounds.getHeight()) return;
        // A figure without a shape has its area as its bounds
        if (shape == null) {
            // Sets the area directly, so applyBounds and its minimum size are not applied here.
            getArea().setRect(x, y, w, h);
            return;
        }

        shape.setBounds(x, y, w, h);

        shape.refreshLayout();
        // The area is copied before updateBounds changes it, so linked resize points get the area
        // as it was before this call.
        Rectangle2D rect = (Rectangle2D) getAreaBounds().clone();
        updateBounds();
        if (resizePoints != null) for (ResizePoint rp : (List<ResizePoint>) resizePoints)
            if (rp.isLinked()) rp.setBounds(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }

    protected void updateResizePoints(Rectangle2D oldBounds) {
        DataBean target = model;
        if (target == null || !target.hasShape()) return;
        TextShape shape = this.shape;
        Insets p = this.padding;
        if (shape == null || p == null) return;
        Point2D loc = getLocation();
        Rectangle2D area = getAreaBounds();

        // Fits the shape inside the area less padding: an area at (0, 0) sized 112 by 62 with
        // padding 6 gives shape bounds (6, 6, 100, 50).
        shape.setBounds(loc.getX() + p.left + 0, loc.getY() + p.top + 0, area.getWidth() - (p.left + p.right),
                area.getHeight() - (p.top + p.bottom));

        shape.refreshLayout();

        // The shape is laid out even when there are no resize points to update.
        if (CollectionUtil.isEmpty(resizePoints)) return;
        for (ResizePoint rp : (List<ResizePoint>) resizePoints) {
            // Linked points are given the bounds from before the resize
            if (rp.isLinked()) rp.setBounds(oldBounds.getX(), oldBounds.getY(), oldBounds.getWidth(), oldBounds.getHeight());
        }
    }

    public Dimension getMinSize() {
        return minSize;
    }

    protected void setMinSize(int w, int h) {
        minSize.setSize(w, h);
    }

    protected void updateBounds() {
        Rectangle2D bounds = getBounds();
        // Grows the area by the padding around the shape bounds: shape (10, 10, 100, 50) with
        // padding 6 gives an area of (4, 4, 112, 62), which applyBounds then clamps to the minimum
        // size.
        applyBounds(bounds.getX() - padding.left, bounds.getY() - padding.top, bounds.getWidth() + padding.left + padding.right, bounds.getHeight() + padding.top + padding.bottom);
    }

    public TextShape getShape() {
        return shape;
    }

    public Insets getPadding() {
        return padding;
    }

    public void setPadding(int left, int right, int top, int bottom) {
        padding.left = left;
        padding.right = right;
        padding.top = top;
        padding.bottom = bottom;
    }

    protected Rectangle2D getInnerBounds() {
        Rectangle2D bounds = getAreaBounds();
        // Builds a new rectangle on each call, so callers may change the result without affecting
        // the figure.
        return new Rectangle2D.Double(bounds.getX() + padding.left, bounds.getY() + padding.top, bounds.getWidth() - (padding.left + padding.right),
                bounds.getHeight() - (padding.top + padding.bottom));
    }

    @Override
    public void translate(double deltaX, double deltaY) {
        Rectangle2D oldBounds = getAreaBounds();
        // The shape shift is the given x and y less the area's position read before
        // super.translate runs: given (150, 80) with the area at (100, 50), the shape moves by
        // (50, 30).
        double bx = deltaX - oldBounds.getX();
        double by = deltaY - oldBounds.getY();

        super.translate(deltaX, deltaY);

        // Need to fix the shape bounds offset so they move as well.
        if (shape != null && model != null && model.hasShape()) {
            Rectangle2D bounds = shape.getShapeBounds();
            if (bounds != null)
                shape.setLocation(bounds.getX() + bx, bounds.getY() + by);
        }
    }

    public FxCursor getHandleAt(Point p) {
        return null;
    }

    public void updateOffset(double px, double py) {
        Rectangle2D bounds = getAreaBounds();
        // Area x 100 with the pointer at x 130 gives an offset x of -30.
        if (offset != null) offset.setLocation(bounds.getX() - px, bounds.getY() - py);
    }

    public Point2D getOffset() {
        return offset;
    }

    protected void setOffset(double x, double y) {
        if (offset != null) offset.setLocation(x, y);
    }

    public void moveBy(double deltaX, double deltaY) {
        // Visible figures fire their old area first and refresh after the move, so both the old
        // and the new place are repainted.
        if (isVisible()) commitBounds();
        translate(deltaX, deltaY);
        if (isVisible()) refresh();
    }

    public void onPress(Point p) {
    }

    public void onDrag(Point p) {
    }

    public void onRelease(Point p) {
    }

    public void onClick(Point p) {
    }

    public void refresh() {
        if (isVisible() && isShown()) fireBoundsChanged(getAreaBounds());
    }

    protected void fireBoundsChanged(Rectangle2D r) {
        DataBean model = this.model;
        FigureHost service = getHost();

        // Nothing happens without a host or a model; a registered model also has the figure added
        // to the host before the repaint.
        if (service == null || model == null) return;

        if (model.isRegistered()) service.addFigure(this);
        service.repaint(r);
    }

    @Override
    public synchronized void paint(Graphics2D g) {
        if (isSuppressed() || !isShown()) return;
        // Paint failures are printed and swallowed, so the drag copy below still draws.
        if (isVisible() && intersectsClip(g)) {
            try {
                paintContents(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The drag copy is drawn even when the figure itself is not visible or lies outside the
        // clip.
        if (dragged) {
            try {
                paintAt(g, pointAt(dragBounds.getX(), dragBounds.getY()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void commitBounds() {
        // boundsFiring is reset in the finally block, so it is cleared even when firing throws.
        boundsFiring = true;
        try {
            fireBoundsChanged(getAreaBounds());
        } finally {
            boundsFiring = false;
        }
    }

    public boolean isDrawable() {
        return true;
    }

    public void snapshot() {
        saveUndoState();
    }

    public void startDrag(Point2D p) {
        moving = true;
        if (dragStarted) dragged = false;
        else {
            dragStarted = true;
        }
        // The drag position is the pointer plus the offset, the figure's top left from the press
        // (setStartPoint), so the figure keeps its place under the pointer.
        dragBounds.setRect(p.getX() + offset.getX(), p.getY() + offset.getY(), dragBounds.getWidth(), dragBounds.getHeight());
        dragged = true;
    }

    public boolean isMoving() {
        return moving;
    }

    /** The press that may start a drag: the figure keeps its place from the pointer, so it moves with it. */
    @Override
    public void setStartPoint(int x, int y) {
        super.setStartPoint(x, y);
        updateOffset(x, y);
    }

    /** The drop: the figure goes where its dragged copy is (the drag bounds' top left), and the copy goes. */
    @Override
    public void applyDrag() {
        // Only a drag that is still moving is applied; cancelDrag then clears both flags either
        // way.
        if (moving) finishDrag();
        cancelDrag();
    }

    public void cancelDrag() {
        dragged = false;
        moving = false;
    }

    public void finishDrag() {
        // Passes the drag copy's top left to translate, which moves the shape by its difference
        // from the current area position.
        translate(dragBounds.getX(), dragBounds.getY());
        moving = false;
    }

    public void saveUndoState() {
        // Only one state is kept, so a new save drops any earlier uncommitted one; getHost() must
        // not be null here.
        if (undoStates == null) undoStates = new LinkedHashMap<>();
        else undoStates.clear();
        undoStates.put(getID(), new UndoState(getModel(), getHost().getModel(), false));
    }

    public void commitUndoState() {
        if (CollectionUtil.isEmpty(undoStates)) return;
        Iterator<?> iter = undoStates.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            UndoState state = (UndoState) undoStates.get(key);
            if (state == null) continue;
            // Each state is ended and handed to the host's model, then the map is dropped; a
            // commit without a prior save does nothing.
            state.end();
            getHost().getModel().add(state);
        }
        clearUndoState();
    }

    public void clearUndoState() {
        if (undoStates != null) {
            undoStates.clear();
            undoStates = null;
        }
    }

    public void paintSelection(Graphics2D g) {
        if (isSuppressed() || !isVisible() || !isShown() || !intersectsClip(g)) return;
        // Only selected figures paint their resize handles.
        if (selected) {
            try {
                paintBody(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void paintBody(Graphics2D g) {
        if (isSuppressed()) return;
        paintResizePoints(g);
    }

    protected void paintAt(Graphics2D g, Point2D p) {
        if (isSuppressed()) return;
        Rectangle2D bounds = getAreaBounds();
        double ptX = p.getX();
        double ptY = p.getY();
        // Shifts the graphics by the gap between p and the area top left: an area at (100, 50) and
        // p at (130, 70) give (30, 20); the shift is undone after painting.
        double deltaX = ptX - bounds.getX();
        double deltaY = ptY - bounds.getY();
        g.translate(deltaX, deltaY);
        paintAll(g);
        g.translate(-deltaX, -deltaY);
    }

    protected void paintAll(Graphics2D g) {
        if (isSuppressed()) return;
        paintContents(g);
        paintSelection(g);
    }

    @Override
    public void resizeTo(double x, double y, double width, double height) {
        // The old area is copied before applyBounds changes it, so linked resize points get the
        // previous bounds.
        Rectangle2D oldBounds = (Rectangle2D) getAreaBounds().clone();
        applyBounds(x, y, width, height);
        updateResizePoints(oldBounds);
    }

    protected void applyBounds(double x, double y, double width, double height) {
        // Width and height never fall below minSize: with minSize 20 by 20, a request for 10 by 40
        // becomes 20 by 40.
        width = Math.max(width, minSize.width);
        height = Math.max(height, minSize.height);

        // Outside a drag the offset centres the figure on the pointer, for example (-40, -20) for
        // an 80 by 40 area, and the drag copy takes the new size; during a move both are left
        // alone so the copy keeps its place.
        if (!moving) {
            setOffset(-1.0 * width / 2, -1.0 * height / 2);
            if (dragBounds != null) dragBounds.setRect(dragBounds.getX(), dragBounds.getY(), width, height);
        }

        super.resizeTo(x, y, width, height);
    }

    public boolean isResizable() {
        return true;
    }

    public ResizePoint findResizePointAt(Point2D p) {
        if (resizePoints == null) return null;
        // Hidden points are skipped, and the first visible point in list order that contains p is
        // returned.
        for (ResizePoint rp : (List<ResizePoint>) resizePoints) {
            if (!rp.isVisible()) continue;
            if (rp.contains(p)) return rp;
        }
        return null;
    }

    public List getResizePoints() {
        return resizePoints;
    }

    @Override
    public String toString() {
        // Most figures have no data definition (their model's is null): they show under their class
        DataDefinition def = getDataDefinition();
        String name = def == null ? null : def.getName();
        if (!CollectionUtil.isNullOrEmpty(name)) return name;
        return super.toString();
    }

    public boolean isHitAt(Point p) {
        return true;
    }

    /**
     * Can be overridden by subclasses to add contextual menu items
     */
    public void populateContextMenu(ContextMenu menu, Point position) {
    }

    public boolean canMove() {
        return true;
    }

    public boolean canResize() {
        return true;
    }

    public boolean canDelete() {
        return true;
    }

    public boolean canEdit() {
        return true;
    }

    public boolean isTransient() {
        return false;
    }

    public void addResizePoint(ResizePoint p) {
        if (resizePoints == null) resizePoints = new ArrayList<>(1);
        resizePoints.add(p);
    }

    public void removeResizePoint(ResizePoint p) {
        if (resizePoints == null) return;
        resizePoints.remove(p);
    }

    protected void paintResizePoints(Graphics2D g) {
        if (resizePoints == null) return;
        for (ResizePoint rp : (List<ResizePoint>) resizePoints) {
            if (!rp.isVisible()) continue;
            rp.paintHandle(g);
        }
    }

    protected void paintResizePointOutlines(Graphics2D g) {
        if (resizePoints == null) return;
        for (ResizePoint rp : (List<ResizePoint>) resizePoints) {
            if (!rp.isVisible()) continue;
            rp.paint(g);
        }
    }

    public void onResizeStart(ResizePoint p) {
        resizing = true;
        // The starting area is copied and an undo state is saved before any resize step;
        // onResizeEnd clears only the flag and keeps these bounds.
        resizeStartBounds = (Rectangle2D) getAreaBounds().clone();
        saveUndoState();
    }

    public void onResize(ResizePoint p) {
    }

    public void onResizeEnd(ResizePoint p) {
        resizing = false;
    }

    public boolean isResizing() {
        return resizing;
    }

    protected Rectangle2D getResizeStartBounds() {
        return resizeStartBounds;
    }

    @Override
    protected void moveResizePoints(double newX, double newY) {
        if (resizePoints == null) return;
        // Every point is moved, whether visible or not.
        for (ResizePoint rp : (List<ResizePoint>) resizePoints)
            rp.relocate(newX, newY);
    }

    @Override
    protected void setResizePointBounds(double x, double y, double w, double h) {
        if (resizePoints == null) return;
        for (ResizePoint rp : (List<ResizePoint>) resizePoints)
            rp.setBounds(x, y, w, h);
    }

    public DataBean getModel() {
        return model;
    }

    protected void setModel(DataBean model) {
        this.model = model;
    }

    /** The drawing settings of the figure's model, or null when it has none. */
    public app.config.ComponentSettings getAttributes() {
        return model instanceof app.config.ComponentSettings ? (app.config.ComponentSettings)model : null;
    }

    public DataDefinition getDataDefinition() {
        return (DataDefinition)model.getDefinition();
    }

    public void onLoad() {
    }

    public Figure copy() {
        Figure copy = (Figure) super.copyObject();
        // Always make a copy of the model vs having them point to the same instance
        copy.model = model.copy();

        if (shape != null) {
            copy.shape = shape.copy();
            // The shape copy is pointed at the copied model's definition, so it follows the new
            // model rather than the original's.
            copy.shape.setDefinition((DataDefinition)copy.model.getDefinition());
        }
        if (dragBounds != null) {
            copy.dragBounds = (Rectangle2D) dragBounds.clone();
        }
        if (resizePoints != null) {
            List<ResizePoint> pts = new ArrayList<>();
            for (ResizePoint rp : (List<ResizePoint>) resizePoints) {
                ResizePoint rpc = rp.copyObject();
                // Each point copy is owned by the new figure and keeps its place in the list
                // order.
                rpc.setOwner(copy);
                pts.add(rpc);
            }
            copy.resizePoints = pts;
        }
        if (offset != null) copy.offset = (Point2D) offset.clone();
        if (padding != null) copy.padding = (Insets) padding.clone();
        if (minSize != null) copy.minSize = new Dimension(minSize);
        // The copy starts unselected and inactive, with no pending undo states.
        copy.selected = false;
        copy.active = false;
        copy.undoStates = null;
        return copy;
    }

    protected ResizePoint findResizePoint(ResizePoint p) {
        // p must be in the list: otherwise indexOf gives -1 and get throws
        // IndexOutOfBoundsException.
        return (ResizePoint) resizePoints.get(resizePoints.indexOf(p));
    }

    protected void ensureResizePoints() {
        if (resizePoints == null) resizePoints = new ArrayList<>();
    }

    public Color fade(Color color) {
        return withAlpha(color, 70);
    }

    protected Color withAlpha(Color color, int value) {
        // Null and already translucent colours are returned unchanged; only fully opaque colours
        // get the scaled alpha.
        if (color == null) return color;
        if (color.getAlpha() < 255) return color;
        return UIUtil.withAlphaScaled(color, value);
    }

    protected static String format(String fmt, Object... args) {
        return BarSizeUtil.format(fmt, args);
    }

    @Override
    public Drawable copyObject() {
        // copyObject and clone both go through copy, so each of these paths copies the model as
        // well.
        return copy();
    }

    @Override
    public Object clone() {
        return copy();
    }
}
