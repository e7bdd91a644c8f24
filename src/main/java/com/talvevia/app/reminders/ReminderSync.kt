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
 * Берёт напоминания с сервера, расписывает их сигналы на телефоне и
 * запоминает, как пользователь их отложил или отметил выполненным.
 * Всё состояние лежит в [ReminderStore].
 */
object ReminderSync {

    /** Напоминание берём в расчёт не дальше чем на неделю вперёд. */
    private const val SNAPSHOT_AHEAD_SEC = 7 * 86_400L

    /** Не тянем больше столького (нужно, чтобы к каждому сходить в CRM). */
    private const val MAX_SNAPSHOTS_PER_SYNC = 12

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val queued = AtomicBoolean(false)

    /** Включены ли сигналы напоминаний на этом устройстве. */
    fun ringsHere(ctx: Context): Boolean = ReminderStore(ctx).settings.enabled

    /**
     * Сигналы включены, и напоминание уже прозвенело, запланировано или
     * отложено на этом устройстве.
     */
    fun handledHere(ctx: Context, id: Int?): Boolean {
        // A reminder without an id is never treated as handled here.
        if (id == null) return false
        val s = ReminderStore(ctx)
        return s.settings.enabled &&
            (id in s.rang || id in s.scheduled || id in s.snoozed)
    }

    /** Запрашивает обновление в фоне — дёшево дёргать сколько угодно. */
    fun requestSync(ctx: Context) {
        val app = ctx.applicationContext
        // Уже запланировано — нечего ставить в очередь ещё.
        if (!queued.compareAndSet(false, true)) return
        scope.launch {
            // Небольшая пауза собирает частые запросы в один проход.
            delay(700)
            // The flag is cleared before the pass starts, so a request made during the pass queues
            // one more pass.
            queued.set(false)
            // Ошибки синхронизации наружу не выпускаем.
            runCatching { sync(app) }
        }
    }

    /** Полный выход или сброс: убирает следы напоминаний с устройства. */
    fun clear(ctx: Context) {
        val store = ReminderStore(ctx)
        store.scheduled.forEach { ReminderScheduler.cancel(ctx, it) }
        store.clear()
    }

    /**
     * Подтягивает напоминания с сервера и приводит расписание сигналов в
     * соответствие. Проходы идут строго по одному.
     */
    suspend fun sync(ctx: Context) {
        lock.withLock {
            try {
                val prefs = Prefs(ctx)
                val store = ReminderStore(ctx)
                // Без входа только снимаем расписанное, чтобы не звенело
                // уже недоступное напоминание.
                if (prefs.token == null) {
                    // Only alarms are removed. The saved reminders stay so they can be used after
                    // the next sign-in.
                    store.scheduled.forEach { ReminderScheduler.cancel(ctx, it) }
                    store.scheduled = emptySet()
                    return
                }
                val api = Api(prefs)

                val enabled = store.settings.enabled

                // Сначала шлём накопившиеся без сети действия. Каждое убираем из
                // очереди после отправки; без сети или с неверным токеном
                // прерываемся, и хвост ждёт следующего прохода.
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

                // Сообщаем серверу, нужны ли здесь сигналы, только при смене.
                prefs.pushToken?.let { token ->
                    if (store.toldServer != enabled) {
                        api.registerDevice(token, enabled)
                        // This is set only after registerDevice succeeds, so a failed call is
                        // retried on the next pass.
                        store.toldServer = enabled
                    }
                }

                // Список напоминаний нужен, только если сигналы здесь включены.
                if (enabled) refresh(api, store)
            } catch (e: ApiException) {
                // ошибка сервера: расписание всё равно пересобираем по тому, что есть
            }
            // Reschedule runs after a server error too, but the signed-out branch returns before
            // reaching it.
            reschedule(ctx)
        }
    }

    /**
     * Отправляет одно отложенное действие. Без сети или с неверным токеном
     * ошибку бросает дальше; прочие отказы сервера проглатывает, и действие
     * считается отработанным.
     */
    private suspend fun sendOrDrop(send: suspend () -> Unit) {
        try {
            send()
        } catch (e: ApiException) {
            if (e.offline || e.unauthorized) throw e
        }
    }

