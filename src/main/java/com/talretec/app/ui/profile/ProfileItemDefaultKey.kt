package com.talretec.app.ui.profile

// Default content type for list items: none for every item.
internal object ProfileItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null puts every list item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
