package com.melsanex.platform.ui.draw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.ui.draw.CanvasTools.Tool;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import com.melsanex.platform.ui.draw.Undo.UndoState;

/**
 * A canvas area holding two ordered figure lists: back figures mirror the backing model and are
 * indexed by ID, while front figures are added directly (for example by paste) and are not stored
 * in the model. Drawing order is back list then front list, so later entries paint on top.
 */
public abstract class DrawableArea implements FigureModels.ModelListener, Support.Destroyable, FigureHost {

  /** Construct a new DrawableArea with the give backing model */
  public DrawableArea(FigureModels.AreaModel model) {
    // The listener is registered before the canvas exists, so model callbacks arriving during
    // construction would see a null canvas.
    this.model = model;
    model.addListener(this);
    DrawingCanvas canvas = new DrawingCanvas(this);
    setCanvas(canvas);
  }

  public abstract boolean isInteractive();

  /** Returns the name of this area */
  public String getAreaName() {
    return "drawableArea";
  }

  /** Returns the bounds of this canvas */
  public Rectangle getBounds() {
    Bounds b = canvas.getBoundsInParent();
    return new Rectangle((int)b.getMinX(), (int)b.getMinY(), (int)b.getWidth(), (int)b.getHeight());
  }

  public boolean contains2(double x, double y) {
    return canvas.contains(x, y);
  }

  /** Returns the width of this canvas */
  public int getWidth() {
    return (int)canvas.getWidth();
  }

  /** Returns the height of this canvas */
  public int getHeight() {
    return (int)canvas.getHeight();
  }

  /** Returns the preferred height of this canvas */
  public int getPrefHeight() {
    return (int)canvas.getPrefHeight();
  }

  /** Returns the size of this canvas */
  public Dimension getSize() {
    return new Dimension(getWidth(),getHeight());
  }

  /** Request focus for this canvas */
  public void requestFocus() {
    canvas.requestFocus();
  }

  /** Returns if this canvas has focus */
  public boolean isFocused() {
    return canvas.isFocused();
  }

  /** Hook for subclasses when the pointer moves */
  protected void onPointerMoved(double x, double y) {
  }

  /** Update the whole canvas */
  public void repaintAll() {
    repaint(null);
  }

  /** Update the given area */
  public void repaint(Rectangle2D area) {
    if(destroyed) return;

    // While suspended, repaints are only recorded; the first request sets the pending bounds and
    // later ones widen them by union, and any null (full) request makes the pending repaint full
    // for the rest of the suspension.
    if(suspendCount > 0) {
      pendingUpdates++;
      // Decide whether to combine the pending bounds or to leave null (full repaint)
      if(pendingUpdates == 1) pendingBounds = area;
      else if(pendingBounds != null) {
        if(area == null) pendingBounds = null;
        else if(pendingBounds != null) pendingBounds = pendingBounds.createUnion(area);
      }
      return;
    }

    Rectangle r = null;
    if(area != null) r = new Rectangle((int)area.getX(),(int)area.getY(),(int)area.getWidth(),(int)area.getHeight());
    canvas.repaint(r);
  }

  /** Returns if this canvas is currently attached to the GUI */
  public boolean isAttached() {
    return canvas.getScene() != null;
  }

  /** Hook for subclasses */
  public void onAttached() {
  }

