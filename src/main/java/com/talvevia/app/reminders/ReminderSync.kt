package com.talvevia.app.reminders

import android.content.Context
import com.talvevia.app.data.Api
import com.talvevia.app.data.ApiException
import com.talvevia.app.data.CallerLogic
import com.talvevia.app.data.LocalReminder
import com.talvevia.app.data.Prefs
import com.talvevia.app.data.ReminderPlan
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fetches reminders from the server, schedules their alarms on the phone and
 * remembers how the user snoozed them or marked them done.
 * All the state lives in [ReminderStore].
 */
object ReminderSync {

    /** Reminders are taken into account no more than a week ahead. */
    private const val SNAPSHOT_AHEAD_SEC = 7 * 86_400L

    /** We fetch no more than this many (each one needs a trip to the CRM). */
    private const val MAX_SNAPSHOTS_PER_SYNC = 12

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val queued = AtomicBoolean(false)

    /** Whether reminder alarms are enabled on this device. */
    fun ringsHere(ctx: Context): Boolean = ReminderStore(ctx).settings.enabled

    /**
     * Alarms are enabled, and the reminder has already rung, is scheduled or is
     * snoozed on this device.
     */
    fun handledHere(ctx: Context, id: Int?): Boolean {
        // A reminder without an id is never treated as handled here.
        if (id == null) return false
        val s = ReminderStore(ctx)
        return s.settings.enabled &&
            (id in s.rang || id in s.scheduled || id in s.snoozed)
    }

    /** Requests a refresh in the background; cheap to call as often as you like. */
    fun requestSync(ctx: Context) {
        val app = ctx.applicationContext
        // Already scheduled, so there is nothing more to queue.
        if (!queued.compareAndSet(false, true)) return
        scope.launch {
            // A short pause gathers frequent requests into one pass.
            delay(700)
            // The flag is cleared before the pass starts, so a request made during the pass queues
            // one more pass.
            queued.set(false)
            // Sync errors are not passed on.
            runCatching { sync(app) }
        }
    }

    /** Full sign-out or reset: removes all trace of reminders from the device. */
    fun clear(ctx: Context) {
        val store = ReminderStore(ctx)
        store.scheduled.forEach { ReminderScheduler.cancel(ctx, it) }
        store.clear()
    }

    /**
     * Pulls reminders from the server and brings the alarm schedule in
     * line. Passes run strictly one at a time.
     */
    suspend fun sync(ctx: Context) {
        lock.withLock {
            try {
                val prefs = Prefs(ctx)
                val store = ReminderStore(ctx)
                // Without a sign-in we only cancel what is scheduled, so that a reminder
                // that is no longer available does not ring.
                if (prefs.token == null) {
                    // Only alarms are removed. The saved reminders stay so they can be used after
                    // the next sign-in.
                    store.scheduled.forEach { ReminderScheduler.cancel(ctx, it) }
                    store.scheduled = emptySet()
                    return
                }
                val api = Api(prefs)

                val enabled = store.settings.enabled

                // First we send the actions that piled up while offline. Each one leaves the
                // queue once it is sent; when offline or with an invalid token
                // we stop, and the rest waits for the next pass.
                for (id in store.pendingDone.toList()) {
                    sendOrDrop { api.setReminderDone(id, true) }
                    // The id leaves the queue only after sendOrDrop returns. If it throws, the
                    // loop stops and the remaining ids stay queued.
                    store.pendingDone -= id
                }
                for ((id, at) in store.pendingMove.toList()) {
                    sendOrDrop { api.moveReminder(id, at) }
                    store.pendingMove -= id
                }

                // We tell the server whether alarms are wanted here only when that changes.
                prefs.pushToken?.let { token ->
                    if (store.toldServer != enabled) {
                        api.registerDevice(token, enabled)
                        // This is set only after registerDevice succeeds, so a failed call is
                        // retried on the next pass.
                        store.toldServer = enabled
                    }
                }

                // The reminder list is needed only if alarms are enabled here.
                if (enabled) refresh(api, store)
            } catch (e: ApiException) {
                // server error: the schedule is still rebuilt from what we have
            }
            // Reschedule runs after a server error too, but the signed-out branch returns before
            // reaching it.
            reschedule(ctx)
        }
    }

