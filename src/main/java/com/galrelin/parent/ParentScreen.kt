/*
 * Builds the guardian-side Compose screens: ParentScreen hosts four tabs, and each tab keeps its
 * own remembered state and polls or calls ParentApiClient from coroutines. The devices tab reloads
 * the device list every 30 seconds. It marks a device as lost when its last-seen timestamp is more
 * than 15 minutes old, and vibrates and shows a snackbar once for each device that newly becomes
 * lost. The events tab polls every 10 seconds with an id cursor, merges new alerts on top, and
 * refreshes device names for the cards. The bind tab takes a six-digit code, lists bound devices,
 * and opens a rename dialog or a detail screen. RemoteSettingsCard writes edited settings to the
 * backend and hands them back through onChanged only when the write succeeds. Shared helpers turn
 * ISO-8601 timestamps and type, mode and level strings into display text.
 */
package com.galrelin.parent

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.ui.ProfileScreen
import com.galrelin.guardian.ui.TabScaffold
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.guardian.ui.theme.Elevation
import com.galrelin.guardian.ui.theme.Spacing
import com.galrelin.parent.network.ParentApiClient
import com.galrelin.parent.network.ParentApiClient.AlertEvent
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 15 × 60 × 1000 = 900,000 ms. isLost compares with a strict greater-than, so a device last seen
 * exactly 15 minutes ago is not lost yet. The UI strings hard-code "15 分钟", so changing this value
 * means changing those texts too.
 */
private const val LOST_THRESHOLD_MS = 15L * 60 * 1000

// ═══════════════════════════════════════════════════════════════
// 设备首页
// ═══════════════════════════════════════════════════════════════

