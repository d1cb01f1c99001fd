/*
 * Connects a Flutter method channel named "bluetooth_service" to a BluetoothPlugin handler that is
 * rebuilt for each attached activity. There are two setup paths: the Registrar constructor builds
 * the handler and its listeners at once, while the embedding path creates the channel in
 * onAttachedToEngine and the handler in onAttachedToActivity. Each of these activity setups also
 * reinitializes the LocationHelper singleton with that activity. Permission and activity results
 * are passed to whatever handler is current, and the listener returns false when there is none.
 */
package app.bluetooth;

import app.bluetooth.location.LocationHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Method calls go to the handler held here. Calls that arrive while no handler exists are answered
 * with an error.
 */
public final class BluetoothPlugin2 implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private MethodChannel channel;
    private BluetoothPlugin handler;

    /**
     * The embedding uses this form, which leaves channel and handler null until the engine and
     * then an activity attach.
     */
    public BluetoothPlugin2() {
        this(null, null);
    }

    /**
     * With a registrar, everything is wired at construction; a null channel leaves the handler
     * without a channel.
     */
    public BluetoothPlugin2(PluginRegistry.Registrar registrar, MethodChannel channel) {
        this.channel = channel;

        if (registrar != null) {
            LocationHelper.init(registrar.activity());

            ActivityWrapper activityWrapper = new ActivityWrapper(registrar.activity());

            handler = new BluetoothPlugin(activityWrapper);

            if (this.channel != null) {
                handler.setChannel(this.channel);
            }

            // The handler is looked up on every callback, so a later replacement is used.
            registrar.addRequestPermissionsResultListener((requestCode, permissions, grantResults) -> {
                BluetoothPlugin current = getHandler();
                return current != null ? current.onRequestPermissionsResult(requestCode, permissions, grantResults) : false;
            });

            registrar.addActivityResultListener((requestCode, resultCode, data) -> {
                BluetoothPlugin current = getHandler();
                return current != null ? current.onActivityResult(requestCode, resultCode, data) : false;
            });
        }
    }

    /**
     * Only the channel's call handler is cleared, so the engine stops routing calls here, while
     * the channel and handler fields keep their values.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onDetachedFromActivity() {

    }

    /**
     * Runs the full attach path, so a new handler replaces the old one and another pair of result
     * listeners is added to the new binding.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        LocationHelper.init(binding.getActivity());

        ActivityWrapper activityWrapper = new ActivityWrapper(binding.getActivity());

        // Replaces any earlier handler; listeners added before still reach this one because they
        // read it through getHandler at callback time.
        handler = new BluetoothPlugin(activityWrapper);

        // The handler receives the channel only if the channel already exists. A channel created
        // later by onAttachedToEngine(...) is not passed to an existing handler.
        if (channel != null) {
            handler.setChannel(channel);
        }

        binding.addRequestPermissionsResultListener((requestCode, permissions, grantResults) -> {
            BluetoothPlugin current = getHandler();
            return current != null ? current.onRequestPermissionsResult(requestCode, permissions, grantResults) : false;
        });

        binding.addActivityResultListener((requestCode, resultCode, data) -> {
            BluetoothPlugin current = getHandler();
            return current != null ? current.onActivityResult(requestCode, resultCode, data) : false;
        });
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Dart code must use the same channel name for its calls to arrive here.
        this.channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "bluetooth_service");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Without a handler, no activity is attached yet to serve the call.
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else {
            result.error("NO_ACTIVITY", "No activity is attached", null);
        }
    }

    /**
     * Returns null until a constructor with a registrar or onAttachedToActivity has built a
     * handler.
     */
    public final BluetoothPlugin getHandler() {
        return handler;
    }
}
