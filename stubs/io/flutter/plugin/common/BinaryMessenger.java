// Stand-in for the Flutter engine's messenger (the host program, not served). Calls pass as
// objects, with no codec: the engine's side implements it, keeping the handler each channel sets
// and receiving each call the plug-in invokes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
