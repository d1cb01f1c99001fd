// Stand-in for part of Flutter's embedding, which no registry reached here serves (see README).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for Flutter's DartExecutor. The Dart side is played by whoever calls {@link #call} and
 * listens through {@link #dartSide}.
 */
public class DartExecutor implements BinaryMessenger {
   private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
   /** Hears each call the platform makes to Dart, with its channel. */
   public BiConsumer<String, MethodCall> dartSide = (channel, call) -> { };

   public BinaryMessenger getBinaryMessenger() {
      return this;
   }

   @Override
   public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) handlers.remove(channel);
      else handlers.put(channel, handler);
   }

   @Override
   public void send(String channel, MethodCall call) {
      // The call goes over as Java objects, not bytes encoded by a codec as in Flutter, so the
      // arguments keep their Java types.
      dartSide.accept(channel, call);
   }

   /**
    * The Dart side calls a method. As in Flutter, a channel nobody serves answers notImplemented, and
    * a handler that throws answers an error.
    */
   public void call(String channel, MethodCall call, MethodChannel.Result result) {
      MethodChannel.MethodCallHandler handler = handlers.get(channel);
      if (handler == null) {
         result.notImplemented();
         return;
      }
      try {
         handler.onMethodCall(call, result);
      } catch (RuntimeException e) {
         result.error("error", e.getMessage(), null);
      }
   }
}
