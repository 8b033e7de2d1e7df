/*
 * Robolectric tests of how the app syncs its local stores with the obras server. Each activity
 * test builds IxdaDexMainActivity, runs the started DatabaseService through AppHarness, and then
 * reads the screen, the spinners and the local databases. A test that changes the data edits a
 * copy from AppHarness.shippedData and hands it to AppHarness.serve before the sync it checks. The
 * last two tests call the checksum and store methods of the domain classes directly, with no
 * activity.
 */
package ixdadex.hobotnica.com.ixdadex;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandler;
import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandlerSyncronized;
import ixdadex.hobotnica.com.ixdadex.domain.BaseDomain;
import ixdadex.hobotnica.com.ixdadex.domain.Departamento;
import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStore;
import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStoreSync;
import ixdadex.hobotnica.com.ixdadex.domain.Localidad;
import ixdadex.hobotnica.com.ixdadex.domain.Ministerio;
import ixdadex.hobotnica.com.ixdadex.domain.Municipio;
import ixdadex.hobotnica.com.ixdadex.domain.Obra;
import ixdadex.hobotnica.com.ixdadex.domain.Usuario;
import ixdadex.hobotnica.com.ixdadex.service.DatabaseService;
import ixdadex.hobotnica.com.ixdadex.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void firstStartSyncsEveryListPageByPage() throws Exception {
        JsonObject data = AppHarness.shippedData();
        // Each turn adds one published obra (ID 1000+i) and one unpublished obra (ID 2000+i), both
        // with the same old date, so only the 120 published ones should reach a client with no
        // stored user.
        for (int i = 0; i < 120; i++) {
            AppHarness.obras(data).add(AppHarness.obra(1000 + i, "Obra " + i, 1, "2022-01-01 10:00:00"));
            AppHarness.obras(data).add(AppHarness.obra(2000 + i, "No publicada " + i, 0, "2022-01-01 10:00:00"));
        }
        AppHarness.serve(data);

        ActivityController<IxdaDexMainActivity> controller = Robolectric.buildActivity(IxdaDexMainActivity.class).setup();
        IxdaDexMainActivity main = controller.get();
        // The checks below read what the sync produced, so the started service must be run before
        // them.
        AppHarness.runStartedService();

        // 126 is the 120 added published obras plus the six published obras of the shipped data;
        // no unpublished obra, added or shipped, may show.
        assertEquals("Total Obras=126", ((TextView) main.findViewById(R.id.txtTotalobras)).getText().toString());
        assertEquals(126, AppHarness.titles(main).size());
        assertFalse(AppHarness.titles(main).contains("Acueducto Trinidad"));
        assertEquals(4, ((Spinner) main.findViewById(R.id.spinnerDepartamento)).getAdapter().getCount());
        assertEquals(5, ((Spinner) main.findViewById(R.id.spinnerMunicipio)).getAdapter().getCount());
        assertEquals(6, ((Spinner) main.findViewById(R.id.spinnerLocalidad)).getAdapter().getCount());
        assertEquals(4, ((Spinner) main.findViewById(R.id.spinnerMinisterio)).getAdapter().getCount());
        // The progress dialog must be closed once the sync has ended.
        assertFalse(IxdaDexMainActivity.progressDialog.isShowing());
        // Obra's entry in the last-updates store must hold a positive number after the sync.
        EntitytoStore watermark = new DatabaseHandler(app, "lastupdatesdatabase").getEntitytoStorefortime(Obra.class.getName());
        assertTrue(Long.parseLong(watermark.getDatastring()) > 0);
        Intent message = new Intent(DatabaseService.SENDMESAGGE);
        // A pause and resume must leave exactly one receiver for the service's message, not two,
        // and destroying the activity must leave none.
        controller.pause().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(message).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(message).isEmpty());
    }

    @Test
    public void fabSyncsNewObrasAndDropsUnpublishedOnes() throws Exception {
        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();
        AppHarness.runStartedService();
        assertTrue(AppHarness.titles(main).contains("Escuela Sarmiento"));

        JsonObject data = AppHarness.shippedData();
        // Marking the first shipped obra unpublished must remove it on the next sync; the check
        // below expects that obra to be Escuela Sarmiento.
        AppHarness.obras(data).get(0).getAsJsonObject().addProperty("PUBLICADO", 0);
        // The current time dates the new obra after the first sync ran.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        AppHarness.obras(data).add(AppHarness.obra(8, "Escuela Nueva", 1, now));
        data.getAsJsonArray("departamentos").remove(2); // stays in the local store
        AppHarness.serve(data);
        // The floating button asks for a new sync, which the next call runs.
        main.findViewById(R.id.fab).performClick();
        AppHarness.runStartedService();

        assertTrue(AppHarness.titles(main).contains("Escuela Nueva"));
        assertFalse(AppHarness.titles(main).contains("Escuela Sarmiento"));
        // Six is the six published shipped obras, less the one now unpublished, plus Escuela
        // Nueva.
        assertEquals("Total Obras=6", ((TextView) main.findViewById(R.id.txtTotalobras)).getText().toString());
    }

    @Test
    public void storedUserSyncsUnpublishedObrasWithItsToken() throws Exception {
        // Logs in with the form fields the login endpoint reads, username and password, and keeps
        // the token from its JSON answer for the stored user.
        HttpURLConnection login = (HttpURLConnection) new URL(Constants.getUrlLogin()).openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("username=inspector&password=obras2024".getBytes(StandardCharsets.UTF_8));
        JsonObject answer;
        try (InputStreamReader reader = new InputStreamReader(login.getInputStream(), StandardCharsets.UTF_8)) {
            answer = JsonParser.parseReader(reader).getAsJsonObject();
        }
        AppHarness.storeUser("inspector", "obras2024", true, answer.get("token").getAsString());

        IxdaDexMainActivity main = Robolectric.buildActivity(IxdaDexMainActivity.class).setup().get();
        AppHarness.runStartedService();

        // Seven is the six published shipped obras plus Acueducto Trinidad, which is unpublished
        // and so appears only for a stored user.
        assertEquals("Total Obras=7", ((TextView) main.findViewById(R.id.txtTotalobras)).getText().toString());
        assertTrue(AppHarness.titles(main).contains("Acueducto Trinidad"));

        // The user store is named after Usuario's class name with its dots removed.
        DatabaseHandler users = new DatabaseHandler(app, Usuario.class.getName().replace(".", ""));
        users.deleteEntitytoStore(users.getEntitytoStorefortime(Usuario.class.getName())); // as a logout would
        // Without a stored user, the next sync must drop the unpublished obra again.
        main.findViewById(R.id.fab).performClick();
        AppHarness.runStartedService();
        assertFalse(AppHarness.titles(main).contains("Acueducto Trinidad"));
    }

    @Test
    public void dailyAlarmStartsTheService() {
        Robolectric.buildActivity(IxdaDexMainActivity.class).setup();

        // Building the activity must schedule a daily RTC_WAKEUP alarm whose pending intent starts
        // DatabaseService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(DatabaseService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void checksumsAgreeOnTheSameIdsInAnyOrderAndDifferOnOthers() {
        Gson gson = new Gson();
        for (Class<?> type : Arrays.asList(Obra.class, Departamento.class, Municipio.class, Localidad.class, Ministerio.class)) {
            List<EntitytoStoreSync> local = new ArrayList<>();
            List<Object> server = new ArrayList<>();
            List<Object> other = new ArrayList<>();
            // The local rows come in the order 3, 1, 2. Because add(0) puts each new item first,
            // the server list ends up as 2, 1, 3, while other swaps 3 for 4 and gives 4, 1, 2. For
            // each of the five types, the checksums must match for the first pair and differ for
            // the second.
            for (long id : new long[]{3, 1, 2}) {
                EntitytoStoreSync row = new EntitytoStoreSync();
                row.setDatastring("{\"ID\":" + id + "}");
                local.add(row);
                server.add(0, gson.fromJson("{\"ID\":" + id + "}", type));
                other.add(gson.fromJson("{\"ID\":" + (id == 3 ? 4 : id) + "}", type));
            }
            // A domain object parsed from empty JSON serves only as the receiver for the two
            // checksum methods.
            BaseDomain domain = (BaseDomain) gson.fromJson("{}", type);
            assertEquals(type.getName(), domain.clientCheckSum(local), domain.checkSumServer(server));
            assertNotEquals(type.getName(), domain.clientCheckSum(local), domain.checkSumServer(other));
        }
    }

    @Test
    public void updatestoreListUpdatesAKnownServerIdInPlace() {
        Gson gson = new Gson();
        Obra first = gson.fromJson("{\"ID\":7,\"NOMBRE\":\"Plaza\",\"FECHA_CREACION\":\"2021-08-30 10:10:00\"}", Obra.class);
        Obra renamed = gson.fromJson("{\"ID\":7,\"NOMBRE\":\"Plaza Nueva\",\"FECHA_CREACION\":\"2021-08-30 10:10:00\"}", Obra.class);
        // Storing the same server ID twice must replace the first row, leaving one row that holds
        // the new name.
        new Obra().updatestoreList(Arrays.asList(first), app);
        new Obra().updatestoreList(Arrays.asList(renamed), app);

        // This store is opened under the simple name Obra.
        DatabaseHandlerSyncronized store = new DatabaseHandlerSyncronized(app, "Obra");
        assertEquals(1, store.getEntitytoStoreCount());
        assertTrue(store.getEntitytoStoreForServerID(7).getDatastring().contains("Plaza Nueva"));
    }
}
