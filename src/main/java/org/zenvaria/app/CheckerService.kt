/*
 * Runs long background jobs as a foreground service. A start intent hands the job kind and params
 * to Py.bridge() on a worker thread. A main-thread tick then polls the bridge status every 1.5 s
 * and redraws the progress notification. When status stops reporting running, finalizeThenFinish
 * publishes results, settles billing and notifies, then either switches to resumed downloads or
 * tears the service down. Bridge calls always run off the main thread and post their results back
 * through handler, so instance fields are written on the main thread. Wake and Wi-Fi locks and the
 * network callback are taken at start and released in finish or onDestroy.
 */
package org.zenvaria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.io.File
import org.json.JSONObject

class CheckerService : Service() {
  /**
   * Set by ACTION_STOP on the main thread but read and cleared on the finalize worker thread,
   * hence volatile; it makes the completion notice and the server report say the job was stopped.
   */
  @Volatile private var stopRequested = false
  private val handler = Handler(Looper.getMainLooper())
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null
  private var netCb: ConnectivityManager.NetworkCallback? = null
  /**
   * Latest status snapshot stored by update(); finalizeThenFinish reads it for counts, the output
   * path and the error text.
   */
  private var lastStatus = JSONObject()
  private var startedAt = 0L
  /**
   * Lets finalizeThenFinish run only once per job; cleared again when a start succeeds or resumed
   * downloads take over.
   */
  private var finishing = false
  /**
   * True from a start request until its result is posted back; while set, update() only
   * reschedules itself, so a stale not-running status cannot end the new job.
   */
  @Volatile private var starting = false
  /**
   * Drives the title, the status parsing in update() and the tab the notification opens; it
   * changes only when the bridge accepts a start or downloads resume.
   */
  private var kind = "pdf" // задание, которое сейчас ведёт сервис
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Every branch returns START_NOT_STICKY, so the service is not recreated with a null intent
   * after being killed; a start intent without params returns before anything happens.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Py.init(applicationContext)
    when (intent?.action) {
      ACTION_START -> {
        val params = intent?.getStringExtra("params") ?: return START_NOT_STICKY
        val wanted = intent?.getStringExtra("kind") ?: "pdf"
        // Было ли уже активно задание до этого старта.
        val otherRunning = active
        // Флаг ставим до запуска: иначе опрос сочтёт только что стартовавшее задание
        // уже остановившимся.
        starting = true
        // Cancels any pending poll so the previous tick chain cannot run while this start is in
        // flight.
        handler.removeCallbacks(tick)
        // Плашку показываем сразу, до обращения к мосту.
        val startLabel =
            if (otherRunning) title() else Jobs.label(this, wanted)
        // Max 0 leaves the notification without a progress bar, since buildNotif only draws one
        // for max above 0.
        goForeground(
            buildNotif(
                listOf(startLabel, getString(R.string.starting)).joinToString(" - "),
                "",
                0,
                0,
                true
            )
        )
        acquireLocks()
        registerNet()
        // Set before the bridge answers, so other code sees the service busy during the start;
        // finish clears it if nothing ends up running.
        active = true
        // Мост вызываем не на главном потоке.
        val svc = this
        Thread {
              // The bridge learns the network state before the job starts: registerNet's push runs on
              // a thread of its own, and a job started offline must wait rather than fail its requests.
              runCatching { Py.bridge().callAttr("net", online(getSystemService(ConnectivityManager::class.java)!!)) }
              val ok =
                  try {
                    Py.bridge().callAttr("start", wanted, params).toBoolean()
                  } catch (e: Exception) {
                    e.printStackTrace()
                    false
                  }
              // When the bridge refuses, Jobs.kind() names whatever job is running; a failure
              // there yields an empty string.
              val runningKind =
                  if (ok) wanted
                  else runCatching { Jobs.kind() }.getOrNull().orEmpty()
              // True when this job started or another job is still running; only then is polling
              // worth continuing.
              val alreadyBusy = ok || Jobs.running()
              // Бридж задание не взял, а идёт другое — закрыть расчёт по нему нулём.
              if (!ok && wanted != runningKind) {
                // Example: a books request refused while a pdf job runs settles books with 0; a
                // refused request of the same kind as the running job settles nothing here.
                runCatching { Billing.settleFor(applicationContext, wanted, 0) }
              }
              handler.post {
                // These fields are reset only on success, so a refused start leaves the running
                // job's kind, start time and stop flag as they were.
                if (ok) {
                  kind = wanted
                  currentKind = wanted
                  finishing = false
                  stopRequested = false
                  startedAt = System.currentTimeMillis()
                } else {
                  // Занято другим заданием — назвать его; иначе просто сообщить об отказе.
                  val msg =
                      if (alreadyBusy)
                          getString(R.string.job_busy, Jobs.label(svc, runningKind))
                      else getString(R.string.job_failed_title, Jobs.label(svc, wanted))
                  Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                }
                starting = false
                // Опрос нужен, только если какое-то задание идёт; иначе гасим плашку.
                if (!alreadyBusy && !otherRunning) {
                  // Neither this nor an earlier job is running, so the foreground notice shown at
                  // the start is removed and the service stops.
                  finish("", "")
                } else {
                  // Removing before posting keeps exactly one tick chain alive.
                  handler.removeCallbacks(tick)
                  handler.post(tick)
                }
              }
            }
            .start()
      }
      ACTION_STOP -> {
        // Only the flag is recorded here; the poll later sees the job end and reports it as
        // stopped.
        stopRequested = true
        Thread { sendStopCommand() }.start()
      }
      ACTION_PAUSE -> {
        // Переключатель: по фактическому состоянию ядра решаем — пауза или возобновление.
        Thread { togglePause() }.start()
      }
    }
    return START_NOT_STICKY
  }

  fun sendStopCommand() {
    runCatching { Py.bridge().callAttr("command", "stop") }
  }

  fun togglePause() {
              runCatching {
                // A missing paused key reads as false, so that case sends pause.
                val st = JSONObject(Py.bridge().callAttr("status").toString())
                Py.bridge().callAttr("command", if (st.optBoolean("paused")) "resume" else "pause")
              }
  }

  /**
   * Each run fetches status on a new thread and posts update() back; update() schedules the next
   * run, so polling continues only while update keeps posting.
   */
  private val tick = Tick()

  inner class Tick : Runnable {
        override fun run() {
          // status() опрашиваем не на главном потоке.
          Thread { fetchStatusAndPost() }.start()
        }

        fun fetchStatusAndPost() {
                val st =
                    try {
                      JSONObject(Py.bridge().callAttr("status").toString())
                    } catch (e: Exception) {
                      // An empty object reads running as false, so a failing status call ends
                      // polling and finalizes the job.
                      JSONObject()
                    }
                handler.post { update(st) }
        }

        fun update(st: JSONObject) {
          // Пока старт не вернул управление, состояние не трактуем как «уже остановилось».
          if (starting) {
            // Retries in 500 ms without storing the snapshot.
            handler.postDelayed(this, 500)
            return
          }
          lastStatus = st
          val running = st.optBoolean("running")
          var total: Int
          var done: Int

          val text: String
          if (kind == "pdf") {
            total = st.optInt("total")
            val remaining = st.optInt("remaining")
            // Example: total 200 and remaining 50 give done 150; with total 0, done is 0 and no
            // bar is drawn.
            done = if (total > 0) total - remaining else 0
            text =
                "" +
                    done +
                    "/" +
                    total +
                    " | Yes " +
                    st.optInt("yes") +
                    " | No " +
                    st.optInt("no") +
                    " | " +
                    String.format("%.2f b/s", st.optDouble("speed", 0.0))
          } else {
            total = st.optInt("total")
            done = st.optInt("done")
            text = st.str("status")
          }
          // Download progress is rescaled to per-mille of file bytes: fd 300 of ft 1200 gives done
          // 250 of 1000, replacing the item counts; with ft 0 the item counts stay.
          if (kind == "download") {
            val s = st.optJSONObject("stats") ?: JSONObject()
            val ft = s.optLong("ftotal")
            val fd = s.optLong("fdone")
            if (ft > 0L) {
              total = 1000
              done = ((fd * 1000) / ft).toInt()
            }
          }
          val sub =
              getString(
                  when {
                    !running -> R.string.st_done
                    st.optBoolean("net_wait") -> R.string.waiting_internet
                    st.optBoolean("stopping") -> R.string.stopping
                    st.optBoolean("paused") -> R.string.pause
                    else -> R.string.st_downloading
                  }
              )
          val title = listOf(title(), sub).joinToString(" - ")
          val nm = getSystemService(NotificationManager::class.java)!!
          if (running) {
            nm.notify(NOTIF_ID, buildNotif(title, text, total, done, true))
            // Notifying with the same NOTIF_ID replaces the foreground notice in place; the next
            // poll follows in 1.5 s.
            handler.postDelayed(this, 1500)
          } else {
            finalizeThenFinish(title, text)
          }
        }
      }

  /**
   * Returns success count, failure count and total, the order settleFor, jobDone and jobComplete
   * take them in; kinds without failures report 0. For pdf, yes_new wins when present, so yes 40
   * with yes_new 12 counts 12.
   */
  private fun counts(kind: String, st: JSONObject): IntArray =
      when (kind) {
        "download" -> {
          val s = st.optJSONObject("stats") ?: JSONObject()
          intArrayOf(s.optInt("ok"), s.optInt("fail"), st.optInt("total"))
        }
        "books" -> {
          val s = st.optJSONObject("stats") ?: JSONObject()
          // Falls back to the top-level done when stats has no books key.
          intArrayOf(s.optInt("books", st.optInt("done")), 0, st.optInt("total"))
        }
        "pdf" ->
            intArrayOf(
                st.optInt(if (st.has("yes_new")) "yes_new" else "yes"),
                st.optInt("no"),
                st.optInt("total"),
            )
        else -> intArrayOf(st.optInt("done"), 0, st.optInt("total"))
      }

  // Опрос ядра остановился: сперва в фоне разбираем итог, и только потом гасим плашку
  // и уведомляем.
  private fun finalizeThenFinish(title: String, text: String) {
    // Both the tick and onTaskRemoved lead here; the flag lets only the first through.
    if (finishing) return
    finishing = true
    handler.removeCallbacks(tick)
    // Status, kind and elapsed time are captured on the main thread before the worker starts,
    // because the resume path below changes kind.
    val st = lastStatus
    val kind = kind
    val elapsed = System.currentTimeMillis() - startedAt
    val appCtx = applicationContext
    Thread {
          val published =
              when (kind) {
                "pdf" -> runCatching { Results.publishPending(appCtx) }.getOrNull()
                "books",
                "price" -> {
                  // Only a non-empty out path that exists on disk is published; otherwise
                  // published stays null.
                  val path = st.optString("out").takeIf { it.isNotEmpty() && File(it).exists() }
                  path?.let {
                    runCatching { Results.publish(appCtx, File(it), kind) }.getOrNull()
                  }
                }
                // Each file the download job saved is listed; the last one is the published result.
                "download" -> st.optJSONObject("stats")?.optJSONArray("files")?.let { a ->
                    (0 until a.length()).mapNotNull { runCatching { Results.publish(appCtx, File(a.getString(it)), kind) }.getOrNull() }.lastOrNull()
                }
                else -> null
              }
          val stopped = stopRequested
          // Cleared here so the next job does not inherit a stop.
          stopRequested = false
          val c = counts(kind, st)
          // Settles with the success count c[0]; billing, notification and reporting failures are
          // each swallowed so the later steps still run.
          runCatching { Billing.settleFor(appCtx, kind, c[0]) }
          // Строку «null» за ошибку не принимаем.
          val error = st.optString("error").takeIf { it.isNotEmpty() && it != "null" }
          runCatching {
            Notifier.jobDone(appCtx, kind, title(), c[0], c[1], c[2], stopped, published, error)
          }
          // Серверу сообщаем только о долгих заданиях и когда экран приложения не виден.
          if (!MainActivity.visible &&
              elapsed >= EMAIL_MIN_MS &&
              Api.isSignedIn(appCtx))
              // Example: a 90 s job that ends while the app is hidden and the user is signed in is
              // reported; a 30 s job is not, since EMAIL_MIN_MS is 60000.
              runCatching {
                Api.jobComplete(
                    appCtx,
                    kind,
                    c[0],
                    c[1],
                    c[2],
                    published?.optString("name").orEmpty(),
                    stopped,
                )
              }
          // Only pdf and books jobs ask the bridge to resume preempted work; any failure counts as
          // no resume.
          val resume =
              kind in listOf("pdf", "books") && runCatching { Py.bridge().callAttr("resume_preempted").toBoolean() }.getOrDefault(false)
          handler.post {
            val message =
                if (published != null) {
                  getString(
                          R.string.result_saved,
                          published.optString("name"),
                          published.optString("location"),
                      )
                      .also {
                        Toast.makeText(appCtx, it, Toast.LENGTH_LONG).show()
                        val current = MainActivity.getCurrent()
                        // The saved-result view opens only when an activity instance exists and is
                        // on screen.
                        if (current != null && MainActivity.visible) {
                          Results.showSaved(current, published)
                        }
                      }
                } else if (error != null) {
                  val reason = getString(R.string.job_failed_title, title())
                  Toast.makeText(appCtx, "$reason\n$error", Toast.LENGTH_LONG).show()
                  text
                } else text
            // Ядро возобновило отложенные загрузки — плашка сразу переключается на них.
            if (resume) {
              Toast.makeText(appCtx, getString(R.string.downloads_resumed), Toast.LENGTH_SHORT)
                  .show()
              // The service, locks and network callback stay alive and polling restarts under the
              // download kind instead of calling finish.
              this.kind = "download"
              CheckerService.currentKind = this.kind
              finishing = false
              startedAt = System.currentTimeMillis()
              handler.post(tick)
            } else finish(title, message)
          }
        }
        .start()
  }

  /**
   * Clears the public flags, drops the network callback and locks, removes the notification and
   * stops the service; finishing stays true, so a late tick returns early in finalizeThenFinish.
   */
  private fun finish(@Suppress("UNUSED_PARAMETER") title: String, @Suppress("UNUSED_PARAMETER") message: String) {
    finishing = true
    active = false
    currentKind = ""
    unregisterNet()
    releaseLocks()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Unknown kinds fall through to the pdf label, as pdf itself does.
   */
  private fun title(): String = getString(
      when (kind) {
        "download" -> R.string.bulk_title
        "books" -> R.string.tab_books
        "price" -> R.string.tab_price
        else -> R.string.tab_pdf
      }
  )

  private fun goForeground(n: Notification) {
    // From API 29 the data-sync foreground type is passed explicitly; older versions use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(
            NOTIF_ID,
            n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        else startForeground(NOTIF_ID, n)
  }

  private fun buildNotif(title: String, text: String, max: Int, progress: Int, ongoing: Boolean): Notification {
    // Channels exist only from API 26, so channel setup is skipped below it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val m = getSystemService(NotificationManager::class.java)!!
      // Low importance, so progress updates make no sound.
      m.createNotificationChannel(NotificationChannel(CHANNEL, "Progress", NotificationManager.IMPORTANCE_LOW))
    }
    // Reopens the main activity with the current kind as the tab extra; FLAG_UPDATE_CURRENT
    // refreshes that extra when kind changes.
    val open =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("tab", kind),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    // Tapping stop delivers ACTION_STOP back to onStartCommand.
    val stopIntent =
        PendingIntent.getService(
            this,
            1,
            Intent(this, CheckerService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    val b =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
    // Кнопка «Стоп» — только пока задание идёт.
    if (ongoing) b.addAction(NotificationCompat.Action(0, getString(R.string.stop), stopIntent))
    // Progress is clamped, so done 1200 of max 1000 shows a full bar.
    if (max > 0) b.setProgress(max, progress.coerceIn(0, max), false)
    return b.build()
  }
  /**
   * Bridge errors during stop and wait_finish are ignored so the finalization below still runs.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    // Приложение смахнули из «Недавних»: останавливаем задание, ждём его конца и подводим итог.
    Thread { stopBridgeOnRemoval() }.start()
    super.onTaskRemoved(rootIntent)
  }

  fun stopBridgeOnRemoval() {
          try {
            Py.bridge().callAttr("command", "stop")
            Py.bridge().callAttr("wait_finish", 120)
          } catch (e: Exception) {}
          // The poll is cancelled first; if it had already begun finalizing, the finishing flag
          // makes this call return early.
          handler.post { postStopFinish() }
  }

  fun postStopFinish() {
            handler.removeCallbacks(tick)
            finalizeThenFinish(
                getString(R.string.job_stopped_title, title()),
                getString(R.string.resume),
            )
  }

  override fun onDestroy() {
    // Drops every pending post, so no tick or finalize callback runs after destruction.
    handler.removeCallbacksAndMessages(null)
    unregisterNet()
    releaseLocks()
    active = false
    super.onDestroy()
  }

  private fun registerNet() {
    // Registers at most once until unregisterNet clears netCb.
    if (netCb != null) return
    val cm = getSystemService(ConnectivityManager::class.java) ?: return
    fun push(online: Boolean) {
      Thread { runCatching { Py.bridge().callAttr("net", online) } }.start()
    }
    val cb =
        object : ConnectivityManager.NetworkCallback() {
          // Each change is sent to the bridge through net on its own thread.
          override fun onAvailable(network: Network) = push(true)

          override fun onCapabilitiesChanged(
              network: Network,
              caps: NetworkCapabilities,
          ) {
            // A network becoming validated is also treated as coming online.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) push(true)
          }

          override fun onLost(network: Network) {
            // Потерю сети подтверждаем с задержкой: к тому времени может подняться другая сеть.
            handler.postDelayed({ pushOfflineIfLost(::push, cm) }, 1500)
          }
        }
    // netCb is stored only if registration succeeded, so unregisterNet never unregisters a
    // callback that was not registered, and a later registerNet can try again.
    runCatching { cm.registerDefaultNetworkCallback(cb) }
        .onSuccess { netCb = cb }
    // Текущее состояние сети передаём сразу.
    push(online(cm))
  }

  private fun unregisterNet() {
    val cb = netCb ?: return
    runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
    netCb = null
    // With the callback gone, the bridge is left with net set to true, since nothing will report
    // later changes.
    Thread { pushNetOnline() }.start()
  }

  fun pushNetOnline() {
    runCatching { Py.bridge().callAttr("net", true) }
  }

  /**
   * The null checks keep a repeated start from creating second locks; both are
   * non-reference-counted, so one release frees each however many times acquire ran.
   */
  private fun acquireLocks() {
    if (wakeLock == null) {
      val pm = getSystemService(POWER_SERVICE) as PowerManager
      wakeLock =
          pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BookTools:cpu").apply {
            setReferenceCounted(false)
            acquire()
          }
    }
    if (wifiLock == null) {
      (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).apply {
        wifiLock = createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BookTools:wifi")
        wifiLock?.apply {
          setReferenceCounted(false)
          acquire()
        }
      }
    }
  }

  private fun releaseLocks() {
    // Release is guarded by isHeld and wrapped, because releasing a wake lock that is not held
    // throws.
    runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
    runCatching { if (wifiLock?.isHeld == true) wifiLock?.release() }
    wakeLock = null
    wifiLock = null
  }

  companion object {
    const val CHANNEL = "booktools_progress"
    const val CHANNEL_DONE = "booktools_done"
    /**
     * Shared by the foreground start and every progress update, so each one replaces the same
     * notice.
     */
    const val NOTIF_ID = 11
    const val ACTION_START = "start"
    const val ACTION_STOP = "stop"
    const val ACTION_PAUSE = "pause"

    // Задания короче этого серверу не сообщаются.
    const val EMAIL_MIN_MS = 60_000L
    /**
     * Set on start and cleared by finish and onDestroy; the start path reads it to tell whether an
     * earlier job was running.
     */
    @Volatile var active = false
    // Тип задания, которое сейчас ведёт сервис.
    @Volatile var currentKind = ""

    // Online only when an active network exists and has the internet capability.
    private fun online(manager: ConnectivityManager): Boolean {
      val n = manager.activeNetwork ?: return false
      return manager.getNetworkCapabilities(n)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    @JvmStatic fun pushOfflineIfLost(push: (Boolean) -> Unit, cm: ConnectivityManager) {
      if (!online(cm)) push(false)
    }
  }
}