@Composable
fun DevicesTab(snackbarHostState: SnackbarHostState) {
    // These are kept as MutableState holders, not just delegates, because refreshDevices writes
    // them from outside the composable; the delegated devices and loading below read the same
    // holders.
    val devicesState = remember { mutableStateOf<List<ParentApiClient.DeviceInfo>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    // Ids that were lost at the previous refresh. The next refresh diffs against this set, so each
    // transition into the lost state alerts once. A device that recovers and is later lost again
    // alerts again.
    val lastLostIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val devices by devicesState
    var loading by loadingState
    // refreshDevices launches its snackbars in this scope because showSnackbar suspends until the
    // message is dismissed; awaiting it inline would stall the refresh.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    /** 刷新设备列表并检测新失联设备 */
    suspend fun refresh() {
        try {
            // New lost devices raise the snackbar and the vibration once; see refreshDevices.
            refreshDevices(context, scope, loadingState, devicesState, lastLostIds, snackbarHostState)
        } catch (e: Exception) {
            // Only the message is logged and the loop keeps going; any state that refreshDevices
            // wrote before throwing stays as it was.
            Log.e("ParentScreen", "device refresh error: ${e.message}")
        }
        // Cleared even after an error, so an empty list shows the empty state
        // instead of a spinner.
        loading = false
    }

    // Load devices on mount + 30s periodic refresh for status updates
    LaunchedEffect(Unit) {
        // The first refresh runs immediately. The Unit key starts the effect once per entry into
        // composition, and it is cancelled when DevicesTab leaves composition.
        refresh()
        while (true) {
            // delay is a cancellable suspension point, so the loop stops here when the effect is
            // cancelled.
            kotlinx.coroutines.delay(30_000)
            refresh()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title
        Text("守护设备", fontSize = 28.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        // The count includes lost devices; it is simply the size of the current list.
        Text("共 ${devices.size} 台 · 离线超过 15 分钟判定失联", fontSize = 14.sp, color = AppColors.textSecondary)
        Spacer(Modifier.height(16.dp))

        // The spinner appears only while nothing has been loaded. Later refreshes set loading to
        // true as well, but the cards stay visible because the list is no longer empty.
        if (loading && devices.isEmpty()) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (devices.isEmpty()) {
            // Reached when loading has finished and the list is empty, including after a failed
            // first fetch.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📭", fontSize = 64.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("还没有绑定设备", fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(8.dp))
                    Text("点击下方「绑定」页添加", fontSize = 14.sp, color = AppColors.textHint)
                }
            }
        } else {
            // Device cards
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each card's tap opens the dialer with no number filled in; the device itself is
                // not passed on.
                devices.forEach { info ->
                    DeviceCard(info, onClick = { openDialer(context) })
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

// ── Device list refresh ──

private suspend fun refreshDevices(
    context: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    devices: MutableState<List<ParentApiClient.DeviceInfo>>,
    lostIds: MutableState<Set<String>>,
    snackbarHostState: SnackbarHostState
) {
    // Spinner visibility is also gated on an empty list in DevicesTab, so this flag shows only
    // during the first load.
    loading.value = true
    // A null result keeps the previous list, so a failed fetch neither clears the cards nor
    // changes the lost set. An empty list from the backend does clear them.
    val list = ParentApiClient.getDevices() ?: devices.value
    devices.value = list
    loading.value = false

    // Lost is re-evaluated against the current clock on every refresh, so a device can become lost
    // without any new data arriving.
    val lostNow = list.filter { it.isLost() }.map { it.deviceId }.toSet()
    // Alert only for devices that became lost since the previous refresh
    for (id in lostNow - lostIds.value) {
        // The id always comes from list, so this lookup finds a device; if ids repeat, the first
        // match is used.
        val dev = list.firstOrNull { it.deviceId == id } ?: continue
        // One vibration per newly lost device. For example, three devices crossing the threshold
        // in the same refresh trigger three vibrate calls and three queued snackbars.
        vibrate(context)
        // SnackbarHostState shows queued messages one after another, so several lost devices
        // produce a sequence of messages rather than one.
        scope.launch {
            snackbarHostState.showSnackbar(
                "❌ 设备 ${dev.deviceId.takeLast(4)} 已离线超过 15 分钟——可能被卸载/关机/被控制！"
            )
        }
    }
    // Replacing the set, rather than adding to it, drops recovered devices, so they can alert
    // again later.
    lostIds.value = lostNow
}

private fun openDialer(context: Context) {
    try {
        // ACTION_DIAL with no data opens an empty dialer. FLAG_ACTIVITY_NEW_TASK lets the start
        // succeed from a non-Activity context. Any failure, such as no dialer app, is swallowed.
        context.startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
}

// A device counts as lost when it was last seen more than 15 minutes ago
private fun ParentApiClient.DeviceInfo.isLost(): Boolean {
    // A device with no last-seen time is never treated as lost.
    val ts = lastSeenAt ?: return false
    try {
        // OffsetDateTime.parse needs an ISO-8601 string with an offset such as "+08:00"; otherwise
        // it throws and the device is reported as not lost. Last seen 16 minutes ago gives 960,000
        // > 900,000, which is lost. A timestamp in the future gives a negative difference, which
        // is not lost.
        val lastSeenMs = OffsetDateTime.parse(ts).toInstant().toEpochMilli()
        if (System.currentTimeMillis() - lastSeenMs > LOST_THRESHOLD_MS) {
            return true
        }
    } catch (_: Exception) {}
    return false
}

// ── Vibration ──

private fun vibrate(context: Context) {
    try {
        // From API 31 (S) the default vibrator comes from VibratorManager; older releases use the
        // deprecated VIBRATOR_SERVICE lookup.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            else @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        if (v.hasVibrator()) {
            // A 1,200 ms one-shot at the default amplitude. Devices without a vibrator are
            // skipped, and any exception, including a missing permission, is swallowed.
            v.vibrate(VibrationEffect.createOneShot(1200, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    } catch (_: Exception) {}
}

// ── Device card ──

@Composable
fun DeviceCard(
    device: ParentApiClient.DeviceInfo,
    onClick: () -> Unit = {}
) {
    // Computed from the wall clock at composition time, so the card updates only when it
    // recomposes, for example after the 30-second refresh.
    val isLost = device.isLost()

    // Lost takes priority over the online flag, so a device reported online with a stale last-seen
    // time still shows the danger colour. Between offline devices, only the colour shows whether a
    // last-seen time exists.
    val dot = when {
        isLost -> AppColors.danger
        device.online -> AppColors.success
        device.lastSeenAt != null -> AppColors.textHint
        else -> AppColors.textSecondary
    }

    // Only three texts exist; an offline device shows the same text whether or not it has a
    // last-seen time.
    val statusText = when {
        isLost -> "❌ 失联（离线超过 15 分钟）"
        device.online -> "● 在线"
        else -> "○ 离线"
    }

    // Any mode other than exactly "TEEN", including "ELDER" and "PARENT", gets the second label;
    // modeLabel maps modes differently.
    val modeText = if (device.mode == "TEEN") "青少年防诱导" else "长辈防诈"

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = if (isLost) CardDefaults.cardColors(containerColor = AppColors.dangerSoft)
                  else CardDefaults.cardColors(containerColor = AppColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(16.dp)
        ) {
            Text(text = statusText, color = dot, fontWeight = FontWeight.Bold)
            Text(text = modeText, color = AppColors.textSecondary)
            // The raw timestamp string is shown unformatted, unlike the event cards, which use
            // dateTimeText.
            device.lastSeenAt?.let { Text(text = it, color = AppColors.textHint) }
        }
    }
}

/**
 * Shows the events tab: it keeps the alert list and device names up to date,
 * and lays out the empty state or the list of alert cards.
 */
@Composable
fun EventsTab(snackbarHostState: SnackbarHostState) {
 // Events are held newest batch first and deduplicated by id.
 var events by remember { mutableStateOf<List<ParentApiClient.AlertEvent>>(emptyList()) }
 // The id cursor passed to getEvents. It starts at 0 and advances only when a poll returns
 // something.
 var lastId by remember { mutableIntStateOf(0) }
 var deviceNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
 
 LaunchedEffect(Unit) {
  while (true) {
   // 新事件追加到顶部
   val newEvents = ParentApiClient.getEvents(lastId)
   if (newEvents.isNotEmpty()) {
    // New events go before the old ones, and distinctBy keeps the first occurrence. With old [5,
    // 4] and new [6, 5], the result is [6, 5, 4], and event 5 is the copy from the new batch.
    events = (newEvents + events).distinctBy { it.id }
    // The cursor becomes the highest kept id, 6 in the example above; the list is non-empty here,
    // so the ?: 0 branch is not taken.
    lastId = events.maxOfOrNull { it.id } ?: 0
   }
   // 刷新设备名
   val devices = ParentApiClient.getDevices()
   // A null result keeps the old names. If device ids repeat, associate keeps the later entry.
   if (devices != null) deviceNames = devices.associate { it.deviceId to it.name }
   // The device list is fetched on every 10-second pass, even when no new events arrived.
   kotlinx.coroutines.delay(10_000)
  }
 }
 
 Column(
  modifier = Modifier
   .fillMaxSize()
   .padding(16.dp),
  verticalArrangement = Arrangement.Top,
  horizontalAlignment = Alignment.Start
 ) {
  Text("预警事件", fontSize = 28.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
  Text("实时推送新安装/下载/使用预警", color = AppColors.textSecondary, fontSize = 14.sp)
  Spacer(Modifier.height(16.dp))
  
  if (events.isEmpty()) {
   Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
     Text("🛡️", fontSize = 64.sp)
     Spacer(Modifier.height(8.dp))
     Text("暂无预警事件", fontSize = 20.sp, fontWeight = FontWeight.Medium)
     Spacer(Modifier.height(4.dp))
     Text("守护正常", color = AppColors.success, fontSize = 14.sp)
    }
   }
  } else {
   Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
    events.forEach { event ->
     EventCard(event, deviceNames[event.deviceId])
     Spacer(Modifier.height(12.dp))
    }
   }
  }
 }
}

// ── Events Tab ────────────────────────────────────────────────────────────────

private fun eventsTabEvents(state: MutableState<List<AlertEvent>>): List<AlertEvent> {
    // These readers return the holder's current value; when called during composition, the read
    // subscribes the caller to changes, as any snapshot-state read does.
    return state.value
}

private fun eventsTabIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun eventsTabLabels(state: MutableState<Map<String, String>>): Map<String, String> {
    return state.value
}

@Composable
fun EventCard(event: AlertEvent, subtitle: String? = null) {
    // The three whens share the keys "HIGH" and "MEDIUM". Any other level, including lowercase or
    // unknown values, falls back to the info styling, so a new level must be added to all three.
    val bgColor = when (event.level) {
        "HIGH"   -> AppColors.dangerSoft
        "MEDIUM" -> AppColors.warningSoft
        else     -> AppColors.infoSoft
    }
    val accentColor = when (event.level) {
        "HIGH"   -> AppColors.danger
        "MEDIUM" -> AppColors.warning
        else     -> AppColors.info
    }
    val levelEmoji = when (event.level) {
        "HIGH"   -> "🔴"
        "MEDIUM" -> "🟠"
        else     -> "🔵"
    }

    Card(
        modifier  = Modifier.fillMaxWidth(),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = bgColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            Modifier
                .padding(Spacing.LG)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                levelEmoji,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(end = Spacing.MD),
            )
            // weight(1f) gives the text column the width left over after the emoji.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        eventTitle(event),
                        style = MaterialTheme.typography.labelLarge,
                        color = accentColor,
                        modifier = Modifier.weight(1f),
                    )
                    // The badge follows the same level mapping as the colours, with the same
                    // fallback for anything other than "HIGH" or "MEDIUM".
                    val badgeText = when (event.level) {
                        "HIGH"   -> "긴급"
                        "MEDIUM" -> "주의"
                        else     -> "참고"
                    }
                    // The pill is clipped before the background is drawn, so the 15 %-alpha accent
                    // tint takes the pill shape.
                    Box(
                        modifier = Modifier
                            .clip(Elevation.pillFull)
                            .background(accentColor.copy(alpha = 0.15f))
                            .padding(horizontal = Spacing.SM, vertical = 2.dp),
                    ) {
                        Text(badgeText, style = MaterialTheme.typography.labelSmall, color = accentColor)
                    }
                }
                // The device name and package name are joined with " · ", and a blank package is
                // dropped. A null subtitle with package "com.example.app" gives just the package.
                // When both are absent, the message and its spacer are skipped.
                val message = listOfNotNull(subtitle, event.packageName.ifBlank { null }).joinToString(" · ")
                if (message.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // dateTimeText returns an empty string for an unparsable timestamp, and the padded
                // Text is still laid out.
                Text(
                    dateTimeText(event.occurredAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

@Composable
fun BindTab(snackbarHostState: SnackbarHostState) {
    // Held as MutableState holders so the launched bind call can clear the code and the busy flag.
    val codeState = remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    var code by codeState
    var loading by loadingState
    // Loaded once on entry with no polling; it changes afterwards only through the calls that
    // receive it.
    val devices = remember { mutableStateOf(listOf<ParentApiClient.DeviceInfo>()) }
    // A non-null value is the device whose rename dialog is open.
    val renameDialog = remember { mutableStateOf<ParentApiClient.DeviceInfo?>(null) }
    val detailDevice = remember { mutableStateOf<ParentApiClient.DeviceInfo?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // A null result leaves the list empty, so "暂无" is shown.
        ParentApiClient.getDevices()?.let { devices.value = it }
    }

    // 详情页优先：有选中就显示详情，back 回列表
    detailDevice.value?.let { d ->
        DeviceDetailScreen(device = d, onBack = { detailDevice.value = null })
        // Returning early emits only the detail screen, so neither the list nor the rename dialog
        // is drawn while it is open. The remember calls above still run, so their state survives
        // going back.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "绑定设备",
            style = MaterialTheme.typography.headlineMedium,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "输入守护端显示的 6 位绑定码",
            color = AppColors.textSecondary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("绑定码") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                if (code.length < 6) {
                    scope.launch { showBindCodeRequired(snackbarHostState) }
                } else {
                    // Set before launching so enabled = !loading disables the button at once and
                    // blocks a second submit. Nothing else in BindTab clears it; the launched call
                    // that receives loadingState has to set it back to false.
                    loading = true
                    scope.launch { bindDeviceAndRefresh(snackbarHostState, codeState, loadingState, devices) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            shape = RoundedCornerShape(12.dp),
        ) {
            // While busy, the button shows a 20 dp spinner in place of its label.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.width(20.dp).height(20.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("绑定")
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("已绑定设备", color = AppColors.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        if (devices.value.isEmpty()) {
            Text("暂无", color = AppColors.textHint, fontSize = 14.sp)
        } else {
            devices.value.forEach { d ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = AppColors.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        val modeDisplay = modeLabel(d.mode)
                        Text(
                            "🛡️ ${d.name.ifBlank { "设备 ${d.deviceId.takeLast(4)}" }}",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "设备 ${d.deviceId.takeLast(4)} · ${if (d.online) "在线" else "离线"} · $modeDisplay",
                            color = AppColors.textSecondary,
                            fontSize = 12.sp,
                        )
                        Row {
                            TextButton(
                                onClick = { renameDialog.value = d },
                            ) { Text("重命名") }
                            TextButton(
                                onClick = { detailDevice.value = d },
                            ) { Text("详情") }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed after the Column, as a separate window over the list.
    renameDialog.value?.let { target ->
        RenameDeviceDialog(
            initialName = target.name,
            onConfirm = { newName ->
                // The dialog closes at once; the list reloads after the backend accepted the name.
                renameDialog.value = null
                scope.launch { renameDeviceAndRefresh(target, newName, snackbarHostState, devices) }
            },
            onDismiss = { renameDialog.value = null }
        )
    }
}

/**
 * These readers and setBusy only read or write a holder's value.
 */
private fun readCode(state: MutableState<String>) = state.value

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDevices(state: MutableState<List<ParentApiClient.DeviceInfo>>) = state.value

private fun readSelectedDevice(state: MutableState<ParentApiClient.DeviceInfo?>) = state.value

private fun readRenameTarget(state: MutableState<ParentApiClient.DeviceInfo?>) = state.value

private suspend fun submitPairCode(
    snackbar: SnackbarHostState,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    devices: MutableState<List<ParentApiClient.DeviceInfo>>
) {
    // A null result from bindDevice becomes an IllegalStateException via error(), so "invalid or
    // already bound code" reaches the failure snackbar. Exceptions thrown by bindDevice itself
    // also land in onFailure.
    val result = runCatching { ParentApiClient.bindDevice(readCode(code)) ?: error("invalid or already bound code") }
    result.fold(
        onSuccess = { info ->
            devices.value = devices.value + info
            code.value = ""
            snackbar.showSnackbar("${info.name} paired!")
        },
        onFailure = { snackbar.showSnackbar("Pairing failed: ${it.message}") }
    )
    // showSnackbar suspends until the message is dismissed or times out, so busy is cleared only
    // after the snackbar has finished, whatever the outcome.
    setBusy(busy, false)
}

private suspend fun renameDevice(
    device: ParentApiClient.DeviceInfo,
    name: String,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>
) {
    // check turns a false result into an IllegalStateException whose message is "rejected", which
    // shows as "Rename failed: rejected". The device list is not touched here.
    runCatching { check(ParentApiClient.renameDevice(device.deviceId, name)) { "rejected" } }.fold(
        onSuccess = { snackbar.showSnackbar("Renamed to $name") },
        onFailure = { snackbar.showSnackbar("Rename failed: ${it.message}") }
    )
    setBusy(busy, false)
}

private fun onPairSubmit(
    scope: CoroutineScope,
    code: MutableState<String>,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    devices: MutableState<List<ParentApiClient.DeviceInfo>>,
) {
    // Pairing codes are exactly six characters long
    if (readCode(code).length != 6) {
        // Because input is capped at six digits, this check fails only for shorter codes.
        scope.launch { snackbar.showSnackbar("Enter the 6-digit pairing code") }
        return
    }
    // Busy is set before the launch so the UI is disabled before the request starts;
    // submitPairCode clears it.
    setBusy(busy, true)
    scope.launch { submitPairCode(snackbar, code, busy, devices) }
}

private fun onRenameConfirm(
    scope: CoroutineScope,
    selected: MutableState<ParentApiClient.DeviceInfo?>,
    device: ParentApiClient.DeviceInfo,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    name: String
) {
    // The selection is cleared first, which closes the dialog before the rename request runs.
    setSelectedDevice(selected, null)
    scope.launch { renameDevice(device, name, snackbar, busy) }
}

@Composable
private fun RenameDeviceDialog(
    initialName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so the text starts from initialName each time the dialog enters
    // composition; it leaves composition whenever the selection is cleared.
    val text = remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename device") },
        text = {
            OutlinedTextField(
                value = readNameText(text),
                // Device names are limited to 20 characters
                onValueChange = { setNameText(text, it.take(20)) },
                label = { Text("Device name") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            TextButton(onClick = {
                if (readNameText(text).isNotBlank()) onConfirm(readNameText(text).trim())
            }) { Text("Confirm") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

/**
 * Plain getter and setter for the dialog's text holder.
 */
private fun readNameText(state: MutableState<String>) = state.value

private fun setNameText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes the selection holder; null means no device is selected.
 */
private fun setSelectedDevice(state: MutableState<ParentApiClient.DeviceInfo?>, value: ParentApiClient.DeviceInfo?) {
    state.value = value
}

// Remote settings card: the reminder level, the notification and popup switches,
// and the whitelist and blacklist editors.
@Composable
internal fun RemoteSettingsCard(
    info: ParentApiClient.DeviceInfo,
    settings: ParentApiClient.DeviceSettings,
    onChanged: (ParentApiClient.DeviceSettings) -> Unit,
) {
    // Saves run in the card's scope, so a pending save is cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    var wlInput by remember { mutableStateOf("") }
    var blInput by remember { mutableStateOf("") }

    // Every action builds its copy from the settings currently passed in, not from any save that
    // is still pending.
    fun save(s: ParentApiClient.DeviceSettings) {
        scope.launch {
            // The card only reflects a change through onChanged with the settings the backend kept (the
            // saved ones when reading them back fails); a failed save leaves the old settings, so a
            // switch or level snaps back to its previous value.
            if (ParentApiClient.setDeviceSettings(info.deviceId, s)) onChanged(ParentApiClient.getDeviceSettings(info.deviceId) ?: s)
        }
    }

    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("提醒与名单设置", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text("提醒等级", color = AppColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row {
                // The selected level is marked only by bold text; tapping it still sends a save.
                listOf("LOW" to "低", "MEDIUM" to "中", "HIGH" to "高").forEach { (v, label) ->
                    val selected = settings.notifyLevel == v
                    OutlinedButton(
                        onClick = { save(settings.copy(notifyLevel = v)) },
                        modifier = Modifier.padding(end = 6.dp),
                        shape = RoundedCornerShape(10.dp),
                    ) { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }
                }
            }
            // 等级定位说明
            Spacer(Modifier.height(4.dp))
            Text("等级定位：", color = AppColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text("· 低：所有预警都提醒（安装/使用/定位/时长等）", color = AppColors.textHint, fontSize = 11.sp)
            Text("· 中：中危及以上才提醒（长时间使用、支付跳转等）", color = AppColors.textHint, fontSize = 11.sp)
            Text("· 高：仅高危提醒（失联、SOS、离开安全区域等）", color = AppColors.textHint, fontSize = 11.sp)
            Text("低于所选等级的预警不弹窗/不通知（事件仍会上报可查）", color = AppColors.textHint, fontSize = 11.sp)

            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("消息通知", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                // The switch reads settings, so it flips only after a successful save delivers new
                // settings through onChanged.
                Switch(checked = settings.notifyMessage, onCheckedChange = { save(settings.copy(notifyMessage = it)) })
                Spacer(Modifier.width(16.dp))
                Text("弹窗提醒", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Switch(checked = settings.notifyPopup, onCheckedChange = { save(settings.copy(notifyPopup = it)) })
            }

            Spacer(Modifier.height(8.dp))
            Text("应用白名单（不预警）", color = AppColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = wlInput, onValueChange = { wlInput = it.trim() },
                    modifier = Modifier.weight(1f), label = { Text("包名") }, singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (wlInput.isNotBlank()) {
                            // distinct keeps the list free of duplicates. For example, [a] plus
                            // "a" stays [a], and a new package goes at the end.
                            save(settings.copy(whitelist = (settings.whitelist + wlInput).distinct()))
                            // The field is cleared right away, before the save finishes, and stays
                            // cleared even if the save fails.
                            wlInput = ""
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("添加") }
            }
            settings.whitelist.forEach { pkg ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(pkg, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    // List minus removes the first matching entry; the add button never adds a
                    // duplicate.
                    TextButton(onClick = { save(settings.copy(whitelist = settings.whitelist - pkg)) }) { Text("移除") }
                }
            }
            if (settings.whitelist.isEmpty()) {
                Text("暂无白名单应用", color = AppColors.textHint, fontSize = 11.sp)
            }

            Spacer(Modifier.height(10.dp))
            Text("应用黑名单（重点预警）", color = AppColors.textSecondary, fontSize = 13.sp)
            Text("名单内应用一旦被安装或使用，立即高危预警", color = AppColors.textHint, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = blInput, onValueChange = { blInput = it.trim() },
                    modifier = Modifier.weight(1f), label = { Text("包名") }, singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (blInput.isNotBlank()) {
                            // Same add rule as the whitelist: append, deduplicate, clear the
                            // field.
                            save(settings.copy(blacklist = (settings.blacklist + blInput).distinct()))
                            blInput = ""
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("添加") }
            }
            settings.blacklist.forEach { pkg ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(pkg, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    TextButton(onClick = { save(settings.copy(blacklist = settings.blacklist - pkg)) }) { Text("移除") }
                }
            }
            if (settings.blacklist.isEmpty()) {
                Text("暂无黑名单应用", color = AppColors.textHint, fontSize = 11.sp)
            }
        }
    }
}

// Applies the new settings locally right away, then pushes them to the server in the background.
private fun saveRemoteSettings(
    onSave: (ParentApiClient.DeviceSettings) -> Unit,
    scope: CoroutineScope,
    info: ParentApiClient.DeviceInfo,
    settings: ParentApiClient.DeviceSettings
) {
    // Unlike save in RemoteSettingsCard, the new settings reach onSave before the network call,
    // and the result of setDeviceSettings is not used.
    onSave(settings)
    scope.launch {
        ParentApiClient.setDeviceSettings(info.deviceId, settings)
    }
}
/**
 * Unknown modes are returned unchanged as their raw string.
 */
fun modeLabel(mode: String): String = when (mode) {
    "TEEN" -> "青少年模式"
    "ELDER" -> "长辈模式"
    "PARENT" -> "监护模式"
    else -> mode
}
/**
 * The instant is shifted to the device's default zone, so the day and hour shown can differ from
 * the offset written in the string. Month and day are unpadded, hour and minute are padded (9:05
 * shows as 09:05), and a parse failure gives "".
 */
fun dateTimeText(iso: String): String {
    return try {
        val time = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        "${time.monthValue}-${time.dayOfMonth} ${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    } catch (e: Exception) {
        ""
    }
}
/**
 * PACKAGE_INSTALLED titles use the app name, or the package name when the app name is blank.
 */
fun eventTitle(event: ParentApiClient.AlertEvent): String = when (event.type) {
    "USAGE_LIMIT_EXCEEDED" -> "⏰ 使用时长已达预警值"
    "LONG_SESSION_ALERT" -> "⏱️ 单次使用时间过长"
    "PAYMENT_JUMP_ALERT" -> "💳 检测到支付跳转（防误充值）"
    "USAGE_REPORT" -> "使用情况上报"
    "PACKAGE_INSTALLED" -> "安装应用：" + event.appName.ifBlank { event.packageName }
    "LOCATION_DISABLED" -> "⚠️ 定位服务已被关闭"
    "LOCATION_RESTORED" -> "✅ 定位服务已恢复"
    "LATE_NIGHT_USAGE" -> "深夜使用手机"
    // Unknown types fall back to the app name, then the package name, then the raw type.
    else -> event.appName.ifBlank { event.packageName }.ifBlank { event.type }
}
/**
 * Same zone conversion as dateTimeText, but only hour and minute are shown; a parse failure gives
 * "".
 */
fun timeText(iso: String): String {
    return try {
        val time = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    } catch (e: Exception) {
        ""
    }
}

/** 监护模式: bound devices, their events, binding, and the profile page. */
@Composable
fun ParentScreen(onAccountChanged: () -> Unit) {
    // One host is shared by all four tabs, so a message raised in any tab appears in the same
    // snackbar area.
    val snackbarHostState = remember { SnackbarHostState() }
    // The label order must match the when below: index 0 is devices, 1 is events, 2 is bind, and
    // any other index shows the profile.
    TabScaffold(listOf("设备", "预警", "绑定", "我的"), snackbarHostState) { tab ->
        when (tab) {
            0 -> DevicesTab(snackbarHostState)
            1 -> EventsTab(snackbarHostState)
            2 -> BindTab(snackbarHostState)
            else -> ProfileScreen(onAccountChanged)
        }
    }
}
