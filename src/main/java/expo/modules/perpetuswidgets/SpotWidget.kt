/*
 * Declares the spot widget as a DailyWidget keyed "spot" with its string.
 */
package expo.modules.perpetuswidgets

class SpotWidget : DailyWidget("spot", R.string.perpetus_widget_spot)
