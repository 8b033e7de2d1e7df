/*
 * Represents one ministry record, including PADRE_ID and NIVEL_ANIDAMIENTO values, and supplies
 * the sync operations for it. updatestoreList stores each server object as Gson JSON with its
 * created_at turned into milliseconds, keyed by server ID in a store named "Ministerio".
 * clientCheckSum decodes those stored rows and checkSumServer reads server objects, and both
 * reduce them to a sorted ID list fed to CheckSumBuffer. Equal sets of IDs therefore give equal
 * inputs on both sides. getResponseDTO maps a ministry response onto the shared ResponseDTO.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandlerSyncronized;
import ixdadex.hobotnica.com.ixdadex.util.CheckSumBuffer;

public class Ministerio extends BaseDomain {
    /**
     * Field names double as JSON keys in the stored rows, so a renamed field reads back as null
     * from existing data.
     */
    private Long ID;
    private String NOMBRE;
    private String created_at;
    private Boolean BORRADO;
    /**
     * PADRE_ID and NIVEL_ANIDAMIENTO are only carried through JSON here. Neither affects the
     * checksum or the store key.
     */
    private Long PADRE_ID;
    private Long NIVEL_ANIDAMIENTO;

    public Long getID() {
        return ID;
    }
    public void setID(Long ID) {
        this.ID = ID;
    }
    public String getNOMBRE() {
        return NOMBRE;
    }
    public void setNOMBRE(String NOMBRE) {
        this.NOMBRE = NOMBRE;
    }
    public String getCreated_at() {
        return created_at;
    }
    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
    public Boolean getBORRADO() {
        return BORRADO;
    }
    public void setBORRADO(Boolean BORRADO) {
        this.BORRADO = BORRADO;
    }


    public Long getPADRE_ID() {
        return PADRE_ID;
    }

    public void setPADRE_ID(Long PADRE_ID) {
        this.PADRE_ID = PADRE_ID;
    }

    public Long getNIVEL_ANIDAMIENTO() {
        return NIVEL_ANIDAMIENTO;
    }

    public void setNIVEL_ANIDAMIENTO(Long NIVEL_ANIDAMIENTO) {
        this.NIVEL_ANIDAMIENTO = NIVEL_ANIDAMIENTO;
    }

    /**
     * Expects stored rows, each an EntitytoStoreSync whose datastring decodes to a Ministerio.
     * Only the decoded ID is collected.
     */
    @Override
    public String clientCheckSum(List lista) {

        String checksumcliente="";

        Vector<Long> arreglocliente  = new Vector<Long>();

        Gson gson = new Gson();

        try{

            for (int i = 0; i < lista.size(); i++) {

                EntitytoStoreSync e = (EntitytoStoreSync)lista.get(i);


                Ministerio entidad = gson.fromJson(e.getDatastring(),Ministerio.class);

                arreglocliente.addElement(entidad.getID());
            }

            // Sorting removes any dependence on store order, so the sequence matches
            // checkSumServer for the same IDs. Repeated IDs are appended once per occurrence.
            Collections.sort(arreglocliente);

            CheckSumBuffer dcsb = new CheckSumBuffer();

            for(int i=0;i<arreglocliente.size();i++){
                dcsb.append(arreglocliente.get(i));
            }

            // If an IOException occurs before this assignment, the method returns the empty string
            // it started with.
            checksumcliente=dcsb.getCheckSum();

            //Close the stream
            dcsb.close();

        }catch(IOException e){
            e.printStackTrace();
        }


        return checksumcliente;
    }

    /**
     * Server-side counterpart of clientCheckSum. Elements are cast to Ministerio directly, so any
     * other type throws ClassCastException.
     */
    @Override
    public String checkSumServer(List listdto) {

        String checksumserver="";

        Vector<Long> arregloserver  = new Vector<Long>();

        try{

            for (int i = 0; i < listdto.size(); i++) {

                Ministerio entidad = (Ministerio)listdto.get(i);

                arregloserver.addElement(entidad.getID());
            }

            Collections.sort(arregloserver);

            CheckSumBuffer dcsb = new CheckSumBuffer();

            for(int i=0;i<arregloserver.size();i++){
                dcsb.append(arregloserver.get(i));
            }

            checksumserver=dcsb.getCheckSum();

            //Close the stream
            dcsb.close();

        }catch(IOException e){
            e.printStackTrace();
        }

        return checksumserver;
    }

    /**
     * Writes each ministry into the local store keyed by its server ID, adding new IDs and
     * rewriting ones already present.
     */
    @Override
    public  void updatestoreList(List list, Context context){

        String namecanonical = Ministerio.class.getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        // For "ixdadex.hobotnica.com.ixdadex.domain.Ministerio" this gives ".Ministerio"; after the
        // dot is removed, the store name is "Ministerio".
        String name = namecanonical.substring(lastcharacter,namecanonical.length());

        DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(context, name.replace(".", ""));

        Gson gson = new Gson();

        for (int i = 0; i < list.size(); i++) {

            Ministerio entidad = (Ministerio)list.get(i);

            EntitytoStoreSync entitytoStore = new EntitytoStoreSync();

            // Fetches any row already stored for this server ID. Its data field decides below
            // whether this is an update or an insert.
            entitytoStore=helperStoresinc.getEntitytoStoreForServerID(entidad.getID());

            boolean update=false;
            // Non-null data marks an existing row, so it is updated in place. A row without data
            // is inserted as new.
            if(entitytoStore.getDatastring()!=null){
                update=true;
            }

            // The full object, including PADRE_ID and NIVEL_ANIDAMIENTO, becomes the row's JSON
            // that clientCheckSum later decodes.
            entitytoStore.setDatastring(gson.toJson(entidad));

            // The formatter uses the default time zone, so the stored milliseconds for one
            // created_at depend on the device's zone setting.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                // An unparseable created_at throws ParseException and jumps past the write, so
                // this ministry is not stored.
                Date datedesdestring = formatter.parse(entidad.getCreated_at());


                double milliseconds = datedesdestring.getTime();//converting the string date into milliseconds.

                Long milisegundos = Math.round(milliseconds);/// Almacenamos los milisegundos en la entidad a sincronizar

                entitytoStore.setTimelocation(milisegundos + "");

                // Both added and updated rows get the server ID, the value the lookup above was
                // called with.
                entitytoStore.setIdserver(entidad.getID());

                if(update) {
                    helperStoresinc.updateEntitytoStore(entitytoStore);
                }else{
                    helperStoresinc.addEntitytoStore(entitytoStore);
                }
            }catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return;
    }

    /**
     * Casts to ResponseMinisterioDTO, which throws for any other object. Copies data and the four
     * paging and count values into a new ResponseDTO.
     */
    @Override
    public ResponseDTO getResponseDTO(Object o) {
        ResponseMinisterioDTO responseDTO = (ResponseMinisterioDTO) o;

        ResponseDTO respuesta = new ResponseDTO();

        respuesta.setDatos(responseDTO.getDatos());
        respuesta.setNroPaginas(responseDTO.getNroPaginas());
        respuesta.setPagina(responseDTO.getPagina());
        respuesta.setTotalRegistros(responseDTO.getTotalRegistros());
        respuesta.setTotalServer(responseDTO.getTotalServer());

        return respuesta;
    }

    @Override
    public void deletestoreList(List list, Context context) {

    }
}
