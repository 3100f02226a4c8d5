/*
 * Keeps a boolean binding equal to whether the Selector accepts the CompositeGraph held in an
 * object property, recomputing it at construction and on every property change. destroy removes
 * that listener and unbinds.
 */
package com.melsanex.platform.ui.draw;

import action.BaseBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SelectionBinding extends BaseBinding {
    private ObjectProperty property;
    private Selector selector;

    public SelectionBinding(ObjectProperty property, Selector selector) {
        this.property = property;
        this.selector = selector;
        this.property.addListener(changeListener);
        refresh();
    }

    @Override
    public void destroy() {
        property.removeListener(changeListener);
        unbind();
    }

    @Override
    public void refresh() {
        // An empty property gives false without calling the selector.
        CompositeGraph graph = (CompositeGraph) property.get();
        set(graph == null ? false : selector.selected(graph));
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private ChangeListener changeListener = (observableBean, oldValue, newValue) -> onGraphChanged(observableBean, (CompositeGraph) oldValue, (CompositeGraph) newValue);

    private void onGraphChanged(ObservableValue observable, CompositeGraph oldValue, CompositeGraph newValue) {
        refresh();
    }
}
