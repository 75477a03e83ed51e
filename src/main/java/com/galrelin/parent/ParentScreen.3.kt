package com.galrelin.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.parent.network.ParentApiClient

/**
 * Shows the events tab: it keeps the alert list and device names up to date,
 * and lays out the empty state or the list of alert cards.
 */
@Composable
fun EventsTab(snackbarHostState: SnackbarHostState) {
 var events by remember { mutableStateOf<List<ParentApiClient.AlertEvent>>(emptyList()) }
 // Held only by remember, so it starts again at 0 whenever this composable re-enters composition.
 var lastId by remember { mutableIntStateOf(0) }
 var deviceNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
 
 LaunchedEffect(Unit) {
  while (true) {
   // 新事件追加到顶部
   val newEvents = ParentApiClient.getEvents(lastId)
   if (newEvents.isNotEmpty()) {
    // New events go in front, and distinctBy keeps the first copy of each id, so a re-sent event
    // replaces the older one and the newest batch stays on top.
    events = (newEvents + events).distinctBy { it.id }
    // The highest id seen becomes the cursor for the next getEvents call; it only moves when
    // something arrived.
    lastId = events.maxOfOrNull { it.id } ?: 0
   }
   // 刷新设备名
   val devices = ParentApiClient.getDevices()
   // The whole map is rebuilt each poll; if two devices share a deviceId, the last one wins, and
   // an unknown id gives EventCard a null name.
   deviceNames = devices.associate { it.deviceId to it.name }
   // The wait starts after both requests finish, so polls run at least 10 seconds apart.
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
  Text("实时推送新安装/下载/使用预警", color = AppColors.TextSecondary, fontSize = 14.sp)
  Spacer(Modifier.height(16.dp))
  
  if (events.isEmpty()) {
   Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
     Text("🛡️", fontSize = 64.sp)
     Spacer(Modifier.height(8.dp))
     Text("暂无预警事件", fontSize = 20.sp, fontWeight = FontWeight.Medium)
     Spacer(Modifier.height(4.dp))
     Text("守护正常", color = AppColors.Success, fontSize = 14.sp)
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
