/*
 * Represents one municipality record, including a DEPARTAMENTO value, and carries out the common
 * sync steps for it. Each server object is saved in the "Municipio" store as Gson JSON with a
 * millisecond timestamp derived from created_at. It is then found again by server ID for later
 * rewrites. For comparison, IDs are gathered from decoded store rows or from server objects,
 * sorted and fed to CheckSumBuffer. getResponseDTO reshapes a municipality response into the
 * shared ResponseDTO.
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

public class Municipio extends BaseDomain {

    /**
     * Each field is stored and read back by its exact name in the JSON, so a renamed field would
     * come back null from earlier rows.
     */
    private Long ID;
    private String NOMBRE;
    private String created_at;
    private Boolean BORRADO;
    /**
     * Kept only as part of the stored JSON. It is not used for the checksum or the store key.
     */
    private Long DEPARTAMENTO;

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

    public Long getDEPARTAMENTO() {
        return DEPARTAMENTO;
    }

    public void setDEPARTAMENTO(Long DEPARTAMENTO) {
        this.DEPARTAMENTO = DEPARTAMENTO;
    }

    /**
     * Works on stored rows: each element must be an EntitytoStoreSync whose JSON decodes to a
     * Municipio. Only the decoded ID feeds the checksum.
     */
    @Override
    public String clientCheckSum(List lista) {

        String checksumcliente="";

        Vector<Long> arreglocliente  = new Vector<Long>();

        Gson gson = new Gson();

        try{

            for (int i = 0; i < lista.size(); i++) {

                EntitytoStoreSync e = (EntitytoStoreSync)lista.get(i);


                Municipio entidad = gson.fromJson(e.getDatastring(),Municipio.class);

                arreglocliente.addElement(entidad.getID());
            }

            // Sorting ensures that equal ID sets yield the same append order here and in
            // checkSumServer, whatever order the store returns. Duplicates stay in.
            Collections.sort(arreglocliente);

            CheckSumBuffer dcsb = new CheckSumBuffer();

            for(int i=0;i<arreglocliente.size();i++){
                dcsb.append(arreglocliente.get(i));
            }

            // When an IOException is raised before this line completes, the returned value remains
            // the empty string.
            checksumcliente=dcsb.getCheckSum();

            //Close the stream
            dcsb.close();

        }catch(IOException e){
            e.printStackTrace();
        }


        return checksumcliente;
    }

    /**
     * Uses Municipio objects from the server as they are. A list holding anything else fails with
     * ClassCastException.
     */
    @Override
    public String checkSumServer(List listdto) {

        String checksumserver="";

        Vector<Long> arregloserver  = new Vector<Long>();

        try{

            for (int i = 0; i < listdto.size(); i++) {

                Municipio entidad = (Municipio)listdto.get(i);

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
     * Adds or rewrites each municipality in the "Municipio" store, keyed by its server ID.
     */
    @Override
    public  void updatestoreList(List list, Context context){

        String namecanonical = Municipio.class.getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        // For "ixdadex.hobotnica.com.ixdadex.domain.Municipio" this yields ".Municipio"; the dot is
        // stripped below, so the store name is "Municipio".
        String name = namecanonical.substring(lastcharacter,namecanonical.length());

        DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(context, name.replace(".", ""));

        Gson gson = new Gson();

        for (int i = 0; i < list.size(); i++) {

            Municipio entidad = (Municipio)list.get(i);

            EntitytoStoreSync entitytoStore = new EntitytoStoreSync();

            // Retrieves the stored row for this server ID. Its data field, checked next, chooses
            // between update and add.
            entitytoStore=helperStoresinc.getEntitytoStoreForServerID(entidad.getID());

            boolean update=false;
            // Data already present means the ID was stored before, so the row is updated.
            // Otherwise it is added as a new row.
            if(entitytoStore.getDatastring()!=null){
                update=true;
            }

            // The row's JSON holds every field, DEPARTAMENTO included, and is what clientCheckSum
            // decodes later.
            entitytoStore.setDatastring(gson.toJson(entidad));

            // Parsing relies on the default time zone, so devices in different zones store
            // different millisecond values for the same created_at.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                // A created_at that does not fit yyyy-MM-dd HH:mm:ss throws ParseException, and
                // this municipality is then left unwritten.
                Date datedesdestring = formatter.parse(entidad.getCreated_at());


                double milliseconds = datedesdestring.getTime();//converting the string date into milliseconds.

                Long milisegundos = Math.round(milliseconds);/// Almacenamos los milisegundos en la entidad a sincronizar

                entitytoStore.setTimelocation(milisegundos + "");

                // Set on both the add and update paths to the same server ID the lookup above
                // received.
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
     * The argument must be a ResponseMunicipioDTO, or the cast throws. The data and the page, page
     * count and total fields are copied into a new ResponseDTO.
     */
    @Override
    public ResponseDTO getResponseDTO(Object o) {
        ResponseMunicipioDTO responseDTO = (ResponseMunicipioDTO) o;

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
