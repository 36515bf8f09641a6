package br.com.drarenex.totem.ui.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.Log

object KioskController {

    private const val TAG = "KioskController"

    /** Verifica se o app está apto a entrar em lock-task mode (Device Owner ou lock-task permitido). */
    private fun isPermitted(activity: Activity): Boolean {
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return false
        val pkg = activity.packageName
        // Any exception from the policy queries counts as not permitted, so the caller only ever
        // gets a Boolean.
        return runCatching { dpm.isDeviceOwnerApp(pkg) || dpm.isLockTaskPermitted(pkg) }.getOrDefault(false)
    }

    private fun isInLockTaskMode(activity: Activity): Boolean {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Both full lock-task and screen pinning count as active.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * Inicia lock-task se permitido e ainda não estiver ativo. Não-fatal: sem permissão
     * apenas registra e segue (degradação graciosa).
     */
    @Suppress("TooGenericExceptionCaught")
    fun enterKioskMode(activity: Activity) {
        // Already pinned means return early, so repeated calls never restart lock-task.
        if (isInLockTaskMode(activity)) return
        if (!isPermitted(activity)) {
            Log.i(TAG, "Device Owner não configurado; lock-task ignorado.")
            return
        }
        try {
            activity.startLockTask()
            Log.i(TAG, "Lock-task iniciado.")
        } catch (t: Throwable) {
            Log.w(TAG, "Falha ao iniciar lock-task: ${t.message}")
        }
    }

    /** Encerra lock-task se estiver ativo. No-op caso contrário. */
    @Suppress("TooGenericExceptionCaught")
    fun exitKioskMode(activity: Activity) {
        // Without an active lock-task there is nothing to stop, so stopLockTask is never called.
        if (!isInLockTaskMode(activity)) return
        try {
            activity.stopLockTask()
            Log.i(TAG, "Lock-task encerrado.")
        } catch (t: Throwable) {
            Log.w(TAG, "Falha ao encerrar lock-task: ${t.message}")
        }
    }
}
