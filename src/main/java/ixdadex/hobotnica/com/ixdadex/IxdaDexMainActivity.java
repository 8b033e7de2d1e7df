/*
 * Drives a search screen over locally stored Obra records: a navigation drawer holds filter
 * spinners (Departamento, Municipio, Localidad, Ministerio, estado) and a name field, and a list
 * shows the matching records. Each spinner and the list read JSON rows from a
 * DatabaseHandlerSyncronized table named after the domain class's simple name and decode them with
 * Gson. Picking a Departamento rebuilds the Municipio spinner for it, and picking a Municipio
 * rebuilds the Localidad spinner in turn. DatabaseService runs the sync; it is started on first
 * launch, from the floating button and by a daily alarm, and its "passMessage" broadcasts tell
 * MyReceiver which table finished so only that part is reloaded. A stored Usuario record sets the
 * login button's text and decides whether LoginActivity opens on start.
 */
package ixdadex.hobotnica.com.ixdadex;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixdadex.hobotnica.com.ixdadex.dao.LoginActivity;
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
import ixdadex.hobotnica.com.ixdadex.ui.DetailActivity;
import ixdadex.hobotnica.com.ixdadex.ui.MapImageActivity;
import ixdadex.hobotnica.com.ixdadex.util.BusquedaAdapter;
import ixdadex.hobotnica.com.ixdadex.util.Constants;
import ixdadex.hobotnica.com.ixdadex.util.Listener;

/**
 * Implements Listener, so resultado and Error receive the results of requests made through that
 * interface.
 */
public class IxdaDexMainActivity extends MasterActivity
        implements Listener {
    /**
     * Request code handed to requestPermissions in checkAndRequestPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    ImageView imageView;
    boolean isImageFitToScreen;
    /**
     * Obra objects behind the result list; loadListView replaces it on every search and fills it
     * in the same order as the adapter, so a tapped row's position indexes the matching Obra.
     */
    ArrayList<Obra> listitems;
    private ListView listView;
    private BusquedaAdapter busquedaAdapter;
    /**
     * Each filter spinner is fed by an ArrayAdapter whose entries are rebuilt by the matching load
     * method.
     */
    Spinner spinnerDepartamento, spinnermunicipio, spinnerlocalidad, spinnerministerio, spinnerestado;
    /**
     * Currently picked filter values; null means that field is left out of the filter map that
     * loadItems builds.
     */
    Localidad selecLocalidad;
    Municipio selectMunicipio;
    Ministerio selecMinisterio;
    Departamento selectDepartamento;
    Button loginButton;
    MyReceiver myReceiver;
    public Intent databaseService;
    /**
     * Index of the last tapped list row, set in onItemClick.
     */
    int positionlistview;
    TextView titletotal;
    /**
     * The onItemSelected listeners read these lists at the spinner position, so each must stay
     * aligned with its adapter: a null placeholder first for the "Seleccione" row, then the
     * entities in the same sorted order as their names.
     */
    ArrayList<Departamento> listdepartamento;
    ArrayList<Municipio> listmunicipio;
    ArrayList<Localidad> listlocalidad;
    ArrayList<Ministerio> listministerio;
    /**
     * Holds the chosen estado label, not its code; loadItems maps the label back to a code.
     */
    String selectEstado = "";
    String defaultSelection = "----";
    String defaultSelectionDepartamento = "Seleccione Departamento";
    String defaultSelectionLocalidad = "Seleccione Localidad";
    String defaultSelectionMunicipio = "Seleccione Municipio";
    String defaultSelectionMinisterio = "Seleccione Ministerio";
    /**
     * Static label that marks "no estado chosen"; loadItems skips the ESTADO filter while
     * selectEstado equals it.
     */
    public static String defaultSelectionEstado = "Seleccione Estado";
    ArrayAdapter<String> adapterdepartamento;
    ArrayAdapter<String> adaptermunicipio;
    ArrayAdapter<String> adapterlocalidad;
    ArrayAdapter<String> adapterministerio;
    ArrayAdapter<String> adapterestado;
    ArrayList<String> departamento, municipio, localidad, ministerio, Estado, estado;
    NavigationView navigationView;
    /**
     * Static so the dialog shown by launchService can be dismissed later from MyReceiver.
     */
    public static ProgressDialog progressDialog;
    /**
     * True from onResume until onDestroy; MyReceiver checks it before handling a broadcast.
     */
    Boolean isActive;
    /**
     * Page number passed to the paged query in loadListView; nothing here changes it from 1.
     */
    int pageSearch=1;

    EditText nombre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sis_go_main);
        // Set before anything else runs because the list adapter, the alarm, the progress dialog
        // and the login intent all use instance as their Context.
        instance = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // WRITE_EXTERNAL_STORAGE and INTERNET are always in the list that method builds, so a
        // permission request goes out on every create.
        checkAndRequestPermissions();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchService();
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // The estado labels for codes 0 to 4 are added in code order, so spinner position i shows
        // the label for code i.
        Estado = new ArrayList<>();
        Estado.add(Constants.getESTADO().get(new Long(0)));
        Estado.add(Constants.getESTADO().get(new Long(1)));
        Estado.add(Constants.getESTADO().get(new Long(2)));
        Estado.add(Constants.getESTADO().get(new Long(3)));
        Estado.add(Constants.getESTADO().get(new Long(4)));

        selectEstado=defaultSelectionEstado;
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        spinnerestado = (Spinner) navigationView.findViewById(R.id.spinnerEstado);
        adapterestado = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Estado);
        spinnerestado.setAdapter(adapterestado);
        spinnerestado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectEstado = Estado.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } });

        navigationView.getHeaderView(0);
        nombre = (EditText) navigationView.findViewById(R.id.editNombre);
        //Drop de Departamentos
        departamento = new ArrayList<>();
        spinnerDepartamento = (Spinner) navigationView.findViewById(R.id.spinnerDepartamento);
        adapterdepartamento = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, departamento);
        spinnerDepartamento.setAdapter(adapterdepartamento);
        spinnerDepartamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the null placeholder, so choosing "Seleccione Departamento" clears
                // the field and loadMunicipio(null) lists every Municipio.
                selectDepartamento = listdepartamento.get(position);
                loadMunicipio(listdepartamento.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } });
        // Fills the Departamento spinner from the local table.
        loadDepartamento();