    /**
     * Обновляет сохранённый список напоминаний. К ближайшим (не дальше недели,
     * не больше [MAX_SNAPSHOTS_PER_SYNC] за проход) подтягивает снимок лида из
     * CRM; для остальных переносит снимок, добытый раньше. Заодно чистит
     * отложенные и отзвеневшие записи.
     */
    private suspend fun refresh(api: Api, store: ReminderStore) {
        val now = System.currentTimeMillis() / 1000

        // Имя пользователя обновляем не чаще раза в сутки.
        if (store.firstName.isEmpty() || now - store.firstNameAt > 86_400) {
            val me = api.me()
            // An empty name gives an empty first name, so the profile is fetched again on every
            // pass.
            store.firstName = me.user.name.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
            store.firstNameAt = now
        }

        val prev = store.reminders.associateBy { it.id }
        // Просроченные больше чем на пять минут и не отложенные здесь не держим.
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
                until !in 0..7_200 // вошли в окно показа — пересоберём для точности

            // В CRM ходим только за неделю вперёд и в пределах бюджета прохода.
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

            // Иначе берём снимок этого лида из текущего прохода или прошлый.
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
        // Убираем хвосты сделанных и старые запоминалки срабатываний.
        val alive = updated.map { it.id }.toSet()
        // The test reminder (-1) is never in the server list, so its snooze is kept explicitly.
        store.snoozed = store.snoozed.filterKeys { it in alive || it == LocalReminder.TEST_ID }
        // Ring marks older than a week are dropped; one made 700 000 s ago is past the 604 800 s
        // limit.
        store.rang = store.rang.filterValues { now - it < SNAPSHOT_AHEAD_SEC }
    }

    /**
     * Приводит расписание сигналов в соответствие со списком напоминаний,
     * отложенными и отзвеневшими (см. [ReminderPlan]), плюс тестовый сигнал.
     */
    fun reschedule(ctx: Context) {
        val store = ReminderStore(ctx)
        val now = System.currentTimeMillis() / 1000

        // Сигналы выключены — из напоминаний ничего не ставим.
        val planned = if (store.settings.enabled)
            ReminderPlan.alarms(store.reminders, store.rang.keys, store.snoozed, now)
                .toMutableMap() else mutableMapOf()

        store.test?.let { t ->
            val seconds = store.snoozed[t.id] ?: t.at
            // Тестовый ставим, если он ещё не прозвенел и просрочен не больше чем на минуту.
            if (seconds >= now - 60 && t.id !in store.rang) planned[t.id] = seconds
        }

        // Снимаем лишнее из ранее расставленного, расставляем нужное.
        (store.scheduled - planned.keys).forEach { ReminderScheduler.cancel(ctx, it) }
        // Прошедшее ставим на секунду вперёд, в прошлое — никогда.
        planned.forEach { (id, seconds) ->
            ReminderScheduler.schedule(ctx, id, maxOf(seconds, now + 1))
        }
        // This records exactly what is set now, so the next pass can cancel whatever drops out.
        store.scheduled = planned.keys
    }

    /** Сигнал отыграл: запоминаем время и снимаем его из отложенных и расписанных. */
    fun markRang(ctx: Context, id: Int) {
        val store = ReminderStore(ctx)
        store.rang = store.rang + (id to System.currentTimeMillis() / 1000)
        store.snoozed = store.snoozed - id
        store.scheduled = store.scheduled - id
    }

    /** Отложить: поставить сигнал на [minutes] вперёд и перенести напоминание на сервере. */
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
        // Тестовому (id = -1) переносить на сервере нечего.
        if (id != LocalReminder.TEST_ID) {
            scope.launch {
                try {
                    Api(Prefs(app)).moveReminder(id, at)
                } catch (e: ApiException) {
                    // Only offline failures are queued for the next sync; the signal is already
                    // rescheduled locally either way.
                    if (e.offline) {
                        // Без сети откладываем перенос до следующего синка;
                        // прочие отказы отбрасываем.
                        val s = ReminderStore(app); s.pendingMove += (id to at)
                    }
                }
            }
        }
        return at
    }

    /** Отметить сделанным: убрать из расписания и из списка на телефоне, на сервере. */
    fun done(ctx: Context, id: Int) {
        val app = ctx.applicationContext
        val store = ReminderStore(app)
        // The alarm is cancelled and local state updated before the server call, so the reminder
        // disappears even if that call fails.
        ReminderScheduler.cancel(app, id)
        store.snoozed = store.snoozed - id
        store.scheduled = store.scheduled - id
        // Тестовый существует только здесь; на сервере отмечать нечего.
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
