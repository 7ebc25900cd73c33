// Stand-in for Unity's player: the engine is not rebuilt here. UnitySendMessage shows what it was sent.
package com.unity3d.player

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(objectName: String, methodName: String, message: String) {
        println("UnitySendMessage($objectName, $methodName, $message)")
    }
}
