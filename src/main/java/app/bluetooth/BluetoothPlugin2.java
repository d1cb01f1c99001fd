package app.bluetooth;

import app.bluetooth.location.LocationHelper;

import c.a.c.a.h;
import c.a.c.a.i;
import c.a.c.a.k;
import c.a.c.a.m;
import c.a.c.a.n;

/**
 * Method calls go to the handler held here. Calls that arrive while no handler exists are ignored.
 */
public final class BluetoothPlugin2 implements io.flutter.embedding.engine.i.a_2, i.c_2, io.flutter.embedding.engine.i.c.a_2 {

    private i channel;
    private BluetoothPlugin handler;

    public BluetoothPlugin2() {
        this(null, null);
    }

    /**
     * Either argument may be null. With a null registrar, no handler is built and no callbacks are
     * registered.
     */
    public BluetoothPlugin2(m registrar, i channel) {
        this.channel = channel;

        if (registrar != null) {
            registrar.b();
            registrar.a();
            // Each init replaces the LocationHelper instance, which drops listeners added to the
            // earlier one.
            LocationHelper.init(registrar.b());

            ActivityWrapper activityWrapper = new ActivityWrapper(registrar.b());

            handler = new BluetoothPlugin(activityWrapper);

            if (this.channel != null && handler != null) {
                handler.setChannel(this.channel);
            }

            // The handler is looked up on every callback, so a later replacement is used.
            registrar.a((n) (requestCode, permissions, grantResults) -> {
                BluetoothPlugin current = getHandler();
                return current != null ? current.onRequestPermissionsResult(requestCode, permissions, grantResults) : false;
            });

            registrar.a((k) (requestCode, resultCode, data) -> {
                BluetoothPlugin current = getHandler();
                return current != null ? current.onActivityResult(requestCode, resultCode, data) : false;
            });
        }
    }

    @Override
    public void a(io.flutter.embedding.engine.i.a_2.b_2 binding) {
        if (channel != null) {
            channel.a(null);
        }
    }

    @Override
    public void b() {

    }

    @Override
    public void b(io.flutter.embedding.engine.i.c.c_2 binding) {

    }

    @Override
    public void a() {

    }

    /**
     * Builds a fresh LocationHelper and handler on every call, as the registrar constructor does.
     * Any previous handler is replaced.
     */
    @Override
    public void a(io.flutter.embedding.engine.i.c.c_2 binding) {
        binding.d();
        LocationHelper.init(binding.d());

        ActivityWrapper activityWrapper = new ActivityWrapper(binding.d());

        handler = new BluetoothPlugin(activityWrapper);

        // The handler receives the channel only if the channel already exists. A channel created
        // later by b(...) is not passed to an existing handler.
        if (channel != null && handler != null) {
            handler.setChannel(channel);
        }

        // Returns false whenever no handler exists.
        binding.a((n) (requestCode, permissions, grantResults) -> {
            BluetoothPlugin current = getHandler();
            return current != null ? current.onRequestPermissionsResult(requestCode, permissions, grantResults) : false;
        });

        binding.a((k) (requestCode, resultCode, data) -> {
            BluetoothPlugin current = getHandler();
            return current != null ? current.onActivityResult(requestCode, resultCode, data) : false;
        });
    }

    @Override
    public void b(io.flutter.embedding.engine.i.a_2.b_2 flutterPluginBinding) {
        // Replaces any channel given to the constructor and makes this object its call receiver.
        this.channel = new i(flutterPluginBinding.c().d(), "bluetooth_service");
        if (this.channel != null) {
            this.channel.a(this);
        }

        flutterPluginBinding.a();
    }

    @Override
    public void a(h call, i.d_2 result) {
        // Without a handler, the call is dropped and result is never answered.
        if (handler != null) {
            handler.onMethodCall(call, result);
        }
    }

    /**
     * Null until the registrar constructor or the binding callback builds a handler.
     */
    public final BluetoothPlugin getHandler() {
        return handler;
    }
}
