// Stand-in for the app runtime's instance (the runtime is a host program that no registry serves):
// it holds the Context it was made with and delivers global events to the listeners that the app
// registered for their name.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class UniSDKInstance {
    private final Context context;
    private final Map<String, List<Consumer<Map<String, Object>>>> listeners = new HashMap<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(String eventName, Consumer<Map<String, Object>> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (Consumer<Map<String, Object>> listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.accept(params);
        }
    }
}