//Drop de municipio
        municipio = new ArrayList<>();
        spinnermunicipio = (Spinner) navigationView.findViewById(R.id.spinnerMunicipio);
        adaptermunicipio = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, municipio);
        spinnermunicipio.setAdapter(adaptermunicipio);
        spinnermunicipio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with Departamento, the placeholder row passes null and loadLocalidad then
                // lists every Localidad.
                selectMunicipio = listmunicipio.get(position);
                loadLocalidad(listmunicipio.get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } });
        // Starts with all Municipio rows, because no Departamento has been picked yet.
        loadMunicipio(null);

//Drop de localidad
        localidad = new ArrayList<>();
        spinnerlocalidad = (Spinner) navigationView.findViewById(R.id.spinnerLocalidad);
        adapterlocalidad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, localidad);
        spinnerlocalidad.setAdapter(adapterlocalidad);
        spinnerlocalidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selecLocalidad = listlocalidad.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } });
        // Starts with all Localidad rows, because no Municipio has been picked yet.
        loadLocalidad(null);

//Drop de ministerio
        ministerio = new ArrayList<>();
        spinnerministerio = (Spinner) navigationView.findViewById(R.id.spinnerMinisterio);
        adapterministerio = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, ministerio);
        spinnerministerio.setAdapter(adapterministerio);
        spinnerministerio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selecMinisterio = listministerio.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } });

        loadMinisterio();
        Button mapaButton = (Button) navigationView.findViewById(R.id.btnMapa);
        mapaButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MapImageActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        Button searchButton = (Button) navigationView.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
            @Override
            public void onClick(View view) {
                // Runs the search with whatever the drawer currently holds.
                loadItems();
            }
        });
        Button clearButton = (Button) navigationView.findViewById(R.id.btnClearbutton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
            @Override
            public void onClick(View view) {

                // Resets every filter to its placeholder and clears the name field before
                // reloading, so the reload is filtered only by BORRADO.
                selectEstado=defaultSelectionEstado;
                spinnerDepartamento.setSelection(0);
                spinnerestado.setSelection(0);
                spinnerlocalidad.setSelection(0);
                spinnermunicipio.setSelection(0);
                spinnerministerio.setSelection(0);
                selectDepartamento=null;
                selecLocalidad=null;
                selecMinisterio=null;
                selectDepartamento=null;
                selectMunicipio=null;
                nombre.setText("");
                loadItems();
                // loadListView closes the drawers when it finishes, so the drawer is reopened
                // afterwards to leave the user on the filter panel.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        listitems = new ArrayList<Obra>();
        titletotal = (TextView) findViewById(R.id.txtTotalobras);
        listView = (ListView) findViewById(R.id.listViewGeneric);
        // The adapter starts empty; setNotifyOnChange(true) lets each later add in loadListView
        // refresh the list.
        busquedaAdapter = new BusquedaAdapter(instance,listitems);
        busquedaAdapter.setNotifyOnChange(true);
        listView.setAdapter(busquedaAdapter);
        busquedaAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                positionlistview = position;

                Obra objData = listitems.get(position);

                Intent intent = new Intent(getApplicationContext(), DetailActivity.class);

                // The tapped Obra travels to DetailActivity as a JSON string under the "data"
                // extra.
                intent.putExtra("data", new  Gson().toJson(objData));

                startActivityForResult(intent, 1);
            }
        });
        // First fill of the list, with no drawer filters set.
        loadItems();

        loginButton = (Button) navigationView.findViewById(R.id.Loginbutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent Intent1 = new Intent(view.getContext(), LoginActivity.class);
                view.getContext().startActivity(Intent1);

            }
        });
