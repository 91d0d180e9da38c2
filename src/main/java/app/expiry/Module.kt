package app.expiry

/** One switchable module of the menu; ModuleManager builds the list. */
class Module(
    val id: String,
    val name: String,
    val configFile: String,
    val toggleKey: String,
    val description: List<String>,
    val evaluateSupport: () -> Boolean,
    val unsupportedReason: String,
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val isRunning: () -> Boolean,
    val onDisable: (() -> Unit)? = null
)

sealed class ToggleResult {
    data class Success(val enabled: Boolean) : ToggleResult()
    data class Refused(val reason: String) : ToggleResult()
    data class Failed(val reason: String) : ToggleResult()
    object ToggleNotFound : ToggleResult()
}

/** What a slot of the module menu does when clicked. */
sealed class MenuAction {
    data class ToggleModule(val moduleId: String) : MenuAction()
    data class OpenPage(val page: Int) : MenuAction()
    object RestoreAi : MenuAction()
    object CleanGround : MenuAction()
    object Reload : MenuAction()
    object Close : MenuAction()
}
