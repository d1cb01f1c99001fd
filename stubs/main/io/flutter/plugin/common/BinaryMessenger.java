// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served here): carries method
 * calls between the Dart side and the platform by channel name, with no codec.
 */
public interface BinaryMessenger {
   void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

   void send(String channel, MethodCall call);
}