// Syncs at once if no last-update record exists yet, then schedules the daily sync.
primeraSincronizacion();
        launchServiceinDay();
        Gson gson = new Gson();
        Usuario usuario= new Usuario();
        // The stored Usuario sits in a table named after its full class name with the dots
        // removed, keyed by that full class name; an empty or missing datastring means nobody has
        // logged in.
        DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(), usuario.getClass().getName().replace(".",""));
        EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(usuario.getClass().getName());

        if(entity.getDatastring()!=null&&!entity.getDatastring().equalsIgnoreCase("")) {
             usuario = gson.fromJson(entity.getDatastring(), Usuario.class);
            loginButton.setText(usuario.getUsername());
            // A stored user with remember unset or false is sent to LoginActivity on every start;
            // with remember true the screen stays open under the saved username.
            if(usuario.getRemember()==null||usuario.getRemember()==false){
                Intent Intent1 = new Intent(instance, LoginActivity.class);
                startActivity(Intent1);
            }
        }
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void resultado(HashMap<String, Object> response) {
        // The response carries the request name under "responselistener" and the raw JSON body
        // under "responsedata"; string concatenation turns a missing key into the text "null"
        // rather than throwing.
        String metod=  ""+response.get("responselistener");
        String result= ""+response.get("responsedata");

        Map<String, Object> map = new HashMap<String, Object>();
        Gson gson = new Gson();
        GsonBuilder gsonbuilder = new GsonBuilder();
        // Dates in the response are read as epoch milliseconds, for example 0 becomes the epoch
        // start.
        gsonbuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>(){

                                            @Override
                                            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                                return new Date(json.getAsJsonPrimitive().getAsLong());

                                            }});
        // Parsing into map.getClass(), a HashMap, yields a map of the top-level JSON fields.
        map = gsonbuilder.create().fromJson(result, map.getClass());


        if(result.equalsIgnoreCase("")){

        }

        if(metod.equalsIgnoreCase("obras")){

            Usuario usuario= new Usuario();

            if(map!=null){
                if(map.get("resultado").equals("ok")){

                }

            }else{
                // Only when no network is reachable does this branch read the locally stored
                // Usuario.
                if(!isNetworkAvailable()){
                    DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(), usuario.getClass().getName().replace(".",""));
                    EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(usuario.getClass().getName());

                    if(entity.getDatastring()!=null&&!entity.getDatastring().equalsIgnoreCase("")) {
                        usuario = gson.fromJson(entity.getDatastring(), Usuario.class);
                    }

                }
            }

        }

    }
    @Override
    public void Error(HashMap<String, Object> response, Exception error) {}

    /**
     * The receiver is registered once, by launchService or onResume, whichever runs first, so the
     * screen hears the broadcasts of a service that starts later. onDestroy unregisters it.
     */
    private void registerReceiver(){
        // The null check makes repeated calls harmless; the "passMessage" action must match the
        // action the service broadcasts, or onReceive never runs.
        if (myReceiver == null) {
            myReceiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("passMessage");
            registerReceiver(myReceiver, intentFilter);
        }
    }
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (myReceiver != null){
            super.unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }
    public void loadDepartamento() {
        BaseDomain classentity = new Departamento();
        // Table name example: getName gives the package path ending in ".Departamento", substring
        // from the last dot gives ".Departamento", and the replace in the next call strips the dot
        // to "Departamento".
        String namecanonical = classentity.getClass().getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        String name = namecanonical.substring(lastcharacter, namecanonical.length());
        name.replace(".", "");

        DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(getApplicationContext(), name.replace(".", ""));
        List<EntitytoStoreSync> entities = helperStoresinc.getAllEntitytoStore();

        // Rebuilds the names, the entity list and the adapter together, with the placeholder added
        // first to all three.
        departamento = new ArrayList<>();
        departamento.add(defaultSelectionDepartamento);
        listdepartamento = new ArrayList<>();
        listdepartamento.add(null);
        Departamento dep;
        Gson gson = new Gson();
        adapterdepartamento.clear();
        adapterdepartamento.add(defaultSelectionDepartamento);
        for (EntitytoStoreSync entity : entities) {
            dep = gson.fromJson(entity.getDatastring(), Departamento.class);
            listdepartamento.add(dep);
        }
       // Names are compared with String.compareTo, so order is case-sensitive: "Zona" sorts before
       // "avenida"; pairs involving the null placeholder return 1.
       Collections.sort(listdepartamento, new Comparator<Departamento>(){
            @Override
            public int compare(Departamento ent1, Departamento ent2){
                return (ent1 != null && ent2 != null)?ent1.getNombre().compareTo(ent2.getNombre()):1;
            }
        });

        // Null entries are skipped, so the placeholder added above is the only non-entity row in
        // the adapter.
        for (Departamento dep2 : listdepartamento) {
            if(dep2 != null) {
                departamento.add(dep2.getNombre());
                adapterdepartamento.add(dep2.getNombre());
            }
        }
        adapterdepartamento.notifyDataSetChanged();
        // Setting the adapter again moves the spinner back to its first row, the placeholder.
        spinnerDepartamento.setAdapter(adapterdepartamento);
    }
    public void loadLocalidad(Municipio municipioSeleccionado) {
        BaseDomain classentity = new Localidad();
        String namecanonical = classentity.getClass().getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        String name = namecanonical.substring(lastcharacter, namecanonical.length());
        name.replace(".", "");

        DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(getApplicationContext(), name.replace(".", ""));
        List<EntitytoStoreSync> entities = helperStoresinc.getAllEntitytoStore();

        localidad = new ArrayList<>();
        listlocalidad = new ArrayList<>();
        localidad.add(defaultSelectionLocalidad);
        listlocalidad.add(null);
        Localidad loc;
        Gson gson = new Gson();
        adapterlocalidad.clear();
        adapterlocalidad.add(defaultSelectionLocalidad);
        // With a Municipio given, only rows whose MUNICIPIO equals its ID are kept; with null,
        // every row is kept.
        for (EntitytoStoreSync entity : entities) {
            loc = gson.fromJson(entity.getDatastring(), Localidad.class);
                if(municipioSeleccionado!=null){
                    if (municipioSeleccionado.getID().equals(loc.getMUNICIPIO())) {
                        listlocalidad.add(loc);
                    }
                }else{
                    listlocalidad.add(loc);
                }

        }
        Collections.sort(listlocalidad, new Comparator<Localidad>(){
            @Override
            public int compare(Localidad ent1, Localidad ent2){
                return (ent1 != null && ent2 != null)?ent1.getNOMBRE().compareTo(ent2.getNOMBRE()):1;
            }
        });
        // The same MUNICIPIO test is applied again to the sorted list before a name is shown, so
        // names match the rows kept in listlocalidad.
        for (Localidad loc2 : listlocalidad) {
            if(loc2 != null) {
                if(municipioSeleccionado!=null) {
                    if (municipioSeleccionado.getID().equals(loc2.getMUNICIPIO())) {
                        localidad.add(loc2.getNOMBRE());
                        adapterlocalidad.add(loc2.getNOMBRE());
                    }
                }else{
                    localidad.add(loc2.getNOMBRE());
                    adapterlocalidad.add(loc2.getNOMBRE());
                }
            }
        }
        adapterlocalidad.notifyDataSetChanged();
        // Re-setting the adapter returns the spinner to the "Seleccione Localidad" row, so an
        // earlier Localidad pick is no longer shown.
        spinnerlocalidad.setAdapter(adapterlocalidad);
    }
    public void loadMunicipio(Departamento departamentoSeleccionado) {
        BaseDomain classentity = new Municipio();
        String namecanonical = classentity.getClass().getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        String name = namecanonical.substring(lastcharacter, namecanonical.length());
        name.replace(".", "");

        DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(getApplicationContext(), name.replace(".", ""));
        List<EntitytoStoreSync> entities = helperStoresinc.getAllEntitytoStore();

           municipio = new ArrayList<>();
        listmunicipio = new ArrayList<>();
        municipio.add(defaultSelectionMunicipio);
        listmunicipio.add(null);
         Municipio loc;
        Gson gson = new Gson();
        adaptermunicipio.clear();
        adaptermunicipio.add(defaultSelectionMunicipio);
        // With a Departamento given, only rows whose DEPARTAMENTO equals its ID are kept; with
        // null, every row is kept.
        for (EntitytoStoreSync entity : entities) {
            loc = gson.fromJson(entity.getDatastring(), Municipio.class);
            if(departamentoSeleccionado!=null){
                if (departamentoSeleccionado.getID().equals(loc.getDEPARTAMENTO())) {
                    listmunicipio.add(loc);
                }
            }else{
                listmunicipio.add(loc);
            }

        }
        Collections.sort(listmunicipio, new Comparator<Municipio>(){
            @Override
            public int compare(Municipio ent1, Municipio ent2){
                return (ent1 != null && ent2 != null)?ent1.getNOMBRE().compareTo(ent2.getNOMBRE()):1;
            }
        });
        for (Municipio loc2 : listmunicipio) {
            if(loc2 != null) {
                if(departamentoSeleccionado!=null) {
                    if (departamentoSeleccionado.getID().equals(loc2.getDEPARTAMENTO())) {
                        municipio.add(loc2.getNOMBRE());
                        adaptermunicipio.add(loc2.getNOMBRE());
                    }
                }else{
                    municipio.add(loc2.getNOMBRE());
                    adaptermunicipio.add(loc2.getNOMBRE());
                }
            }
        }
        adaptermunicipio.notifyDataSetChanged();
        // Re-setting the adapter returns the spinner to the "Seleccione Municipio" row after a
        // Departamento change.
        spinnermunicipio.setAdapter(adaptermunicipio);
    }

    public void loadItems() {
        // Builds the filter map from the current selections; only picked fields become keys,
        // stored as entity IDs, plus NOMBRE when the name field is not empty.
        HashMap<String, Object> filter = new HashMap<String, Object>();
        if (selectDepartamento != null) {
            filter.put("DEPARTAMENTO", selectDepartamento.getID());
        }
        if (selectMunicipio != null) {
            filter.put("MUNICIPIO", selectMunicipio.getID());
        }
        if (selecLocalidad != null) {
            filter.put("LOCALIDAD", selecLocalidad.getID());
        }
        if (selecMinisterio != null) {
            filter.put("MINISTERIO", selecMinisterio.getID());
        }
        if(!nombre.getText().toString().equalsIgnoreCase("")){
            filter.put("NOMBRE", nombre.getText().toString());
        }
        // Maps the chosen label back to its code by scanning every ESTADO entry whose label
        // contains the selection; if several labels contain it, the key met last in keySet order
        // wins, since each match overwrites ESTADO.
        if(!selectEstado.toString().equalsIgnoreCase(defaultSelectionEstado)){
            List<Long> keys = new ArrayList<Long>(Constants.getESTADO().keySet());
            for(int i=0;i<keys.size();i++){
                if (Constants.getESTADO().get(keys.get(i)).contains(selectEstado)){
                    filter.put("ESTADO", keys.get(i));
                }
            }

        }
        // BORRADO = "false" is always added, so every search carries it.
        filter.put("BORRADO", "false");

        loadListView(filter);
    }
    public void loadListView(HashMap<String, Object> filtermap) {
        BaseDomain classentity = new Obra();
        String namecanonical = classentity.getClass().getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        String name = namecanonical.substring(lastcharacter, namecanonical.length());

        // Time window from 0 to now on the "timelocation" column, ordered by "serverid"
        // descending.
        long hasta= (new Date()).getTime();
        long desde= 0;

        DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(getApplicationContext(), name.replace(".", ""));
        // The table's row count is passed as the page size for page pageSearch.
        long size= helperStoresinc.getEntitytoStoreCount();


        List<EntitytoStoreSync> entities;
        entities = helperStoresinc.getPageEntitytoStoreSearchForID(pageSearch, size, "serverid", "DESC",desde,hasta,"timelocation",filtermap);

        Gson gson = new Gson();
        busquedaAdapter.clear();

        listitems = new ArrayList<Obra>();
        Obra obra;
        // Title example: with no ministry filter and 12 matches it reads "Total Obras=12"; with a
        // ministry filter its name is appended directly before the "=", with no separator.
        String StringDetail="Total Obras";
        if(filtermap!=null && filtermap.get("MINISTERIO")!=null){
            namecanonical = Ministerio.class.getName();
            lastcharacter = namecanonical.lastIndexOf(".");
            name = namecanonical.substring(lastcharacter, namecanonical.length());
            EntitytoStoreSync entitytoStore;
            entitytoStore= new EntitytoStoreSync();
            helperStoresinc =  new DatabaseHandlerSyncronized(this, name.replace(".", ""));
            // The ministry ID is read back from the filter map as text and parsed to a long to
            // look up that row by server ID; the name is added only if the row has data.
            long idministerio = Long.parseLong(""+filtermap.get("MINISTERIO"));
            entitytoStore = helperStoresinc.getEntitytoStoreForServerID(idministerio);

            if(entitytoStore.getDatastring()!=null) {
                Ministerio entity = gson.fromJson(entitytoStore.getDatastring(),  Ministerio.class);
                StringDetail=StringDetail+entity.getNOMBRE();
            }



        }



        // The count comes from the raw query result, before decoding and sorting.
        StringDetail=StringDetail+"="+entities.size();
        titletotal.setText(StringDetail);
       for (EntitytoStoreSync entity : entities) {
            obra = gson.fromJson(entity.getDatastring(), Obra.class);
           listitems.add(obra);
        }
        // Re-sorts by lowercased, trimmed name, so the list shows alphabetical order regardless of
        // the serverid order the query used.
        Collections.sort(listitems, new Comparator<Obra>(){
            @Override
            public int compare(Obra o1, Obra o2){
                return (o1.getNOMBRE().toLowerCase().trim().compareTo(o2.getNOMBRE().toLowerCase().trim()));
            }
        });
        for (Obra ent : listitems) {
            busquedaAdapter.add(ent);
      }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closes the drawer so the results are visible after a search.
        drawer.closeDrawers();

    }

    public void loadMinisterio() {
        BaseDomain classentity = new Ministerio();
        String namecanonical = classentity.getClass().getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        String name = namecanonical.substring(lastcharacter, namecanonical.length());
        name.replace(".", "");

        DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(getApplicationContext(), name.replace(".", ""));
        List<EntitytoStoreSync> entities = helperStoresinc.getAllEntitytoStore();

        ministerio = new ArrayList<>();
        ministerio.add(defaultSelectionMinisterio);
        listministerio = new ArrayList<>();
        listministerio.add(null);
        Ministerio loc;
        Gson gson = new Gson();
        adapterministerio.clear();
        adapterministerio.add(defaultSelectionMinisterio);
        for (EntitytoStoreSync entity : entities) {
            loc = gson.fromJson(entity.getDatastring(), Ministerio.class);
            listministerio.add(loc);
        }
        // Same ordering as the other spinners: case-sensitive by name, with comparisons against
        // the null placeholder returning 1.
        Collections.sort(listministerio, new Comparator<Ministerio>(){
            @Override
            public int compare(Ministerio ent1, Ministerio ent2){
                return (ent1 != null && ent2 != null)?ent1.getNOMBRE().compareTo(ent2.getNOMBRE()):1;
            }
        });
        for (Ministerio loc2 : listministerio) {
            if(loc2 != null) {
                ministerio.add(loc2.getNOMBRE());
                adapterministerio.add(loc2.getNOMBRE());
            }
        }
        adapterministerio.notifyDataSetChanged();
        // Re-setting the adapter puts the spinner back on "Seleccione Ministerio".
        spinnerministerio.setAdapter(adapterministerio);
    }

    private boolean checkAndRequestPermissions() {
        // Below Android M, WAKE_LOCK is treated as granted and never requested.
        int wakelockpermission = PackageManager.PERMISSION_GRANTED;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wakelockpermission = ContextCompat.checkSelfPermission(this,  Manifest.permission.WAKE_LOCK);
         }
        List<String> listPermissionsNeeded = new ArrayList<>();
        listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listPermissionsNeeded.add("android.permission.INTERNET");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (wakelockpermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WAKE_LOCK);
            }
        }
        // The list always holds at least two entries, so this branch runs on every call and the
        // method returns false.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
       }

    @Override
    public void onResume() {
        super.onResume();
         // Marks the screen active and makes sure the receiver is registered before the service
         // reports.
         isActive = true;
         registerReceiver();

        Gson gson = new Gson();
        Usuario usuario= new Usuario();
        DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(), usuario.getClass().getName().replace(".",""));
        EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(usuario.getClass().getName());

        // Refreshes the login button with the stored username, for example after returning from
        // LoginActivity.
        if(entity.getDatastring()!=null&&!entity.getDatastring().equalsIgnoreCase("")) {
            usuario = gson.fromJson(entity.getDatastring(), Usuario.class);
            loginButton.setText(usuario.getUsername());
        }


          }
    @Override
    public void onDestroy() {
        super.onDestroy();
          isActive = false;
        // Passes myReceiver, but the override above unregisters the field itself either way.
        unregisterReceiver(myReceiver);
    }

    public void launchServiceinDay() {
        Calendar calendar = Calendar.getInstance();
        // Sets today at 00:00:00 while keeping the current milliseconds; since that time has
        // usually passed, AlarmManager fires the first run right away and then repeats every
        // INTERVAL_DAY.
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // calling this on every create replaces the alarm instead of adding another.
        PendingIntent pi = PendingIntent.getService(instance, 0, new Intent(instance, DatabaseService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP lets the alarm wake the device to start DatabaseService.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }


    public void primeraSincronizacion(){
        Obra dto = new Obra();

        // The last-update table is keyed by the Obra class name; no data there means no Obra sync
        // has been recorded.
        DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(), "lastupdatesdatabase");
        EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName());

        if(entity.getDatastring()==null||entity.getDatastring().equalsIgnoreCase("")){
            launchService();

    }

    }


    public void launchService() {
        // A non-null DatabaseService.instance means the service is already running, so it is
        // started only once.
        if (DatabaseService.instance == null) {
            databaseService = new Intent(getBaseContext(), DatabaseService.class);
            startService(databaseService);
            registerReceiver();
        }
        // The dialog is shown only when a network is reachable; MyReceiver dismisses it when the
        // next message arrives.
        if (isNetworkAvailable()){
            progressDialog = new ProgressDialog(instance, R.style.Theme_AppCompat_DayNight_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sincronizando...");
            progressDialog.show();
        }
    }

    /**
     * Reloads only the part of the screen named in the broadcast's "message" extra.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ( instance != null || isActive ) {
               if (intent.hasExtra("message")) {
                   System.out.println(intent.getStringExtra("message"));
                    // Messages are matched with contains and tested in this order, so a single
                    // broadcast triggers at most one reload.
                    if (intent.getStringExtra("message").contains("finish Obra")) {
                        HashMap<String, Object> filter = new HashMap<String, Object>();
                        // A finished Obra sync reloads the list with only the BORRADO filter, so
                        // current drawer selections do not apply to this refresh.
                        filter.put("BORRADO","false");
                        loadListView(filter);
                    } else if  (intent.getStringExtra("message").contains("finish Departamento")) {
                        loadDepartamento();
                    }else if ( intent.getStringExtra("message").contains("finish Localidad"))  {
                        loadLocalidad(null);
                    }else if ( intent.getStringExtra("message").contains("finish Municipio"))  {
                        loadMunicipio(null);
                    }else if (  intent.getStringExtra("message").contains("finish Ministerio"))  {
                        loadMinisterio();
                    }
                    // Any message, even one that matches no branch above, dismisses the sync
                    // dialog.
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }
}
