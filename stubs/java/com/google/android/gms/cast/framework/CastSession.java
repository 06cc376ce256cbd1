package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.reflect.Constructor;
import java.util.UUID;

/**
 * Stand-in (stubs/) for the Cast framework's CastSession: a session with the simulated receiver
 * on this machine. Its state changes through SessionManager.
 */
public final class CastSession {
    static final int CONNECTED = 0, SUSPENDED = 1, RESUMING = 2, ENDED = 3;
    final String id = UUID.randomUUID().toString();
    int state = CONNECTED;
    private final String deviceName;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private double volume = 1;

    CastSession(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isConnected() { return state == CONNECTED; }
    public boolean isSuspended() { return state == SUSPENDED; }
    public boolean isResuming() { return state == RESUMING; }

    public RemoteMediaClient getRemoteMediaClient() { return state == ENDED ? null : remoteMediaClient; }

    public void setVolume(double volume) {
        if (!isConnected()) throw new IllegalStateException("Not connected to a device");
        if (volume < 0 || volume > 1) throw new IllegalArgumentException("Volume out of range");
        this.volume = volume;
    }

    public double getVolume() { return volume; }

    /**
     * The real CastDevice, as the route dialog would describe the picked TV. Its constructor is
     * not public, so it is reached by reflection: device id, host, friendly name, then defaults.
     */
    public CastDevice getCastDevice() {
        try {
            Constructor<?> constructor = CastDevice.class.getDeclaredConstructors()[0];
            for (Constructor<?> candidate : CastDevice.class.getDeclaredConstructors())
                if (candidate.getParameterCount() > constructor.getParameterCount()) constructor = candidate;
            constructor.setAccessible(true);
            Class<?>[] types = constructor.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                values[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) false : null;
            values[0] = id;
            values[2] = deviceName;
            return (CastDevice) constructor.newInstance(values);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return null;
        }
    }
}
