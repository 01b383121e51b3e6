package expo.modules.perpetuswidgets

/** WidgetPalette holds the heading, text and muted colors of a widget. */
internal data class WidgetPalette(
  val heading: Int,
  val text: Int,
  val muted: Int,
)
