package util

/** The module self-check's result: whether it is loaded, the installed version, a text for the user. */
class ModuleStatus(@JvmField val ok: Boolean, @JvmField val version: String, @JvmField val message: String)
