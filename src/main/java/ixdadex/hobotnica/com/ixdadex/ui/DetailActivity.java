/*
 * Shows the details of one Obra that arrives as JSON in the launching intent, then places it on a
 * map. onCreate decodes the Obra and fills each label with a prefix followed by either a resolved
 * value or "No definido". Department, municipality, locality and ministry ids are resolved by
 * reading JSON records from per-type local stores keyed by server id. It then asks the map
 * fragment for its map asynchronously. onMapReady later reads the same obra field to drop a marker
 * and centre the camera, so obra must be set before getMapAsync is called.
 */
package ixdadex.hobotnica.com.ixdadex.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.text.NumberFormat;

import ixdadex.hobotnica.com.ixdadex.R;
import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandlerSyncronized;
import ixdadex.hobotnica.com.ixdadex.domain.Departamento;
import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStoreSync;
import ixdadex.hobotnica.com.ixdadex.domain.Localidad;
import ixdadex.hobotnica.com.ixdadex.domain.Ministerio;
import ixdadex.hobotnica.com.ixdadex.domain.Municipio;
import ixdadex.hobotnica.com.ixdadex.domain.Obra;
import ixdadex.hobotnica.com.ixdadex.util.Constants;

public class DetailActivity extends AppCompatActivity implements GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * The map handed to onMapReady.
     */
    private GoogleMap mapDetail=null;
    /**
     * Decoded in onCreate and read again in onMapReady for the marker position.
     */
    Obra obra;
    TextView Inicio, Fin, Monto, Departamento, Localidad, Estado, nombre, Ministerio, detalleProyecto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The intent must carry extras with key "data" holding the Obra as JSON; appending ""
        // turns whatever object is stored into its string form before Gson parses it.
        Bundle extras = getIntent().getExtras();

        String data = extras.get("data") + "";
        Gson g = new Gson();
        //get object
        obra = g.fromJson(data, Obra.class);

        TextView txtNombre,txtDepartamento,txtMUNICIPIO,txtLOCALIDAD,txtMINISTERIO,txtTIPO_FINANCIACION,txtMONTO,txtESTADO,txtDescripcion;
        txtNombre=(TextView) findViewById(R.id.txtNombre);
        txtDepartamento=(TextView) findViewById(R.id.txtDepartamento);

        txtMUNICIPIO=(TextView) findViewById(R.id.txtMUNICIPIO);
        txtLOCALIDAD=(TextView) findViewById(R.id.txtLOCALIDAD);
        txtMINISTERIO=(TextView) findViewById(R.id.txtMINISTERIO);
        txtTIPO_FINANCIACION=(TextView) findViewById(R.id.txtTIPO_FINANCIACION);
        txtMONTO=(TextView) findViewById(R.id.txtMONTO);
        txtESTADO=(TextView) findViewById(R.id.txtESTADO);
        txtDescripcion=(TextView) findViewById(R.id.txtDescripcion);
        // Placeholder shown after the label prefix whenever the matching Obra field is null.
        String defaulvalue="No definido";
        if(obra.getNOMBRE()!=null){
            txtNombre.setText("Nombre: "+obra.getNOMBRE());
        }else{
            txtNombre.setText("Nombre: "+defaulvalue);
        }
        if(obra.getESTADO()!=null){
            // The estado code is shown through the lookup table returned by Constants.getESTADO(),
            // not as the raw code.
            txtESTADO.setText("Estado: "+Constants.getESTADO().get(obra.getESTADO()));
        }else{
            txtESTADO.setText("Estado: "+defaulvalue);
        }


        if(obra.getDEPARTAMENTO()!=null){
            String subtitleObject="";

            // The store name is the simple class name:
            // "ixdadex.hobotnica.com.ixdadex.domain.Departamento" gives ".Departamento" from the last
            // dot on, and the dot is then stripped to give "Departamento". Renaming the domain
            // class changes the store looked up.
            String namecanonical=Departamento.class.getName();
            int lastcharacter=namecanonical.lastIndexOf(".");

                String name=namecanonical.substring(lastcharacter,namecanonical.length());


            EntitytoStoreSync entitytoSync=new EntitytoStoreSync();
            DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(this,name.replace(".",""));
            // Looks up the cached record whose server id equals the Obra's department id; when
            // that record has no JSON data, the label ends with an empty name, e.g. "Departamento:
            // " rather than the placeholder.
            entitytoSync=helperStoresinc.getEntitytoStoreForServerID(obra.getDEPARTAMENTO());
            if(entitytoSync.getDatastring()!=null){
                Departamento objectstored = g.fromJson(entitytoSync.getDatastring(), Departamento.class);
                subtitleObject+=objectstored.getNombre();
            }
            txtDepartamento.setText("Departamento: "+subtitleObject);
        }else{
            txtDepartamento.setText("Departamento: "+defaulvalue);
        }

        // Same store lookup as for the department, against the store named "Municipio" derived
        // from the class name; the name is read with getNOMBRE here.
        if(obra.getMUNICIPIO()!=null){
            String subtitleObject="";

            String namecanonical=Municipio.class.getName();
            int lastcharacter=namecanonical.lastIndexOf(".");

            String name=namecanonical.substring(lastcharacter,namecanonical.length());


            EntitytoStoreSync entitytoSync=new EntitytoStoreSync();
            DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(this,name.replace(".",""));
            entitytoSync=helperStoresinc.getEntitytoStoreForServerID(obra.getMUNICIPIO());
            if(entitytoSync.getDatastring()!=null){
                Municipio objectstored = g.fromJson(entitytoSync.getDatastring(), Municipio.class);
                subtitleObject+=objectstored.getNOMBRE();
            }
            txtMUNICIPIO.setText("MUNICIPIO: "+subtitleObject);
        }else{
            txtMUNICIPIO.setText("MUNICIPIO: "+defaulvalue);
        }


        // Locality is resolved the same way, from the store named "Localidad".
        if(obra.getLOCALIDAD()!=null){
            String subtitleObject="";

            String namecanonical=Localidad.class.getName();
            int lastcharacter=namecanonical.lastIndexOf(".");

            String name=namecanonical.substring(lastcharacter,namecanonical.length());


            EntitytoStoreSync entitytoSync=new EntitytoStoreSync();
            DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(this,name.replace(".",""));
            entitytoSync=helperStoresinc.getEntitytoStoreForServerID(obra.getLOCALIDAD());
            if(entitytoSync.getDatastring()!=null){
                Localidad objectstored = g.fromJson(entitytoSync.getDatastring(), Localidad.class);
                subtitleObject+=objectstored.getNOMBRE();
            }
            txtLOCALIDAD.setText("LOCALIDAD: "+subtitleObject);
        }else{
            txtLOCALIDAD.setText("LOCALIDAD: "+defaulvalue);
        }



        // Ministry is resolved the same way, from the store named "Ministerio".
        if(obra.getMINISTERIO()!=null){
            String subtitleObject="";

            String namecanonical=Ministerio.class.getName();
            int lastcharacter=namecanonical.lastIndexOf(".");

            String name=namecanonical.substring(lastcharacter,namecanonical.length());


            EntitytoStoreSync entitytoSync=new EntitytoStoreSync();
            DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(this,name.replace(".",""));
            entitytoSync=helperStoresinc.getEntitytoStoreForServerID(obra.getMINISTERIO());
            if(entitytoSync.getDatastring()!=null){
                Ministerio objectstored = g.fromJson(entitytoSync.getDatastring(), Ministerio.class);
                subtitleObject+=objectstored.getNOMBRE();
            }
            txtMINISTERIO.setText("MINISTERIO: "+subtitleObject);
        }else{
            txtMINISTERIO.setText("MINISTERIO: "+defaulvalue);
        }
        if(obra.getTIPO_FINANCIACION()!=null){
            // Funding type, like estado, is shown through a lookup table from Constants rather
            // than as the raw code.
            txtTIPO_FINANCIACION.setText("TIPO FINANCIACION: "+Constants.getTipoFinanciacion().get(obra.getTIPO_FINANCIACION()));
        }else{
            txtTIPO_FINANCIACION.setText("TIPO FINANCIACION: "+defaulvalue);
        }

        if(obra.getMONTO()!=null){

            // The currency format follows the device's default locale, so the symbol, grouping and
            // decimals change with system settings.
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String moneyString = formatter.format(obra.getMONTO());

            txtMONTO.setText("MONTO: "+moneyString+"");
        }else{
            txtMONTO.setText("MONTO: "+defaulvalue);
        }

        if(obra.getDESCRIPCION()!=null){
            txtDescripcion.setText("Descripcion: "+obra.getDESCRIPCION());
        }else{
            txtDescripcion.setText("Descripcion: "+defaulvalue);
        }


        // Requires a MapFragment with id map in the content_detail layout; it is found through the
        // framework fragment manager, not the support one.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later on the main thread, after obra has been decoded above.
        mapFragment.getMapAsync(this);



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onMapLoaded() {

    }




    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Map clicks go to an empty listener, so they have no effect.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {

            }
        });


        mapDetail=googleMap;

        // The marker goes at the Obra's latitude and longitude, with an empty title.
        LatLng mi_ubicacion = new LatLng(obra.getLATITUD(),obra.getLONGITUD());
        mapDetail.addMarker(new MarkerOptions()
                .title("")
                .position(mi_ubicacion)
        );

        // Moves the camera at once, without animation, centring on the marker at zoom level 16.
        mapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(mi_ubicacion, 16));
    }

    /**
     * Returning false leaves the map's default marker handling in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
