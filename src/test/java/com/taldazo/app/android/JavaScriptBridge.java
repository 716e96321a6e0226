package com.taldazo.app.android;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.mockito.MockedStatic;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Plays the React Native app's JavaScript bridge, which cannot run on the JVM: Arguments.createMap
 * gives a pure-Java map instead of loading the native library, and the events that JavaScript
 * would receive are kept in events as "name {key=value, ...}".
 */
class JavaScriptBridge implements AutoCloseable {
    final List<String> events = new ArrayList<>();
    final ReactApplicationContext reactContext;
    private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

    JavaScriptBridge(Context application) {
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        reactContext = new ReactApplicationContext(application);

        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
        when(queues.getUIQueueThread()).thenReturn(mock(MessageQueueThread.class));
        when(queues.getNativeModulesQueueThread()).thenReturn(mock(MessageQueueThread.class));
        when(queues.getJSQueueThread()).thenReturn(mock(MessageQueueThread.class));
        CatalystInstance catalystInstance = mock(CatalystInstance.class);
        when(catalystInstance.getReactQueueConfiguration()).thenReturn(queues);
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) ->
                events.add(eventName + " " + new TreeMap<>(((ReadableMap) data).toHashMap()));
        when(catalystInstance.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).thenReturn(emitter);
        reactContext.initializeWithInstance(catalystInstance);
    }

    /** What React Native does with the package that the app's MainApplication registers. */
    IncomingCallScreen createModule() {
        return (IncomingCallScreen) new IncomingCallScreenPackage().createNativeModules(reactContext).get(0);
    }

    @Override
    public void close() {
        arguments.close();
    }
}
