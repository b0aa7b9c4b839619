package com.dradavex.miraplace.extensions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import com.dradavex.miraplace.MyLocalBroadcastManager

/**
 * Register the given broadcast receiver to receive the given action from local broadcast manager
 */
fun Context.registerLocalBraodcast(receiver: BroadcastReceiver, intentAction: String) = MyLocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(intentAction))

/**
 * Unregister a previously registered BroadcastReceiver.
 */
fun Context.unregisterLocalBroadcast(receiver: BroadcastReceiver) = MyLocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
