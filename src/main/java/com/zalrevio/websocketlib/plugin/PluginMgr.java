/*
 * Keeps the registered plugins in one static list and routes each incoming bridge message to the
 * plugin whose simple class name matches it. Every outcome is answered through a fresh
 * CallbackContext keyed by the message's callback id. The shared thread pool and main-thread
 * handler back BasePlugin.submit and runOnUiThread.
 */
package com.zalrevio.websocketlib.plugin;

import android.os.Handler;
import android.os.Looper;

import com.zalrevio.websocketlib.plugin.callback.CallbackContext;
import com.zalrevio.websocketlib.plugin.callback.PluginResult;
import com.zalrevio.websocketlib.proto.Message;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PluginMgr {

    static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("WebSocketPlugin");
            return thread;
        }
    });

    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write, so registering or destroying while execute iterates on the network thread
     * leaves that loop on the list it started with.
     */
    private static final List<BasePlugin> pluginStore = new CopyOnWriteArrayList<BasePlugin>();

    /**
     * Null entries are stored but skipped by every loop below; if two plugins share a simple class
     * name, only the first registered is ever reached.
     */
    public static void registerPlugins(BasePlugin... plugin) {
        pluginStore.addAll(Arrays.asList(plugin));
    }

    public static void initialize() {
        for(BasePlugin plugin : pluginStore) {
            if (plugin != null) plugin.initialize();
        }
    }

    public static void onDestroy() {
        for (BasePlugin plugin : pluginStore) {
            if (plugin != null) plugin.onDestroy();
        }
        // Cleared only after every plugin's onDestroy has run, so registering again starts from an
        // empty list.
        pluginStore.clear();
    }

    public static void execute(Message.BridgeMessage msg) {
        CallbackContext context = new CallbackContext(msg.getCallbackId());
        String className = msg.getClassName();
        // Only the first match runs; a false return sends INVALID_ACTION, and if nothing matches,
        // CLASS_NOT_FOUND_EXCEPTION is sent instead.
        for(BasePlugin plugin : pluginStore) {
            if (plugin == null || !plugin.getClass().getSimpleName().equals(className)) continue;

            if (!plugin.execute(msg.getAction(), msg.getParameter(), context)) {
                context.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
            return ;
        }

        context.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
    }

}
