/*
 * Shows one full-screen alert window at a time over other apps for a risk level, and for HIGH risk
 * also reads a warning aloud. Both entry points go through showInternal, which applies the popup
 * switch and weight threshold from SettingsManager and then hops to the main thread. There
 * showInternalNow builds the view, adds it through WindowManager and wires its button to dismiss.
 * The singleton fields are shared state: a non-null overlayView blocks further alerts until
 * dismiss clears it, and tts is kept between alerts so later ones can speak at once.
 */
package com.galrelin.guardian.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.shared.model.RiskLevel

import java.util.Locale

/**
 * 全屏预警弹窗（全家守卫版）。
 *
 * 关键逻辑：
 * - 受"弹窗提醒"开关控制（[SettingsManager.remoteNotifyPopup]）
 * - 受"提醒阈值"控制（[SettingsManager.remoteNotifyLevelWeight]）：
 *     只有风险权重 >= 阈值才弹窗
 * - 高风险额外语音播报（TTS）
 */
object AlertOverlayManager {

    /**
     * Posts to the main looper so view work runs on the UI thread, whatever thread show or
     * showAlert is called from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null exactly while an alert window is attached; it is the only guard against stacking
     * windows.
     */
    private var overlayView: View? = null

    private var tts: TextToSpeech? = null
    /**
     * Set only from the TTS init callback; while false, speakAlert builds a new engine instead of
     * speaking.
     */
    private var ttsReady = false

    /**
     * 检查 SYSTEM_ALERT_WINDOW 权限
     */
    fun canShowOverlay(context: Context): Boolean {
        // showInternal does not call this, so without the permission addView fails and the alert
        // is dropped in showInternalNow's catch.
        return Settings.canDrawOverlays(context)
    }

    /**
     * 显示全屏预警弹窗（自动构造标题与内容）。
     *
     * 是否真正弹出由"弹窗提醒"开关与"提醒阈值"共同决定（统一走 [showInternal] 的守卫）。
     */
    fun show(context: Context, appName: String, packageName: String, level: RiskLevel) {
        val title = when (level) {
            RiskLevel.HIGH -> "\u26A0\uFE0F \u9AD8\u5371\u98CE\u9669"
            RiskLevel.MEDIUM -> "\u26A0\uFE0F \u4E2D\u5371\u98CE\u9669"
            RiskLevel.LOW -> "\uD83D\uDD35 \u65B0\u5E94\u7528\u5B89\u88C5"
        }
        val message = when (level) {
            RiskLevel.HIGH ->
                "\u68C0\u6D4B\u5230\u300C$appName\u300D\n\n\u53EF\u80FD\u662F\u8FDC\u7A0B\u63A7\u5236\u6216\u8BC8\u9A97\u5E94\u7528\n\u8BF7\u52FF\u70B9\u51FB\u3001\u8BF7\u52FF\u8F93\u5165\u4EFB\u4F55\u4FE1\u606F\uFF01\n\n\u8BF7\u7ACB\u5373\u8054\u7CFB\u5BB6\u4EBA\uFF01"
            RiskLevel.MEDIUM ->
                "\u68C0\u6D4B\u5230\u300C$appName\u300D\n\n\u6765\u6E90\u672A\u77E5\u6216\u6743\u9650\u5F02\u5E38\n\u8BF7\u8C28\u614E\u4F7F\u7528"
            RiskLevel.LOW ->
                "\u68C0\u6D4B\u5230\u300C$appName\u300D\n\n\u5DF2\u5B89\u88C5\u5230\u60A8\u7684\u624B\u673A"
        }
        // The app name doubles as the spoken text, so the HIGH-risk voice line names the app.
        showInternal(context, title, message, level, appName)
    }

    /**
     * 远程通知等已自带标题/正文的场景，复用全屏弹窗 + 语音提醒。
     */
    fun showAlert(context: Context, title: String, message: String, level: RiskLevel) {
        // Here the title is what gets spoken, so it lands in speakAlert's appName parameter.
        showInternal(context, title, message, level, title)
    }

    private fun showInternal(
        context: Context,
        title: String,
        message: String,
        level: RiskLevel,
        speakText: String
    ) {
        if (!SettingsManager.remoteNotifyPopup) return
        // Drops alerts whose level weight is below the configured threshold; an equal weight still
        // shows.
        if (level.weight < SettingsManager.remoteNotifyLevelWeight) return
        // Checked on the calling thread, so it cannot see alerts still queued on the handler,
        // which is why showInternalNow checks again.
        if (overlayView != null) return
        mainHandler.post {
            showInternalNow(context, title, message, level, speakText)
        }
    }

