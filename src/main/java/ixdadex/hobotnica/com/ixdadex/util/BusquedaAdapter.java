/*
 * ArrayAdapter that binds a list of Obra objects to content_item rows. For each row, getView
 * reuses or inflates the view, then shows the state text and the name as the title. The subtitle
 * is built from the department and locality names, read as JSON from local per-type stores keyed
 * by server id.
 */
package ixdadex.hobotnica.com.ixdadex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import ixdadex.hobotnica.com.ixdadex.R;
import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandlerSyncronized;
import ixdadex.hobotnica.com.ixdadex.domain.Departamento;
import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStoreSync;
import ixdadex.hobotnica.com.ixdadex.domain.Localidad;
import ixdadex.hobotnica.com.ixdadex.domain.Obra;

public class BusquedaAdapter extends
        ArrayAdapter {

    private static final String TAG = "BusquedaAdapter";

    private Context context;
    /**
     * The same list passed to the superclass; getCount and getView read it directly.
     */
    private ArrayList<Obra> datos;

    private ImageView smartImageView;

    /**
     * Reassigned on every getView call, so it refers only to the row bound most recently.
     */
    private TextView description;

    public BusquedaAdapter(Context context, ArrayList<Obra> datos) {

        super(context, R.layout.content_item, datos);

        this.context = context;
        this.datos = datos;
    }

    /**
     * Every row uses one layout, so a recycled view can be reused for any position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {



        View rowView;

        if(convertView == null){
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated without a parent, so layout parameters on the row's root element are not
            // applied.
            rowView = layoutInflater.inflate(R.layout.content_item, null);

        }else{
            rowView= convertView;
        }


        description = (TextView) rowView.findViewById(R.id.txtDescripcion);
        // Shows the Obra's estado through the Constants.ESTADO table rather than as the raw code.
        description.setText(Constants.ESTADO.get(datos.get(position).getESTADO()));

        String subtitleObject="";

        Gson g = new Gson();

        TextView titulo=(TextView) rowView.findViewById(R.id.txtTitulo);

            titulo.setText(datos.get(position).getNOMBRE());

        // The subtitle is "Departamento - Localidad", e.g. "Norte - Centro"; a missing department
        // gives " - Centro", a missing locality gives just "Norte", and if both are missing it
        // stays empty.
        EntitytoStoreSync entitytoSync=new EntitytoStoreSync();

            String namecanonical=Departamento.class.getName();
            int lastcharacter=namecanonical.lastIndexOf(".");

            String name=namecanonical.substring(lastcharacter,namecanonical.length());

            // The store name is the simple class name, here "Departamento"; both store lookups run
            // each time a row is bound.
            DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(context,name.replace(".",""));
            entitytoSync=helperStoresinc.getEntitytoStoreForServerID(datos.get(position).getDEPARTAMENTO());
            if(entitytoSync.getDatastring()!=null){
                Departamento d = g.fromJson(entitytoSync.getDatastring(), Departamento.class);
                subtitleObject+=d.getNombre();
            }



            namecanonical=Localidad.class.getName();
            lastcharacter=namecanonical.lastIndexOf(".");

            name=namecanonical.substring(lastcharacter,namecanonical.length());


            DatabaseHandlerSyncronized helperStoresinc2 = new DatabaseHandlerSyncronized(context,name.replace(".",""));
            // Same lookup against the "Localidad" store, using the Obra's locality id.
            entitytoSync=helperStoresinc2.getEntitytoStoreForServerID(datos.get(position).getLOCALIDAD());
            if(entitytoSync.getDatastring()!=null){
                Localidad d = g.fromJson(entitytoSync.getDatastring(), Localidad.class);
                subtitleObject+=" - "+d.getNOMBRE();
            }

        TextView subtitulo=(TextView) rowView.findViewById(R.id.txtSubtitulo);
        subtitulo.setText(subtitleObject);

        return rowView;
    }
}
