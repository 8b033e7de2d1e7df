/*
 * Drives LoginActivity under Robolectric against the harness server. Each test starts from
 * AppHarness.reset, fills the fields and presses btn_login through submit, then turns the main
 * looper with idleUntil until the background call ends in a toast or a finish. The cases covered
 * are: fields rejected before anything is sent, an accepted pair stored and followed by a sync, a
 * refused or unreadable answer, offline login against the stored pair, and the remember flag
 * deciding whether the main screen asks for login again.
 */
package ixdadex.hobotnica.com.ixdadex;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;

import ixdadex.hobotnica.com.ixdadex.dao.LoginActivity;
import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandler;
import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStore;
import ixdadex.hobotnica.com.ixdadex.domain.Obra;
import ixdadex.hobotnica.com.ixdadex.domain.Usuario;
import ixdadex.hobotnica.com.ixdadex.service.DatabaseService;
import ixdadex.hobotnica.com.ixdadex.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets freshly served shipped data and the app's statics as at load.
        AppHarness.reset();
    }

    @Test
    public void loginButtonOpensLoginActivity() {
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();
        main.findViewById(R.id.Loginbutton).performClick();

        // Robolectric records started activities instead of launching them, so the test reads back
        // the Intent.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidFieldsFailWithoutSending() {
        LoginActivity login = openLogin();
        // An empty name with a password that passes its check, so only the name field gets an
        // error.
        submit(login, "", "obras2024", false);
        assertEquals("ingrese un nombre de usuario", ((EditText) login.findViewById(R.id.input_usuario)).getError());
        assertNull(((EditText) login.findViewById(R.id.input_password)).getError());
        assertFailedWithoutSending(login);

        // Passwords of 3 and of 11 characters are both rejected, while the 9-character obras2024
        // used elsewhere passes.
        for (String password : new String[]{"abc", "abcdefghijk"}) {
            submit(login, "inspector", password, false);
            assertNull(((EditText) login.findViewById(R.id.input_usuario)).getError());
            assertTrue(((EditText) login.findViewById(R.id.input_password)).getError().length() > 0);
            assertFailedWithoutSending(login);
        }
    }

    @Test
    public void knownPairIsStoredAndSyncsAsTheUser() throws Exception {
        // Stores an Obra watermark of "1" in lastupdatesdatabase; a successful login must empty
        // it, and the sync that follows then lists all 7 served obras.
        EntitytoStore watermark = new EntitytoStore();
        watermark.setDatastring("1");
        watermark.setTimelocation(Obra.class.getName());
        new DatabaseHandler(app, "lastupdatesdatabase").addEntitytoStore(watermark);
        ActivityController<IxdaDexMainActivity> main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup();
        main.get().findViewById(R.id.Loginbutton).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing the main screen lets main.resume below run its resume step, which is where the
        // login button is expected to show the user name.
        main.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Puts a service in DatabaseService.instance so the test can check that the login stops
        // it.
        DatabaseService.instance = Robolectric.buildService(DatabaseService.class).get();

        submit(login, "inspector", "obras2024", true);
        // The login request runs off the main thread; the looper keeps turning until the activity
        // finishes.
        AppHarness.idleUntil(login::isFinishing);

        assertTrue(login.isFinishing());
        assertNull(DatabaseService.instance);
        Usuario stored = AppHarness.storedUser();
        assertEquals("inspector", stored.getUsername());
        // The typed password must not appear in the stored user.
        assertFalse(stored.getPassword().contains("obras2024"));
        assertTrue(stored.getRemember());
        assertTrue(stored.getToken().length() > 0);
        // A null data string means the watermark was cleared, so the next sync is not limited by
        // it.
        assertNull(new DatabaseHandler(app, "lastupdatesdatabase").getEntitytoStorefortime(Obra.class.getName()).getDatastring());
        main.resume();
        assertEquals("inspector", ((Button) main.get().findViewById(R.id.Loginbutton)).getText().toString());
        // The login queued a startService; running it fetches from the harness server, whose
        // shipped data yields the 7 obras checked next.
        AppHarness.runStartedService();
        assertEquals("Total Obras=7", ((TextView) main.get().findViewById(R.id.txtTotalobras)).getText().toString());
    }

    @Test
    public void refusedPairFailsAndStoresNothing() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "inspector", "wrongpass", false);
        // A refused pair still gets a server answer, which arrives on another thread, so the test
        // waits for the toast.
        AppHarness.idleUntil(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        // The button must be enabled again so the user can retry.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertFalse(login.isFinishing());
        // storedUser returns null when no user row holds data.
        assertNull(AppHarness.storedUser());
    }

    @Test
    public void failedOrUnreadableAnswersFailTheLogin() throws Exception {
        // Points login at a closed port so the request cannot connect. The first pass keeps the
        // network online; the second also removes the network, with no user stored to fall back
        // on.
        String url = closeLoginUrl();
        try {
            for (boolean online : new boolean[]{true, false}) {
                if (!online) {
                    // Robolectric reports no active network for the rest of this test.
                    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
                }
                LoginActivity login = openLogin();
                submit(login, "inspector", "obras2024", false);
                AppHarness.idleUntil(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
                assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
                assertTrue(login.findViewById(R.id.btn_login).isEnabled());
            }
        } finally {
            // Restores the URL even when an assertion fails, because Constants is static and would
            // otherwise send later tests to the closed port.
            Constants.setUrlLogin(url);
        }
        // Answers that arrive but carry no usable login, an empty JSON object and HTML, are passed
        // straight to resultado under the keys responselistener and responsedata, with no server
        // involved.
        for (String body : new String[]{"{}", "<html></html>"}) {
            // Cleared for each body so the check sees only that answer's toast.
            ShadowToast.reset();
            HashMap<String, Object> answer = new HashMap<>();
            answer.put("responselistener", "login");
            answer.put("responsedata", body);
            openLogin().resultado(answer);
            // The body is the assertion message, naming which answer did not fail.
            assertEquals(body, "Login failed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void offlineTheStoredPairLogsInAndAnotherFails() throws Exception {
        // A first online login with remember set stores the pair that the offline attempts are
        // compared with.
        LoginActivity online = openLogin();
        submit(online, "inspector", "obras2024", true);
        AppHarness.idleUntil(online::isFinishing);
        // The network is off and the login URL is closed, so any success can only come from the
        // stored pair.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String url = closeLoginUrl();
        try {
            LoginActivity other = openLogin();
            submit(other, "inspector", "otherpass", false);
            AppHarness.idleUntil(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
            assertFalse(other.isFinishing());

            // The same name and password as stored log in with no server.
            LoginActivity stored = openLogin();
            submit(stored, "inspector", "obras2024", true);
            AppHarness.idleUntil(stored::isFinishing);
            assertTrue(stored.isFinishing());
        } finally {
            Constants.setUrlLogin(url);
        }
    }

    @Test
    public void storedUserNotRememberedIsAskedToLogInAgain() {
        // Only TRUE skips the login screen; null behaves like false.
        for (Boolean remember : new Boolean[]{null, false, true}) {
            AppHarness.storeUser("inspector", "obras2024", remember, "token");
            IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();
            Intent last = shadowOf(main).getNextStartedActivity();
            boolean opensLogin = last.getComponent() != null
                    && LoginActivity.class.getName().equals(last.getComponent().getClassName());
            // The message names the remember value that failed; login must open exactly when
            // remember is not TRUE.
            assertEquals(String.valueOf(remember), !Boolean.TRUE.equals(remember), opensLogin);
        }
    }

    /** Points the login at a closed port and returns the URL it had. */
    private static String closeLoginUrl() throws Exception {
        String url = Constants.getUrlLogin();
        // try-with-resources closes the socket before the URL is used, so connections to that port
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constants.setUrlLogin("http://127.0.0.1:" + closed.getLocalPort() + "/wsusuarios/login");
        }
        return url;
    }

    private static LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills all three fields and clears earlier toasts, so the caller sees only this attempt's
     * toast, then clicks login.
     */
    private static void submit(LoginActivity login, String username, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.input_usuario)).setText(username);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
        ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Shows that nothing was sent: the toast appears at once, with no looper turn, and after an
     * idle the activity has still not finished.
     */
    private static void assertFailedWithoutSending(LoginActivity login) {
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        AppHarness.idle();
        assertFalse(login.isFinishing());
    }
}