    /**
     * Sends one deferred action. When offline or with an invalid token
     * it rethrows the error; other server refusals are swallowed, and the action
     * counts as done.
     */
    private suspend fun sendOrDrop(send: suspend () -> Unit) {
        try {
            send()
        } catch (e: ApiException) {
            if (e.offline || e.unauthorized) throw e
        }
    }

    /**
     * Updates the saved reminder list. For the nearest ones (no more than a week ahead,
     * no more than [MAX_SNAPSHOTS_PER_SYNC] per pass) it fetches a lead snapshot from the
     * CRM; for the rest it carries over the snapshot obtained earlier. It also cleans up
     * the snoozed and rang records.
     */
    private suspend fun refresh(api: Api, store: ReminderStore) {
        val now = System.currentTimeMillis() / 1000

        // The user's name is refreshed at most once a day.
        if (store.firstName.isEmpty() || now - store.firstNameAt > 86_400) {
            val me = api.me()
            // An empty name gives an empty first name, so the profile is fetched again on every
            // pass.
            store.firstName = me.user.name.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
            store.firstNameAt = now
        }

        val prev = store.reminders.associateBy { it.id }
        // Reminders overdue by more than five minutes and not snoozed are not kept here.
        val upcoming = api.reminders(false)
            .filterNot { it.remindAt < now - ReminderPlan.GRACE_SEC && it.id !in store.snoozed }

        val perLead = mutableMapOf<Int, LocalReminder>()
        val updated = mutableListOf<LocalReminder>()
        var fetched = 0

        for (r in upcoming) {
            var item = LocalReminder(
                r.id, r.leadId, r.leadName,
                r.leadPhone, r.text, r.remindAt,
            )
            // When this reminder has no saved entry, a snapshot already fetched this pass for
            // another reminder of the same lead is used instead.
            val had = prev[r.id] ?: perLead[r.leadId]
            val until = r.remindAt - now
            // A saved snapshot is reused only if it holds a note or status and the reminder is not
            // due within two hours; one due in 3600 s (until = 3600) is refetched so the screen
            // shows fresh lead data.
            val covered = had != null &&
                (had.lastNote != null || had.status != null) &&
                until !in 0..7_200 // inside the display window, so fetch again for accuracy

            // The CRM is queried only for a week ahead and within the pass budget.
            val canFetch = until <= SNAPSHOT_AHEAD_SEC && fetched < MAX_SNAPSHOTS_PER_SYNC

            // Each lead is fetched at most once per pass. The budget counts attempts, so a failed
            // fetch still uses one of the twelve.
            if (!covered && canFetch && !perLead.containsKey(r.leadId)) {
                // A failed fetch falls through to the fallback below with the older snapshot.
                fetched++
                val snapshot = runCatching {
                    val info = CallerLogic.info(api.leadDetail(r.leadId), now)
                    item.copy(
                        phone = info.lead.phone ?: item.phone,
                        status = info.lead.statusLabel,
                        project = info.lead.projectName,
                        city = info.lead.city,
                        lastNote = info.headline,
                        lastTalk = info.lastTalk,
                    )
                }.getOrNull()
                if (snapshot != null) {
                    perLead[r.leadId] = snapshot
                    updated += snapshot
                    continue
                }
            }

            // Otherwise use this lead's snapshot from the current pass or the previous one.
            val source = perLead[r.leadId] ?: had
            if (source != null) {
                item = item.copy(
                    phone = source.phone ?: item.phone,
                    status = source.status,
                    project = source.project,
                    city = source.city,
                    lastNote = source.lastNote,
                    lastTalk = source.lastTalk,
                )
            }
            updated += item
        }

        store.reminders = updated
        // Clear out leftovers of done reminders and old ring marks.
        val alive = updated.map { it.id }.toSet()
        // The test reminder (-1) is never in the server list, so its snooze is kept explicitly.
        store.snoozed = store.snoozed.filterKeys { it in alive || it == LocalReminder.TEST_ID }
        // Ring marks older than a week are dropped; one made 700 000 s ago is past the 604 800 s
        // limit.
        store.rang = store.rang.filterValues { now - it < SNAPSHOT_AHEAD_SEC }
    }

