package app.dom;

/** A trading action of the DOM window, run on its panel when its key or menu item fires. */
@FunctionalInterface
interface DomAction {

  void exec(DomPanel dom);
}
