// Stand-in for the native bridge between the C++ game and Java. Messages to the native side are
// kept in order for the start to print and tests to read; callFromNative is the native side's
// call into Java, which invokes the receiver's public method of that name taking one JSONObject.
package com.easyndk.classes;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AndroidNDKHelper {
    public static final List<Map.Entry<String, JSONObject>> sentToNative = new ArrayList<>();
    private static Object receiver;

    public static void SetNDKReceiver(Object ndkReceiver) {
        receiver = ndkReceiver;
    }

    public static void SendMessageWithParameters(String name, JSONObject parameters) {
        sentToNative.add(new AbstractMap.SimpleEntry<>(name, parameters));
    }

    public static void callFromNative(String method, JSONObject parameters) throws ReflectiveOperationException {
        receiver.getClass().getMethod(method, JSONObject.class).invoke(receiver, parameters);
    }
}
