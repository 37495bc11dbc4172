package function

/** The one-argument callback that the rule editor's dialogs hand their picks to. */
typealias LayoutBlock = (Any?) -> Any?
