/*
 * Sets up each Robolectric test's outside world. data() copies the stub data to a temporary file
 * and starts the loopback ObrasServer on that copy. It publishes the server's URL and file path as
 * system properties, which later calls read back. serve and reset rewrite that file, and reset
 * also clears the app's statics. The user helpers reach the local user store. The looper helpers
 * turn the main looper until work on other threads has finished.
 */
package ixdadex.hobotnica.com.ixdadex;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandler;
import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStore;
import ixdadex.hobotnica.com.ixdadex.domain.Obra;
import ixdadex.hobotnica.com.ixdadex.domain.Usuario;
import ixdadex.hobotnica.com.ixdadex.service.DatabaseService;
import ixdadex.hobotnica.com.ixdadex.util.Constants;
import obrasserver.ObrasServer;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the server's replacement from stubs/ on loopback, serving a copy of its data that
 * a test may change, with the app pointed at it; and Android's part in starting DatabaseService.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** Starts the server once per JVM, before the app reads its base URL, and returns its data file. */
    public static synchronized Path data() throws IOException {
        // The system property, not a field, records that the server is already running, and every
        // class in the JVM sees the same value.
        String path = System.getProperty("ixdadex.testData");
        if (path == null) {
            Path copy = Files.createTempFile("obras-data", ".json");
            // Tests write only to this copy, so stubs/obras-data.json is never changed.
            Files.copy(Paths.get("stubs/obras-data.json"), copy, StandardCopyOption.REPLACE_EXISTING);
            // Port 0 asks for any free port, which is why the URL is read back from the server
            // just below.
            ObrasServer server = new ObrasServer(copy, 0);
            server.start();
            // Set here, before any test builds a screen, so the app's base URL names this server.
            System.setProperty("ixdadex.urlBase", server.baseUrl());
            System.setProperty("ixdadex.testData", copy.toString());
            return copy;
        }
        return Paths.get(path);
    }

    /** The shipped data, to change and hand to {@link #serve}. */
    public static JsonObject shippedData() throws IOException {
        // Reads the shipped file fresh on every call, so edits one test makes to the returned
        // object never reach another test.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/obras-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void serve(JsonObject data) throws IOException {
        // Goes through data(), so the first serve also starts the server; the whole file is
        // overwritten.
        Files.write(data(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Each test starts as a new process would: the app's statics as they are at load, the shipped data served. */
    public static void reset() throws Exception {
        serve(shippedData());
        // Static fields keep their values across tests in one JVM, so a service, screen or dialog
        // left by one test would otherwise leak into the next.
        DatabaseService.instance = null;
        Constants.pagesize = 50;
        MasterActivity.instance = null;
        IxdaDexMainActivity.progressDialog = null;
    }

    /** Stores the user as LoginActivity does, in place of any stored before, with the password as given. */
    public static void storeUser(String username, String password, Boolean remember, String token) {
        Usuario usuario = new Usuario();
        usuario.setUsername(username);
        usuario.setPassword(password);
        usuario.setRemember(remember);
        usuario.setToken(token);
        // The database name is the class name with its dots removed and the row key is the full
        // class name, the same pair storedUser reads.
        DatabaseHandler users = new DatabaseHandler(RuntimeEnvironment.getApplication(), Usuario.class.getName().replace(".", ""));
        EntitytoStore entity = users.getEntitytoStorefortime(Usuario.class.getName());
        entity.setDatastring(new Gson().toJson(usuario));
        entity.setTimelocation(Usuario.class.getName());
        // An id of 0 means no row was found, so one is added; otherwise the existing row is
        // overwritten, leaving exactly one stored user.
        if (entity.getid() != 0) {
            users.updateEntitytoStore(entity);
        } else {
            users.addEntitytoStore(entity);
        }
    }

    public static Usuario storedUser() {
        EntitytoStore entity = new DatabaseHandler(RuntimeEnvironment.getApplication(), Usuario.class.getName().replace(".", ""))
                .getEntitytoStorefortime(Usuario.class.getName());
        // When nothing is stored the data string is null and Gson returns null, which tests use to
        // show that no user was saved.
        return new Gson().fromJson(entity.getDatastring(), Usuario.class);
    }

    /** An obra as the server holds it. */
    public static JsonObject obra(long id, String nombre, int publicado, String fechaCreacion) {
        // ESTADO, the place and ministry IDs and BORRADO are fixed; only the ID, name, PUBLICADO
        // and date vary.
        JsonObject obra = new JsonObject();
        obra.addProperty("ID", id);
        obra.addProperty("NOMBRE", nombre);
        obra.addProperty("ESTADO", 2);
        obra.addProperty("MINISTERIO", 1);
        obra.addProperty("LOCALIDAD", 1);
        obra.addProperty("MUNICIPIO", 1);
        obra.addProperty("DEPARTAMENTO", 1);
        obra.addProperty("BORRADO", 0);
        obra.addProperty("PUBLICADO", publicado);
        obra.addProperty("FECHA_CREACION", fechaCreacion);
        return obra;
    }

    /** The names of the obras that the main screen lists, in its order. */
    public static List<String> titles(IxdaDexMainActivity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listViewGeneric)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to Obra to read its name.
            titles.add(((Obra) adapter.getItem(i)).getNOMBRE());
        }
        return titles;
    }

    public static JsonArray obras(JsonObject data) {
        return data.getAsJsonArray("obras");
    }

    /** Creates and starts the service that the app handed to startService, then waits until it stops. */
    public static void runStartedService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records a startService call without running the service, so this takes the
        // queued Intent and builds the service by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start ID 1, as a first start would have.
        Robolectric.buildService(DatabaseService.class, intent).create().startCommand(0, 1);
        // A null instance means the sync has ended. The wait is 60 seconds, twice the default,
        // because a full sync against the server is the slowest step.
        idleUntil(() -> DatabaseService.instance == null, 60000);
        // One more idle lets results the finished service posted reach the screen before callers
        // check it.
        idle();
        assertNull("the sync did not stop", DatabaseService.instance);
    }

    public static void idle() {
        // Runs the main-looper tasks due within the next second of Robolectric's paused clock;
        // other threads are not driven by this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the main looper run until the condition holds, for work that ends on another thread. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(condition, 30000);
    }

    private static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Returns quietly once the time runs out, so a timeout shows up as the caller's next
        // assertion failing, not as an exception here.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // The sleep gives real time to other threads, such as a network call, between looper
            // turns.
            Thread.sleep(20);
        }
    }
}
