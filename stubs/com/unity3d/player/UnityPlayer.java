/*
 * Records and prints each message, unlike Unity, which delivers it to the named GameObject's
 * method.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer: not Unity. Prints each message the plug-in sends as one line
 * and keeps them in order, so that the example and the tests read what Unity would receive.
 */
public class UnityPlayer {
    /** Every message so far, in order, as "gameObject.method: message". */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        MESSAGES.add(line);
        System.out.println(line.replace("\n", "\\n"));
    }
}