    private fun showInternalNow(
        context: Context,
        title: String,
        message: String,
        level: RiskLevel,
        speakText: String
    ) {
        // Second check on the main thread: if two calls were queued before either attached, only
        // the first gets through.
        if (overlayView != null) return

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val view = buildOverlayView(context, title, message, level)

        // Full-screen overlay window that keeps the screen on; it sets neither a not-focusable nor
        // a not-touchable flag, so it takes input until dismissed.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.CENTER

        try {
            wm.addView(view, params)
            // Recorded only after addView succeeds, so a failed add leaves the manager free to
            // show the next alert.
            overlayView = view
            // Replaces the empty placeholder listener from buildOverlayView, because dismiss needs
            // this WindowManager.
            view.findViewById<Button>(R_ID_BUTTON_KNOWN).setOnClickListener {
                dismiss(wm)
            }
            // 仅高风险弹窗提供语音播报
            if (level == RiskLevel.HIGH) {
                speakAlert(context, speakText)
            }
        } catch (e: Exception) {
            overlayView = null
        }
    }

    private fun dismiss(wm: WindowManager) {
        val v = overlayView ?: return
        // Removal errors are ignored so the state below is always reset and later alerts are not
        // blocked.
        try { wm.removeView(v) } catch (_: Exception) {}
        overlayView = null
        // Speech is stopped but the engine is kept, so the next HIGH alert can speak without
        // reinitializing.
        stopSpeaking()
    }

    private fun buildOverlayView(
        context: Context,
        title: String,
        message: String,
        level: RiskLevel
    ): View {
        // Sizes below are in dp, multiplied by density into pixels; at density 2.0, the 24 dp side
        // padding becomes 48 px.
        val density = context.resources.displayMetrics.density

        val (bgColor, textColor) = when (level) {
            RiskLevel.HIGH -> Pair(0xFFB71C1C.toInt(), Color.WHITE)
            RiskLevel.MEDIUM -> Pair(0xFFE65100.toInt(), Color.WHITE)
            RiskLevel.LOW -> Pair(0xFF1565C0.toInt(), Color.WHITE)
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(bgColor)
            setPadding((24 * density).toInt(), (48 * density).toInt(), (24 * density).toInt(), (48 * density).toInt())
        }

        val titleView = TextView(context).apply {
            text = title
            setTextColor(textColor)
            textSize = 44f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        root.addView(titleView)

        val msgView = TextView(context).apply {
            text = message
            setTextColor(textColor)
            textSize = 28f
            gravity = Gravity.CENTER
            setLineSpacing(6f * density, 1f)
            setPadding(0, (32 * density).toInt(), 0, (48 * density).toInt())
        }
        root.addView(msgView)

        val btn = Button(context).apply {
            id = R_ID_BUTTON_KNOWN
            text = "\u6211\u77E5\u9053\u4E86"
            textSize = 26f
            minHeight = (64 * density).toInt()
            // Placeholder; showInternalNow sets the real listener once the view is attached.
            setOnClickListener {}
        }
        root.addView(btn)

        return root
    }

    private fun speakAlert(context: Context, appName: String) {
        val text = "\u8B66\u544A\uFF01\u68C0\u6D4B\u5230\u9AD8\u98CE\u9669\u5E94\u7528 $appName\uFF0C\u8BF7\u52FF\u70B9\u51FB\uFF0C\u7ACB\u5373\u8054\u7CFB\u5BB6\u4EBA\uFF01"
        // The engine starts on first use, and the first utterance is spoken from its init
        // callback. Until init succeeds, each call builds a new engine and shuts the previous down.
        if (!ttsReady) {
            tts?.shutdown()
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.language = Locale.CHINESE
                    ttsReady = true
                    // Speaks the text captured when this engine was built; a call made before init
                    // finished has replaced this engine with its own.
                    speakNow(text)
                } else {
                    ttsReady = false
                }
            }
        } else {
            speakNow(text)
        }
    }

    private fun speakNow(text: String) {
        try {
            // QUEUE_FLUSH drops anything still queued, so a new alert cuts off an earlier
            // utterance; any error is swallowed.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "guardian_alert")
        } catch (_: Exception) {
        }
    }

    private fun stopSpeaking() {
        try { tts?.stop() } catch (_: Exception) {}
    }

    // 「我知道了」按钮的固定 View id
    private val R_ID_BUTTON_KNOWN: Int get() = 0x1A1B0001
}