  /** Returns if this canvas supports selection of objects */
  public boolean isSelectionAllowed() {
    return true;
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public void destroy() {
    // Calling destroy twice is a no-op; the flag is set last, so a failure part way through leaves
    // the area marked live.
    if(destroyed) return;
    
    if(model != null) model.removeListener(this);
    
    listeners.clear();
    selectionListeners.clear();
    
    // Each figure is destroyed on its own so one failing figure does not stop the rest from being
    // released.
    for(Figure f : (List<Figure>)backFigures.getAll()) {
      try {
        f.destroy();
      } 
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    
    for(Figure f : (List<Figure>)frontFigures.getAll()) {
      try {
        f.destroy();
      } 
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    
    figuresById.clear();
    backFigures.clear();
    frontFigures.clear();
    // A fresh list replaces the old one rather than clearing it, because callers may still hold
    // the previous hovered list.
    hoveredFigures = new ArrayList();
    
    model = null;
    background = null;
    selectedFigure = null;
    selectionBox = null;
    selectedList = null;
    lastPosition = null;
    
    if(canvas != null) canvas.destroy();
    
    destroyed = true;
  }
  
  /** Set to true to enable this canvas for mouse events */
  public void setEnabled(boolean enabled) {
    if(enabled == this.enabled) return;
    this.enabled = enabled;
    canvas.setEnabled(enabled);
  }

  /** Place the figure so that it is drawn before the specified figure */
  public void placeBefore(Figure fig, Figure before) {
    if(fig == before || destroyed) return;
    // A figure can only be reordered relative to another figure in the same list; mixed back/front
    // pairs are ignored.
    if((backFigures.contains(fig) && frontFigures.contains(before)) ||
       (backFigures.contains(before) && frontFigures.contains(fig))) return; // can't mix back and front
    
    // If before is a front figure then fig must also be, otherwise fig must not be
    BrokerRegistry figures = null;
    if(frontFigures.contains(before)) figures = frontFigures;
    else if(backFigures.contains(before)) figures = backFigures;
    if(figures == null) return;
    // Nothing changes if fig already sits before the target; otherwise it is removed first so the
    // target's index is read after the removal.
    if(figures.indexOf(before) < 0) return;
    int i = figures.indexOf(fig);
    if(i >= 0 && i < figures.indexOf(before)) return;
    figures.remove(fig);
    i = figures.indexOf(before);
    figures.insert((i<0?0:i),fig);
  }

  /** Place the figure so that it is drawn after the specified figure */
  public void placeAfter(Figure fig, Figure after) {
    if(fig == after || destroyed) return;
    if((backFigures.contains(fig) && frontFigures.contains(after)) ||
       (backFigures.contains(after) && frontFigures.contains(fig))) return; // can't mix back and front
    
    // If after is a front figure then fig must also be, otherwise fig must not be
    BrokerRegistry figures = null;
    if(frontFigures.contains(after)) figures = frontFigures;
    else if(backFigures.contains(after)) figures = backFigures;
    if(figures == null) return;
    int i = figures.indexOf(fig);
    // Nothing changes if fig already sits after the target; appending at the end keeps insert from
    // being called with an index equal to the size.
    if(i >= 0 && i > figures.indexOf(after)) return;
    figures.remove(fig);
    i = figures.indexOf(after) + 1;
    if(i >= figures.size()) figures.add(fig);
    else figures.insert(i,fig);
  }

  /** Change the order so that the figure is drawn last in the list */
  public void addFigure(Figure f) {
    // Only back figures tell the model about the new order; front figures are reordered locally.
    FigureModels.AreaModel m = this.model;
    if(f == null || m == null) return;
    
    if(backFigures.remove(f)) {
      backFigures.add(f);
      m.bringToFront(f.getModel());
      onFigureShown(f);
    }
    else if(frontFigures.remove(f)) {
      frontFigures.add(f);
      onFigureShown(f);
    }
    else if(!destroyed) {
      // A figure the area does not hold yet joins the front figures (it is not stored in the model).
      frontFigures.add(f);
      onFigureAdded(f);
      f.refresh();
    }
  }
  
  /** Move the figure to the end of its list without notifying the model */
  private void detachFigure(Figure f) {
    if(f == null) return;
    if(backFigures.remove(f)) backFigures.add(f);
    else if(frontFigures.remove(f)) frontFigures.add(f);
  }
  
  /** Change the order so that the figure is drawn last, over the others */
  public void moveToFront(Figure f) {
    FigureModels.AreaModel m = this.model;
    if(f == null || m == null) return;
    List before = backFigures.getAll();
    if(backFigures.remove(f)) {
      backFigures.add(f);
      m.bringToFront(f.getModel());
      addOrderEdit(f, before);
      onFigureShown(f);
    }
    else if(frontFigures.remove(f)) {
      frontFigures.add(f);
      onFigureShown(f);
    }
  }

  /** The order of the stored drawings is the analysis', so a change of it marks the analysis changed; undo and redo put either order back */
  private void addOrderEdit(Figure f, List before) {
    Graph g = f.getGraph();
    List after = backFigures.getAll();
    if(g != null && g.getUndoSupport() != null) g.getUndoSupport().addEdit(new javax.swing.undo.AbstractUndoableEdit() {
      public void undo() { super.undo(); setOrder(before); }
      public void redo() { super.redo(); setOrder(after); }
    });
  }

  /** Puts the back figures and their stored drawings in the order of the figures listed (by id: an undone delete makes a new figure) */
  private void setOrder(List<Figure> order) {
    for(Figure o : order) {
      Figure f = figuresById.get(o.getID());
      if(f == null || !backFigures.remove(f)) continue;
      backFigures.add(f);
      if(model != null) model.bringToFront(f.getModel());
    }
    repaintAll();
  }

  /** Change the order so that the figure is drawn first in the list */
  public void sendToBack(Figure f) {
    FigureModels.AreaModel m = this.model;
    if(f == null || m == null) return;
    
    List before = backFigures.getAll();
    if(backFigures.remove(f)) {
      backFigures.insert(0, f);
      m.sendToBack(f.getModel());
      addOrderEdit(f, before);
      onFigureHidden(f);
    }
    else if(frontFigures.remove(f)) {
      frontFigures.insert(0, f);
      onFigureHidden(f);
    }
  }
  
  protected void moveToBack(Figure f) {
    if(f == null) return;
    if(backFigures.remove(f)) backFigures.insert(0,f);
    else if(frontFigures.remove(f)) frontFigures.insert(0,f);
  }
    
  /** 
   * Draw all of the figures into the graphics context.
   */
  protected void paint(Graphics2D g) {
    if(destroyed) return;

    paintBackground(g);
    
    List<Figure> figs = getAllFigures();
    if(figs == null) return;

    // Figures, then selection marks, then decorations are painted in three passes so every
    // selection and decoration draws above all figure bodies. Each pass stops at once if the area
    // is destroyed during painting.
    for(Figure f : figs) {
      if(destroyed) return;
      f.paint(g);
    }
    
    for(Figure f : figs) {
      if(destroyed) return;
      f.paintSelection(g);
    }
    
    for(Figure f : figs) {
      if(destroyed) return;
      f.paintDecorations(g);
    }

    paintOverlay(g);
  } 
  
  /** What an area paints besides its figures; a graph paints its whole chart here. */
  protected void paintContent(Graphics2D g) {
  }

  /** Whether the area shows a grip to resize it. */
  public void setShowSizer(boolean showSizer) {
    this.showSizer = showSizer;
  }

  public boolean isShowSizer() {
    return showSizer;
  }

  protected void paintOverlay(Graphics2D g) {
    if(selectionBox != null) selectionBox.paint(g);
  }

  public ResizePoint findResizePoint(Point2D p) {
    List<Figure> locked = getSelectedFigures();
    if(CollectionUtil.isEmpty(locked)) return null;
    for(Figure f : locked) {
      if(!f.isResizable()) continue;
      ResizePoint pt = f.getResizePoint(p);
      if(pt != null) return pt;
    }
    return null;
  }

  /** Return the first figure at the requested point */
  public Drawable findFigureAt(Point2D p) {
    List<Figure> figs = getAllFigures();
    if(CollectionUtil.isEmpty(figs)) return null;

    for(Figure f : figs) {
      if(f.contains(p) && !f.isHidden()) {
        return f;
      }
    }
    return null;
  }
  
  public void selectAt(Point2D p) {
    moveFigures(getSelectedFigures(), p);
  }
  
  public void selectAt(javafx.geometry.Point2D p) {
    selectAt(new Point2D.Double(p.getX(), p.getY()));
  }

  /** Moves the selected figures to the drop point x,y; true when there are figures to put there. */
  public boolean selectAt(int x, int y) {
    selectAt(new Point2D.Double(x, y));
    return !getSelectedFigures().isEmpty();
  }

  /** Move all of the selected figures to p */
  public void moveFigures(List selected, Point2D p) {
    moving = true;
    // The moving flag is set even when the position is unchanged, so a repeated point still counts
    // as a move in progress.
    if(p.equals(lastPosition)) return;
    lastPosition = p; 

    if(selected.isEmpty()) return;

    // The repaint area starts from the first selected figure and grows with each movable figure's
    // drag bounds before and after the drag starts; the clipped result is not used, as a full
    // repaint follows.
    Rectangle2D area = (Rectangle2D)((Figure)selected.get(0)).getArea().clone();
    for(Figure f : (List<Figure>)selected) {
      if(!f.isMovable()) continue;
      Rectangle.union(area, f.getDragBounds(), area);
      f.startDrag(p);
      Rectangle.union(area, f.getDragBounds(), area);
    }

    Rectangle2D.intersect(new Rectangle(0,0,getWidth(),getHeight()),area,new Rectangle2D.Double());
    repaint(null);
  }
  
  public void endMove() {
    for(Figure f : (List<Figure>)getSelectedFigures()) {
      if(!f.isMovable()) continue;
      f.endDrag();
      f.resetDrag();
      repaint(f.getDragBounds());
    }
    moving = false;
  }

  public void cancelMove() {
    moving = false;
  }
  
  public void updateSelected() {
    updateFigures(getSelectedFigures());
  }

  public void updateFigures(List s) {
    // All figure updates are grouped in one model batch; the finally block ends the batch and
    // clears the moving flag even if a figure throws.
    model.beginBatch();
    try {
      for(Figure f : (List<Figure>)s) {
        if(!f.isMovable()) continue;
        f.resetDrag();
        f.beforeChange();
        repaint(f.getDragBounds());
        f.applyDrag();
        f.fireUpdated();
        figureMoved(f);
      }
    }
    finally {
      moving = false;
      model.endBatch();
    }
    onFiguresUpdated(s, true);
  }  

  /** A figure was dragged to a new place. */
  public void figureMoved(Figure f) {
  }

  /** A figure's settings changed. */
  public void figureChanged(Figure f) {
  }

  /** Figures were moved or changed; refresh asks to check what they now overlap. */
  public void onFiguresUpdated(List figs, boolean refresh) {
  }

  /** Figures were deleted by the user (they are gone from the model). */
  protected void onFiguresDeleted(List figs) {
  }

  /** Whether the area paints on a dark background (figures pick light colours then). */
  public boolean isDark() {
    return false;
  }
  
  /** Return the list of selected figures */
  public List<Figure> getSelectedFigures() {
    if(selectedList == null) return Collections.emptyList();
    // A copy is returned so callers can iterate while the selection changes.
    return new ArrayList<Figure>(selectedList);
  }

  public Figure getSelectedFigure() {
    return selectedFigure;
  }

  /** Deselect all figures */
  public void deselectAll() {
    if(CollectionUtil.isNullOrEmpty(backFigures) && CollectionUtil.isNullOrEmpty(frontFigures)) return;
    if(selectedFigure == null && CollectionUtil.isEmpty(selectedList)) return;

    deselectExcept((List)null);
    notifySelectionChanged();
  }

  /** Deselect all figures except those in the given list */
  private void deselectExcept(List selected) {
    if(CollectionUtil.isNullOrEmpty(backFigures) && CollectionUtil.isNullOrEmpty(frontFigures)) return;
    if(selectedFigure == null && CollectionUtil.isEmpty(selectedList)) return;

    List figs = new ArrayList(backFigures.getAll());
    figs.addAll(frontFigures.getAll()); 
    for(Object o : figs) {
      Figure f = (Figure)o;
      if(f == null) continue;
      if(selected != null && selected.contains(f)) continue;
      if(f.isSelected()) f.setSelected(false);
    }

    // With no keep list the whole selection is cleared; otherwise only entries outside the keep
    // list are dropped, iterating a copy because the list is edited in the loop.
    if(CollectionUtil.isEmpty(selected)) {
      selectedFigure = null;
      selectedList.clear();
    }
    else {
      // Make sure we only deselect those selected figures not in the list
      for(Object obj : new ArrayList(selectedList)) { // Copy to avoid side effects
        Figure f = (Figure)obj;
        if(selected.contains(f)) continue;
        selectedList.remove(f);
        if(f == selectedFigure) selectedFigure = null;
      }
    }
  }

  /** Select the figure at the given point, keeping the current selection if extend is set */
  public void selectAtPoint(Point2D p, boolean extend) {
    int x = (int)Math.round(p.getX());
    int y = (int)Math.round(p.getY());
    if(selectedList == null) return;

    // A press that hits any already-selected visible figure keeps the selection as it is and only
    // records the drag start point for each of them.
    List prevSelected = new ArrayList(selectedList);
    if(!prevSelected.isEmpty()) {
      boolean hit = false;
      for(Figure f : (List<Figure>)prevSelected) {
        if(f.isHidden()) continue;
        if(f.contains(p)) hit = true;
        f.setStartPoint(x, y);
      }
      if(hit) return;
    }

    List figs = findSelectableAt(p, true);
    // The last figure in the hit list is the topmost painted one, since the front list follows the
    // back list.
    Figure top = CollectionUtil.isEmpty(figs) ? null : (Figure)figs.get(figs.size()-1);
    if(top != null && top.isSelected()) {
      for(Figure f : (List<Figure>)selectedList) f.setStartPoint(x, y);
      return;
    }

    if(!extend) {
      // Without extend, the selection is reduced to just the top hit, or emptied when nothing was
      // hit.
      if(!CollectionUtil.isEmpty(figs)) deselectExcept(CollectionUtil.asList(new Figure[] { (Figure)figs.get(figs.size()-1) }));
      else deselectExcept((List)null);
    }

    if(CollectionUtil.isEmpty(figs)) {
      // Listeners are told only when the set of selected figures actually differs from before the
      // click.
      if(!CollectionUtil.sameElements(prevSelected, selectedList)) notifySelectionChanged();
      repaintAll();
      return;
    }

    if(selectedList.size() == 1 && selectedList.get(0) == top) {
      setSelectedFigure(top, extend);
      return;
    }

    if(selectedList.isEmpty()) setSelectedFigure(top, extend);
    else {
      top.setSelected(true);
      // Removing then adding moves the top figure to the end of the selection list.
      selectedList.remove(top);
      if(!selectedList.contains(top)) selectedList.add(top);
    }

    for(Figure f : (List<Figure>)selectedList) f.setStartPoint(x, y);
    if(!CollectionUtil.sameElements(prevSelected, selectedList)) notifySelectionChanged();
    repaintAll();
  }

  /** Select the given figure */
  public void select(Figure f, boolean back) {
    if(f == null || f.isHidden()) return;
    setSelectedFigure(f,back);
    notifySelectionChanged();
  }

  private void setSelectedFigure(Figure f, boolean back) {
    // Re-selecting the current primary figure does nothing; back=false clears other selections
    // first.
    if(f == null || f.isHidden() || f == selectedFigure) return;
    if(!back) deselectExcept((List)null);
    try {
      f.setPrimary(true);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    selectedFigure = f;
    if(!selectedList.contains(f)) selectedList.add(f);
  }

  /** Multi-select the given list of figures */
  public void selectFigures(List figs, Figure selInit) {
    // The list entries are added before flags are set so that setSelectedFigure sees selInit
    // already in the list and does not add it twice.
    if(!CollectionUtil.isEmpty(selectedList)) deselectAll();

    for(Object o : figs) {
      Figure f = (Figure)o;
      if(!selectedList.contains(f)) selectedList.add(f);
    }
    
    for(Object o : figs) {
      Figure f = (Figure)o;
      if(f == selInit) continue;
      f.setSelected(true);
    }
    
    setSelectedFigure(selInit,true);
    notifySelectionChanged();
  }

  /** Deselect the specified figure */
  public void deselect(Figure f) {
    if(f == null || !f.isSelected()) return;
    f.setSelected(false);
    selectedList.remove(f);
    if(selectedFigure == f) {
      if(selectedList.isEmpty()) selectedFigure = null;
      else {
        // When the primary figure is deselected, the earliest remaining selected figure becomes
        // primary.
        selectedFigure = (Figure)selectedList.get(0);
        selectedFigure.setPrimary(true);
      }
    }
    notifySelectionChanged();
  }

  /** Add the given figure to the top-level figures */
  public void addNewFigure(Figure f) {
    FigureModels.AreaModel m = this.model;
    // The figure is registered locally first and stored in the model last, so the model's add
    // callback finds it by ID and does not create a second figure.
    if(f == null || m == null || backFigures.contains(f) || destroyed) return;
    backFigures.add(f);
    figuresById.put(f.getID(),f);
    onFigureAdded(f);
    f.refresh();
    m.store(f.getModel());
  }
  
  protected void attachFigure(Figure f) {
    if(f == null || destroyed || backFigures.contains(f)) return;
    backFigures.add(f);
    figuresById.put(f.getID(),f);
  }
  
  public Figure getFigureById(Object id) {
    return figuresById.get(id);
  }
  
  /** Add the given figure to the top level but do not insert into model */
  public void insertFigure(Figure f) {
    if(f == null || backFigures.contains(f) || destroyed) return;
    backFigures.add(f);
    figuresById.put(f.getID(),f);
    onFigureAdded(f);
    f.refresh();
  }

  public void hideFigure(Figure f) {
    if(f == null || !backFigures.contains(f) || destroyed) return;
    backFigures.remove(f);
    figuresById.remove(f.getID());
    detachFromLists(f);
  }

  public void updateFigure(Figure f) {
    FigureModels.AreaModel m = this.model;
    if(f == null || m == null || !backFigures.contains(f) || destroyed) return;
    m.store(f.getModel());
    f.refresh();
  }
  
  protected boolean isFigureMissing(Figure f) {
    FigureModels.AreaModel m = this.model;
    if(f == null || m == null) return false;
    return !m.contains(f.getModel());
  }

  public void pasteFigure(Figure fig) {
    if(fig == null || destroyed) return;
    // Pasted figures are selected in the model by ID but kept in the front list only, so they are
    // never stored in the model here.
    getModel().select(CollectionUtil.toList(fig.getID()));
    if(frontFigures.contains(fig)) return;
    frontFigures.add(fig);
    onFigureAdded(fig);
    fig.refresh();
  }

  public void pasteFigures(List l) {
    if(CollectionUtil.isEmpty(l) || destroyed) return;
    for(Object o : l) {
      Figure f = (Figure)o;
      getModel().select(CollectionUtil.toList(f.getID()));
      if(frontFigures.contains(f)) continue;
      frontFigures.add(f);
      onFigureAdded(f);
      f.refresh();
    }
  }

  /** Delete the figure immediately */
  public void deleteFigure(Figure fig) {
    if(fig == null) return;
    removeFromLists(fig);
    fig.destroy();
  }

  /** Remove the figure from all of the figure lists */
  protected void removeFromLists(Figure fig) {
    if(fig == null || destroyed) return;
    // Only front figures are removed here; back figures leave through the model's remove callback.
    if(!frontFigures.contains(fig)) return;
    fig.detach();
    detachFromLists(fig);
    frontFigures.remove(fig);
    if(selectedList != null) selectedList.remove(fig);
    if(hoveredFigures != null && hoveredFigures.contains(fig)) {
      List l = new ArrayList(hoveredFigures);
      l.remove(fig);
      hoveredFigures = l;
    }
  }
  
  public void loadFromModel() {
    // A copy of the model list is iterated because figures that fail to build are removed from the
    // model inside the loop.
    for(Object o : new ArrayList(model.getFigures())) {
      FigureModels.FigureModel fm = (FigureModels.FigureModel)o;
      try {
        Figure f = fm.createFigure(this);
        if(f == null) {
          CollectionUtil.LOG.warning("DrawableArea::loadFromModel() created figure is null! " + fm.getName());
          model.remove(fm);
        }
        else {
          backFigures.add(f);
          figuresById.put(f.getID(),f);
          onFigureAdded(f);
        }
      }
      catch(Exception ex) { 
        ex.printStackTrace();
        model.remove(fm);
      }
    }
    // afterLoad runs only once every figure is built, so a figure may rely on the others being
    // present.
    for(Object o : backFigures.getAll()) {
      Figure f = (Figure)o;
      try {
        f.afterLoad();
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /** Delete the given figure */
  public void removeFigure(Figure fig) {
    if(fig == null) return;
    // A figure whose model entry is gone (or a front figure, never in the model) cannot be deleted
    // through the model, so it is only dropped from the view.
    if(isFigureMissing(fig)) {
      removeFromLists(fig);
      hideFigure(fig);
      return;
    }
    List l = new ArrayList();
    l.add(fig);
    deleteFigures(l);
  }

  public void deleteMainFigures() {
    List l = new ArrayList();
    l.addAll(backFigures.getAll());
    deleteFigures(l);
  }

  protected void deleteFiguresOfType(Class type) {
    if(type == null) return;
    List l = new ArrayList();
    for(Figure f : (List<Figure>)backFigures.getAll()) {
      if(type.isInstance(f)) l.add(f);
    }
    if(!CollectionUtil.isEmpty(l)) deleteFigures(l);
    l.clear();
    for(Figure f : (List<Figure>)frontFigures.getAll()) {
      if(type.isInstance(f)) l.add(f);
    }
    for(Figure f : (List<Figure>)l) deleteFigure(f);
  }
  
  public void clearFiguresOfType(Class type) {
    if(frontFigures.isEmpty()) return;
    List l = new ArrayList();
    for(Figure f : (List<Figure>)frontFigures.getAll()) {
      if(type.isInstance(f)) l.add(f);
    }
    for(Figure f : (List<Figure>)l) deleteFigure(f);
  }
  
  public void deleteSelected() {
    deleteFigures(getSelectedFigures());
  }

  public void deleteFigures(List figs) {
    if(destroyed) return;
    
    if(CollectionUtil.isEmpty(figs)) {
      CollectionUtil.LOG.warning("DrawableArea::deleteFigures() no figures!");
      return;
    }
        
    // Figures missing from the model are only hidden
    List valid = new ArrayList();
    FigureModels.AreaModel m = this.model;
    for(Object o : figs) {
      Figure f = (Figure)o;
      if(isFigureMissing(f)) {
        hideFigure(f);
      }
      else if(!m.contains(f.getModel())) {
        CollectionUtil.LOG.warning("DrawableArea::deleteFigures() figure not in model: " + f.getModel());
      }
      else valid.add(f);
    }
    figs = valid; // clean list
    try {
      model.beginBatch();
      for(Object o : figs) {
        Figure f = (Figure)o;
        // Every figure is prepared and removed before any update event fires, so listeners only
        // see the finished state.
        f.beforeDelete();
        m.remove(f.getModel());
      }
      for(Object o : figs) {
        Figure f = (Figure)o;
        f.fireUpdated();
      }
    }
    finally {
      model.endBatch();
    }
  }

  public FigureModels.AreaModel getModel() {
    return model;
  }
  
  public List<Figure> getMainFigures() {
    return (List<Figure>)backFigures.getAll();
  }
  
  public List getTopFigures() {
    return frontFigures.getAll();
  }
  
  /** Return the figures at the given point */
  public List<Figure> findFiguresAt(Point2D point) {
    return findSelectableAt(point, false);
  }

  /** Return the selectable figures at the given point */
  public List findSelectableAt(Point2D point, boolean testVisible) {
    if(destroyed) return null;

    List figs = null;
    List selectable = getAllFigures();
    if(selectable == null) return figs;
    for(Object o : new ArrayList(selectable)) { // create copy
      Figure ds = (Figure)o;
      if(ds == null) continue;
      if(ds.isHidden()) continue;
      if((ds.contains(point)) && ds.isClickable() && (!testVisible || (testVisible && ds.isVisible()))) {
        if(figs == null) figs = new ArrayList();
        figs.add(ds);
      }
    }
    return figs;
  }

  public List findHoveredFigures(Point2D point) {
    List figs = null;
    List hoverable = getAllFigures();
    if(hoverable == null) return figs;
    for(Object o : new ArrayList(hoverable)) {
      Figure f = (Figure)o;
      if(f == null || f.isHidden()) continue;
      if(model.getFigureModel(f.getID()) == null && !isFrontFigure(f)) continue;
      if((f.isClickable()) && (f.isMovable() || f.isResizable()) && f.contains(point)) {
        if(figs == null) figs = new ArrayList();
        figs.add(f);
      }
    }
    return figs;
  }

  /** Return all of the clickable figures at the given point */
  protected List findClickable(Point2D point) {
    List clickable = null;
    // Returns null when both lists are empty, so no figure is clickable unless some list holds at
    // least one figure.
    if(backFigures.isEmpty() && frontFigures.isEmpty()) return clickable;
    if(destroyed) return clickable;
    for(Figure f : (List<Figure>)frontFigures.getAll()) {
      if(f == null || f.isHidden()) continue;
      if((f.contains(point)) && (f.isClickable())) {
        if(clickable == null) clickable = new ArrayList();
        if(!clickable.contains(f)) clickable.add(f);
      }
    }
    for(Figure f : (List<Figure>)backFigures.getAll()) {
      if(f == null || f.isHidden()) continue;
      if((f.contains(point)) && (f.isClickable())) {
        if(clickable == null) clickable = new ArrayList();
        if(!clickable.contains(f)) clickable.add(f);
      }
    }
    return clickable;
  }

  public void addSelectionListener(AreaSelectionListener listener) {
    selectionListeners.add(listener);
  }
  public void removeSelectionListener(AreaSelectionListener listener) {
    selectionListeners.remove(listener);
  }
  
  /** Remove any references to the figure from all of the figure lists. */
  protected void detachFromLists(Figure fig) {
    if(destroyed) return;
    
    List l = new ArrayList();
    l.add(fig);

    if(selectedList != null) selectedList.remove(fig);
    if(hoveredFigures != null && hoveredFigures.contains(fig)) {
      List h = new ArrayList(hoveredFigures);
      h.remove(fig);
      hoveredFigures = h;
    }
    
    onFiguresRemoved(l);
    repaintAll();
  }

  /** Fired when figures are removed from this area. */
  protected void onFiguresRemoved(List removed) {}
  
  protected void onFigureAdded(Figure f) {}

  /** Fired whenever a figure is moved to the front */
  protected void onFigureShown(Figure f) {}
  
  /** Fired whenever a figure is moved to the back */
  protected void onFigureHidden(Figure f) {}
  
  public void addListener2(FigureListener l) {
    listeners.add(l);
  }

  public void removeListener2(FigureListener l) {
    listeners.remove(l);
  }

  public void updateOverlay(Rectangle2D area) {
    selectionBox.update(area);
  }
  
  public Rectangle2D getOverlayBounds() {
    if(selectionBox == null) return null;
    return selectionBox.getBounds();
  }

  /** Clear the overlay rectangle for this figure area. */
  public void clearOverlay() {
    selectionBox = null;
  }

  /** Start drawing a overlay rectangle with the given coordinates. */
  public void startOverlay(int px, int py, int mx, int my) {
    selectionBox = new SelectionBox(this);
    selectionBox.start(px,py,mx,my);
  }
  
  public Tool getCanvasState() {
    return canvas.getState();
  }
  
  public void setCanvasState(Tool cs) {
    // Null from this method means no figure lists exist; an empty list means none are loaded.
    canvas.setState(cs);
  }
  
  /** Returns a list containing all back and front figures. */
  protected List getAllFigures() {
    if(backFigures != null && frontFigures != null) {
      List all = new ArrayList(backFigures.getAll());
      all.addAll(frontFigures.getAll());
      return all;
    }
    return null;
  }

  protected void paintBackground(Graphics2D g) {
    Paint p = background;
    if(p instanceof LinearGradientPaint) {
      LinearGradientPaint lgp = (LinearGradientPaint)background;
      // The gradient is rebuilt to run from top to bottom of the current height, keeping the
      // original stops and colours.
      p = new LinearGradientPaint(new Point(0,0),new Point(0,getHeight()),
                                  lgp.getFractions(),lgp.getColors());
    }
    // Only the clip region is filled when one is set, otherwise the whole canvas.
    Rectangle bg = g.getClipBounds();
    if(bg == null) bg = new Rectangle(0,0,getWidth(),getHeight());
    g.setPaint(p);
    g.fill(bg);
  }

  public void notifySelectionChanged() {
    List selected = new ArrayList(selectedList);
    for(AreaSelectionListener listener : (List<AreaSelectionListener>)selectionListeners.getAll()) {
      listener.selected(selected);
    }
  }
  
  public void fireEvent(Object event) {
    for(FigureListener fl : (List<FigureListener>)listeners.getAll()) {
      fl.handleEvent(this, event);
    }
  }

  /** Handle mouse hover and click actions at the given point. */
  public void handleClick(Point pos, boolean imageChanged) {
    List prevHover = hoveredFigures;

    List clickable = findClickable(pos);
    if(clickable == null) clickable = new ArrayList();

    // This ensures that top-level figures are re-tested first
    List current = new ArrayList();
    Drawable top = findFigureAt(pos);
    if(top != null) current.add(top);
    for(Drawable f : (List<Drawable>)clickable) {
      if(!current.contains(f)) current.add(f);
    }
    hoveredFigures = current;

    // Short-circuit repaint if no figures had mouse-over changes
    if(CollectionUtil.isEmpty(prevHover) && CollectionUtil.isEmpty(current)) {
      if(!imageChanged) {
        for(FigureListener ml : (List<FigureListener>)listeners.getAll()) ml.mouseOver(this, null, pos);
      }
      return;
    }

    Rectangle2D clip = null;

    if(!CollectionUtil.isEmpty(prevHover)) {
      // Loop through all of the previously hovered figures and see which ones have changed
      for(Drawable f : (List<Drawable>)prevHover) {
        if(f.isHidden()) continue;
        if(current.contains(f)) continue;
        // The area is read before and after the exit call so the repaint covers both the old and
        // the new extent if the figure changes size.
        Rectangle2D area = (Rectangle2D)f.getArea().clone();
        if(f.mouseExited(pos)) {
          if(clip == null) clip = (Rectangle2D)f.getArea().clone();
          else Rectangle2D.union(clip, f.getArea(), clip);
          Rectangle2D.union(clip, area, clip);
        }
      }
    }

    if(!imageChanged) {
      if(!CollectionUtil.isEmpty(current)) {
        for(Drawable f : (List<Drawable>)current) {
          if(f.isHidden()) continue;
          Rectangle2D area = (Rectangle2D)f.getArea().clone();
          if(f.mouseEntered(pos)) {
            if(clip == null) clip = (Rectangle2D)f.getArea().clone();
            else Rectangle2D.union(clip, f.getArea(), clip);
            Rectangle2D.union(clip, area, clip);
          }
          for(FigureListener ml : (List<FigureListener>)listeners.getAll()) ml.mouseOver(this, f, pos);
        }
      }
      else {
        for(FigureListener ml : (List<FigureListener>)listeners.getAll()) ml.mouseOver(this, null, pos);
      }
    }
    if(clip != null) repaint(clip);
  }
  
  /** Trigger the mouse exit repaint logic for the hovered figures. */
  protected void hoverAt(Point pos) {
    List prevHover = hoveredFigures;

    if(CollectionUtil.isEmpty(prevHover)) return;

    Rectangle2D clip = null;
    for(Drawable f : (List<Drawable>)prevHover) {
      Rectangle2D area = (Rectangle2D)f.getArea().clone();
      if(f.mouseExited(pos)) {
        if(clip == null) clip = (Rectangle2D)f.getArea().clone();
        else Rectangle2D.union(clip, f.getArea(), clip);
        Rectangle2D.union(clip, area, clip);
      }
    }
    if(clip != null) repaint(clip);
  }
 
  @Override
  public synchronized void figuresAdded(List figures) {
    if(destroyed) return;

    Rectangle2D area = null;
    for(Object id : figures) {
      // Figures already known by ID are reused; only unknown IDs build a new figure from the
      // model.
      Figure f = figuresById.get(id);
      if(f == null) {
        FigureModels.FigureModel fm = model.getFigureModel(id);
        if(fm == null) {
          CollectionUtil.LOG.warning("DrawableArea::figuresAdded() figure model is null: "+id);
          continue;
        }
        f = fm.createFigure(this);
        if(f == null) {
          CollectionUtil.LOG.warning("DrawableArea::figuresAdded() figure is null: " + fm.getName());
          continue;
        }
        figuresById.put(id,f);
        backFigures.add(f);
        onFigureAdded(f);
        f.refresh();
      }
      if(area == null) area = (Rectangle2D)f.getArea().clone();
      else Rectangle2D.union(area, f.getArea(), area);
    }
    repaintAll();
  }

  @Override
  public void figuresRemoved(List figures) {
    if(destroyed) return;

    // The selection is cleared first so no removed figure stays selected.
    deselectAll();
    Rectangle2D area = null;
    List removed = new ArrayList();
    for(Object id : new ArrayList(figures)) {
      if(!figuresById.containsKey(id)) continue;
      Figure f = figuresById.get(id);
      f.detach();
      backFigures.remove(f);
      figuresById.remove(id);
      if(selectedList != null) selectedList.remove(f);
      if(hoveredFigures != null && hoveredFigures.contains(f)) {
        List l = new ArrayList(hoveredFigures);
        l.remove(f);
        hoveredFigures = l;
      }
      removed.add(f);
      if(area == null) area = (Rectangle2D)f.getArea().clone();
      else Rectangle2D.union(area, f.getArea(), area);
    }
    // Listeners are told before the figures are destroyed, so they can still read them.
    if(!CollectionUtil.isEmpty(removed)) { onFiguresRemoved(removed); onFiguresDeleted(removed); }
    for(Figure f : (List<Figure>)removed) f.destroy();
    repaintAll();
  }

  @Override
  public void figuresSelected(List figures, boolean anchor) {
    if(destroyed) return;

    Rectangle2D area = null;
    for(Object id : figures) {
      if(!figuresById.containsKey(id)) continue;
      Figure f = figuresById.get(id);

      if(area == null) area = (Rectangle2D)f.getArea().clone();
      else Rectangle2D.union(area, f.getArea(), area);

      try {
        f.reload();
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      // The area is widened again after reload so the repaint covers both the old and new extent.
      Rectangle2D.union(area, f.getArea(), area);
    }
    if(area != null) repaint(area.createIntersection(new Rectangle(0,0,getWidth(),getHeight())));
  }

  @Override
  public void figureShown(Object id) {
    if(!figuresById.containsKey(id)) return;
    Figure f = figuresById.get(id);
    detachFigure(f);
    onFigureShown(f);
    repaint(f.getBounds());
  }

  @Override
  public void figureHidden(Object id) {
    if(!figuresById.containsKey(id)) return;
    Figure f = figuresById.get(id);
    moveToBack(f);
    onFigureHidden(f);
    repaint(f.getArea());
  }

  public boolean isMoving() {
    return moving;
  }
  
  public boolean isManaged(Figure f) {
    return backFigures.contains(f) || frontFigures.contains(f);
  }

  public boolean isFrontFigure(Figure f) {
    return frontFigures.contains(f);
  }

  protected boolean allFrontFigures(List figs) {
    for(Object o : figs) {
      if(!isFrontFigure((Figure)o)) return false;
    }
    return true;
  }
  
  public void setBackground(Paint p) {
    background = p;
  }
  
  public Paint getBackground() {
    return background;
  }
  
  protected void setCanvas(DrawingCanvas c) {
    canvas = c;
  }
  
  public DrawingCanvas getCanvas() {
    return canvas;
  }
  
  public void suspendUpdates() {
    suspendCount++;
  }
  
  public void resumeUpdates() {
    // Updates nest: only the call that brings the count back to zero flushes the one combined
    // repaint, so every suspendUpdates needs exactly one matching resume.
    suspendCount--;
    if(suspendCount > 0) return;
    // If nothing was requested while suspended, no repaint happens at all; pendingBounds of null
    // with a nonzero count means a full repaint.
    if(pendingUpdates > 0) {
      repaint(pendingBounds);
    }
    // The counters are reset here so an extra resume that drove the count below zero does not
    // leave later repaints permanently deferred or flushed early.
    suspendCount = 0;
    pendingUpdates = 0;
    pendingBounds = null;
  }
  
  public void runForFigures(Runnable r, List figures) {
    if(isDestroyed()) return;
    
    FigureModels.AreaModel m = getModel();
    try {
      m.beginBatch();
      for(Object o : figures) {
        Figure f = (Figure)o;
        // Each figure gets its own undo entry recording its state across the runnable, all inside
        // one model batch.
        UndoState us = new UndoState(f.getModel(),m);
        f.beforeChange();
        r.run();
        f.afterChange();
        us.end();
        m.addUndo(us);
      }
    } 
    finally {
      m.endBatch();
    }
  }
  
  protected List hoveredFigures = Collections.emptyList();

  private BrokerRegistry backFigures = new BrokerRegistry();
  private Map<Object, Figure> figuresById = new HashMap();
  private BrokerRegistry frontFigures = new BrokerRegistry();
  
  private Figure selectedFigure = null;
  private List selectedList = new ArrayList();
  private boolean enabled = false;

  private BrokerRegistry selectionListeners = new BrokerRegistry();
  protected BrokerRegistry listeners = new BrokerRegistry();
  protected SelectionBox selectionBox = null;
  private Point2D lastPosition = null;
  private boolean moving = false;
  protected boolean destroyed = false;
  private boolean showSizer = false;

  protected FigureModels.AreaModel model;

  protected Paint background = Color.WHITE;
  private DrawingCanvas canvas;
  
  private int pendingUpdates = 0;
  private int suspendCount = 0;
  private Rectangle2D pendingBounds = null;
}
