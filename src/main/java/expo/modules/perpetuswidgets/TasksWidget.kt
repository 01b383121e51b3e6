/*
 * Declares the tasks widget as a DailyWidget keyed "tasks" with its string.
 */
package expo.modules.perpetuswidgets

class TasksWidget : DailyWidget("tasks", R.string.perpetus_widget_tasks)
