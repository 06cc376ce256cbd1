package fr.galdalio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;

import fr.galdalio.stub.StubServer;

import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub server, resets the app's singletons and offers the screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static int users;
    protected Application app;

    @Before public void resetApp() throws Exception {
        StubServer.start();
        for (Class<?> type : new Class<?>[]{ApiClient.class, CastPlayback.class, CastContext.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the server and players work. */
    static void waitUntil(String what, BooleanSupplier condition) { waitUntil(what, 0, condition); }

    /** The same, moving the fake clock clockStepMs a round, so that a player's timed work runs. */
    static void waitUntil(String what, long clockStepMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Attente dépassée : " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The first TextView whose text contains text, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    static void waitFor(Activity activity, String text) { waitUntil(text, () -> find(activity, text) != null); }

    static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        assertNotNull(text, view);
        ((View) (view.isClickable() ? view : view.getParent())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an account through the app's own client, which keeps its session cookie. */
    String signUp() throws Exception {
        String name = "lecteur" + System.nanoTime() % 1_000_000_000L + (users++);
        ApiClient.get(app).post("/api/auth.php?action=register",
                new JSONObject().put("username", name).put("password", "motdepasse"), (r, e) -> {});
        waitUntil("session", () -> ApiClient.get(app).hasSession());
        return name;
    }

    /** Asks the server through the app's own client (and its session) and waits for the answer. */
    JSONObject call(String path, JSONObject body) {
        JSONObject[] answer = new JSONObject[1];
        ApiClient.Callback done = (result, error) -> answer[0] = result;
        if (body == null) ApiClient.get(app).get(path, done); else ApiClient.get(app).post(path, body, done);
        waitUntil(path, () -> answer[0] != null);
        return answer[0];
    }

    /** Plays the Flutter host's part: records what the app answers. */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String error;
        boolean done;

        @Override public void success(Object result) { value = result; done = true; }
        @Override public void error(String code, String message, Object details) { error = message; done = true; }
        @Override public void notImplemented() { error = "notImplemented"; done = true; }

        Reply await() { waitUntil("réponse", () -> done); return this; }
    }
}
