package observer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Refreshes the reminder settings page when the user comes back to it. */
class ReminderLifecycleObserver(private val refresh: () -> Unit) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) = refresh()
}
