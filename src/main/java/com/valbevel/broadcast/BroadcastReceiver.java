/*
 * Registers itself with the given context for every action value in the supplied map as soon as it
 * is built. It forwards each matching broadcast to a single replaceable listener. Broadcasts that
 * arrive before a listener is set, or after unregister, are dropped.
 */
package com.valbevel.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.ArrayMap;

import java.util.Iterator;
import java.util.Map;

/**
 * 广播接收器
 */
public class BroadcastReceiver extends android.content.BroadcastReceiver{

    public static String TAG = BroadcastReceiver.class.getSimpleName();

    private Context context;
    private OnReceiveListener listener;

    /**
     * 注册各种动作的广播,可注册多个同时接收
     * @param broadcastAction the action to listen, 指定要监听的属性
     * @param context
     */
    public BroadcastReceiver(Context context, ArrayMap<String, String> broadcastAction) {
        // Kept so that unregister detaches from the same context the receiver was registered with.
        this.context = context;
        IntentFilter filter = new IntentFilter();

        // Only the map values become filter actions; the keys are ignored.
        Iterator<Map.Entry<String, String>> it = broadcastAction.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            filter.addAction(entry.getValue());
        }

        // From API 33 a flag is passed: RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
        // this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener != null){
            listener.onReceive(context, intent);
        }
    }

    /**
     * 关闭广播注册
     */
    public void unregister() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so call
        // this at most once per instance.
        context.unregisterReceiver(this);
        listener = null;
    }

    /**
     * 设置一个广播响应事件监听
     * @param listener
     */
    public void setListener(OnReceiveListener listener) {
        this.listener = listener;
    }

    /**
     * 广播响应事件监听
     */
    public interface OnReceiveListener{
        public void onReceive(Context context, Intent intent);
    }
}
