package io.flutter.plugin.common;

/**
 * Stand-in (stubs/) for Flutter's MethodChannel, whose embedding isn't served here: only the
 * Result callback through which the app answers its Flutter side. Tests play the Flutter host and
 * hand one in.
 */
public final class MethodChannel {
    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    private MethodChannel() {}
}
