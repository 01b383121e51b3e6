/*
 * Declares the quote widget as a DailyWidget keyed "quote" with its string.
 */
package expo.modules.perpetuswidgets

class QuoteWidget : DailyWidget("quote", R.string.perpetus_widget_quote)