    /**
     * Brings the alarm schedule in line with the reminder list and the
     * snoozed and rang ones (see [ReminderPlan]), plus the test alarm.
     */
    fun reschedule(ctx: Context) {
        val store = ReminderStore(ctx)
        val now = System.currentTimeMillis() / 1000

        // With alarms off, nothing is scheduled from reminders.
        val planned = if (store.settings.enabled)
            ReminderPlan.alarms(store.reminders, store.rang.keys, store.snoozed, now)
                .toMutableMap() else mutableMapOf()

        store.test?.let { t ->
            val seconds = store.snoozed[t.id] ?: t.at
            // The test alarm is set if it has not rung yet and is overdue by at most a minute.
            if (seconds >= now - 60 && t.id !in store.rang) planned[t.id] = seconds
        }

        // Cancel what is no longer needed from the earlier set, and set what is needed.
        (store.scheduled - planned.keys).forEach { ReminderScheduler.cancel(ctx, it) }
        // A past time is set one second ahead, never in the past.
        planned.forEach { (id, seconds) ->
            ReminderScheduler.schedule(ctx, id, maxOf(seconds, now + 1))
        }
        // This records exactly what is set now, so the next pass can cancel whatever drops out.
        store.scheduled = planned.keys
    }

    /** The alarm has played: record the time and drop it from snoozed and scheduled. */
    fun markRang(ctx: Context, id: Int) {
        val store = ReminderStore(ctx)
        store.rang = store.rang + (id to System.currentTimeMillis() / 1000)
        store.snoozed = store.snoozed - id
        store.scheduled = store.scheduled - id
    }

    /** Snooze: set the alarm [minutes] ahead and move the reminder on the server. */
    fun snooze(ctx: Context, id: Int, minutes: Int): Long {
        // The application context is kept because the launched request can outlive the caller.
        val app = ctx.applicationContext
        val store = ReminderStore(app)
        // Multiplying by 60L keeps the arithmetic in Long.
        val at = System.currentTimeMillis() / 1000 + minutes * 60L
        store.snoozed = store.snoozed + (id to at)
        store.rang = store.rang - id
        ReminderScheduler.schedule(app, id, at)
        store.scheduled = store.scheduled + id
        // The test reminder (id = -1) has nothing to move on the server.
        if (id != LocalReminder.TEST_ID) {
            scope.launch {
                try {
                    Api(Prefs(app)).moveReminder(id, at)
                } catch (e: ApiException) {
                    // Only offline failures are queued for the next sync; the signal is already
                    // rescheduled locally either way.
                    if (e.offline) {
                        // Offline, the move is put off until the next sync;
                        // other refusals are dropped.
                        val s = ReminderStore(app); s.pendingMove += (id to at)
                    }
                }
            }
        }
        return at
    }

    /** Mark done: remove it from the schedule and the list on the phone, and on the server. */
    fun done(ctx: Context, id: Int) {
        val app = ctx.applicationContext
        val store = ReminderStore(app)
        // The alarm is cancelled and local state updated before the server call, so the reminder
        // disappears even if that call fails.
        ReminderScheduler.cancel(app, id)
        store.snoozed = store.snoozed - id
        store.scheduled = store.scheduled - id
        // The test reminder exists only here; there is nothing to mark on the server.
        if (id == LocalReminder.TEST_ID) { store.test = null; return }
        store.reminders = store.reminders.filterNot { it.id == id }
        scope.launch {
            try {
                Api(Prefs(app)).setReminderDone(id, true)
            } catch (e: ApiException) {
                if (e.offline) {
                    val s = ReminderStore(app); s.pendingDone += id
                }
            }
        }
    }
}
