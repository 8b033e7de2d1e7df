/*
 * Holds one record's fields and keeps a local synchronized store of such records in step with
 * lists sent by a server. Both checksum methods collect record IDs, sort them and feed them to
 * CheckSumBuffer, so the same IDs in any order produce the same sequence. clientCheckSum reads IDs
 * from stored JSON rows, while checkSumServer reads them from Obra objects directly.
 * updatestoreList inserts or overwrites rows keyed by server ID and stamps each with its creation
 * time in milliseconds; deletestoreList removes the stored rows whose server ID appears in the
 * list. getResponseDTO converts the record-specific page response into the generic ResponseDTO.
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

public class Obra extends BaseDomain {
    private Long ID;
    private String NOMBRE;
    private Long ESTADO;
    private Long MINISTERIO;
    private String DESCRIPCION;
    private Float MONTO;
    private Long TIPO_FINANCIACION;
    /**
     * Primitive doubles, unlike the boxed fields, can never be null; they hold 0.0 until they are
     * set.
     */
    private double LATITUD;
    private double LONGITUD;
    private Long LOCALIDAD;
    private Long MUNICIPIO;
    private Long DEPARTAMENTO;
    private Boolean BORRADO;
    private Boolean PUBLICADO;
    /**
     * Must match the pattern yyyy-MM-dd HH:mm:ss, or updatestoreList skips the record and writes
     * nothing for it.
     */
    private String FECHA_CREACION;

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

    public Long getESTADO() {
        return ESTADO;
    }

    public void setESTADO(Long ESTADO) {
        this.ESTADO = ESTADO;
    }

    public Long getMINISTERIO() {
        return MINISTERIO;
    }

    public void setMINISTERIO(Long MINISTERIO) {
        this.MINISTERIO = MINISTERIO;
    }

    public String getDESCRIPCION() {
        return DESCRIPCION;
    }

    public void setDESCRIPCION(String DESCRIPCION) {
        this.DESCRIPCION = DESCRIPCION;
    }

    public Float getMONTO() {
        return MONTO;
    }

    public void setMONTO(Float MONTO) {
        this.MONTO = MONTO;
    }

    public Long getTIPO_FINANCIACION() {
        return TIPO_FINANCIACION;
    }

    public void setTIPO_FINANCIACION(Long TIPO_FINANCIACION) {
        this.TIPO_FINANCIACION = TIPO_FINANCIACION;
    }

    public double getLATITUD() {
        return LATITUD;
    }

    public void setLATITUD(double LATITUD) {
        this.LATITUD = LATITUD;
    }

    public double getLONGITUD() {
        return LONGITUD;
    }

    public void setLONGITUD(double LONGITUD) {
        this.LONGITUD = LONGITUD;
    }

    public Long getLOCALIDAD() {
        return LOCALIDAD;
    }

    public void setLOCALIDAD(Long LOCALIDAD) {
        this.LOCALIDAD = LOCALIDAD;
    }

    public Long getMUNICIPIO() {
        return MUNICIPIO;
    }

    public void setMUNICIPIO(Long MUNICIPIO) {
        this.MUNICIPIO = MUNICIPIO;
    }

    public Long getDEPARTAMENTO() {
        return DEPARTAMENTO;
    }

    public void setDEPARTAMENTO(Long DEPARTAMENTO) {
        this.DEPARTAMENTO = DEPARTAMENTO;
    }


    public Boolean getBORRADO() {
        return BORRADO;
    }

    public void setBORRADO(Boolean BORRADO) {
        this.BORRADO = BORRADO;
    }

    public Boolean getPUBLICADO() {
        return PUBLICADO;
    }

    public void setPUBLICADO(Boolean PUBLICADO) {
        this.PUBLICADO = PUBLICADO;
    }

    @Override
    public String clientCheckSum(List entities) {

        // Stays empty if an IOException is thrown before the checksum is read.
        String clientCheckSum="";
        Vector<Long> objects = new Vector<Long>();
        Gson gson = new Gson();
        int i=0;
        try{
            for(i=0;i<entities.size();i++){
                // Each entry must be an EntitytoStoreSync whose datastring is this class's JSON,
                // or the cast or the parse fails; only the ID of the parsed record is used.
                EntitytoStoreSync entity = (EntitytoStoreSync) entities.get(i);
                Obra obra = gson.fromJson(entity.getDatastring(),Obra.class);
                objects.addElement(obra.getID());
            }
            // Sorting makes the result independent of list order: stored IDs [7, 3] and [3, 7]
            // both append 3 and then 7.
            Collections.sort(objects);
            CheckSumBuffer csBuffer = new CheckSumBuffer();
            for(i=0;i<objects.size();i++){
                // Every collected ID must be non-null, because the sort and longValue() both need
                // a real value.
                csBuffer.append(objects.get(i).longValue());
            }
            clientCheckSum=csBuffer.getCheckSum();
            // Closed only after getCheckSum has been read.
            csBuffer.close();

        }catch (IOException e){
            // The error is only printed; the method still returns normally with whatever checksum
            // was assigned.
            e.printStackTrace();
        }

        return clientCheckSum;
    }

    @Override
    public String checkSumServer(List listdto) {
        String serverCheckSum="";
        Vector<Long> objects2 = new Vector<Long>();
        int i=0;
        try{
            for(i=0;i<listdto.size();i++){
                // Uses the same sort-and-append steps as clientCheckSum, so the two results match
                // exactly when the server list and the stored rows hold the same set of IDs.
                Obra obra = (Obra) listdto.get(i);
                objects2.addElement(obra.getID());
            }

            Collections.sort(objects2);

            CheckSumBuffer csBuffer = new CheckSumBuffer();
            for(i=0;i<objects2.size();i++){
                csBuffer.append(objects2.get(i).longValue());
            }

            serverCheckSum=csBuffer.getCheckSum();

            csBuffer.close();

        }catch (IOException e){
            e.printStackTrace();
        }
        return serverCheckSum;
    }

    @Override
    public void updatestoreList(List list, Context context) {

        // The simple class name becomes the store name. The full name ending in ".Obra" gives
        // ".Obra" from lastIndexOf, because the substring includes the dot; the replace below then
        // yields "Obra".
        String namecanonical = Obra.class.getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        String name = namecanonical.substring(lastcharacter, namecanonical.length());

        DatabaseHandlerSyncronized helperStoresinc;
        helperStoresinc= new DatabaseHandlerSyncronized(context,name.replace(".",""));

        Gson gson = new Gson();

        for (int i=0; i< list.size();i++){
            Obra obra = (Obra) list.get(i);
            EntitytoStoreSync entitytoStore = new EntitytoStoreSync();
            // A server ID with no stored row is detected below by a null datastring on the
            // returned object.
            entitytoStore= helperStoresinc.getEntitytoStoreForServerID(obra.getID());
            // An existing row is overwritten in place, so repeated syncs of the same ID do not add
            // duplicate rows.
            boolean update = false;
            if(entitytoStore.getDatastring()!=null){
                update=true;
            }
            // The whole record is re-serialized, so the stored JSON always reflects the latest
            // server copy.
            entitytoStore.setDatastring(gson.toJson(obra));

            // SimpleDateFormat parses in the device's default time zone, so the same text can give
            // different millisecond values on devices set to different zones.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date datedesdestring = sdf.parse(obra.getFECHA_CREACION());
                // getTime() returns a long; it passes through a double and is rounded back to a
                // Long, which is stored as a decimal string, e.g. 1500000000000 becomes
                // "1500000000000".
                double millis = datedesdestring.getTime();
                Long roundedMillis = Math.round(millis);
                entitytoStore.setTimelocation(roundedMillis + "");
                // Setting idserver lets later calls to getEntitytoStoreForServerID find this row.
                entitytoStore.setIdserver(obra.getID());

                if(update){
                    helperStoresinc.updateEntitytoStore(entitytoStore);

                }else{
                    helperStoresinc.addEntitytoStore(entitytoStore);
                }

            } catch (ParseException e) {
                // A bad date skips only this record; the loop carries on with the next one.
                e.printStackTrace();
            }


        }
    }

    @Override
    public ResponseDTO getResponseDTO(Object response) {
        // The argument must be a ResponseObraDTO, or the cast throws ClassCastException.
        ResponseObraDTO responseDTO = (ResponseObraDTO) response;
        ResponseDTO resp = new ResponseDTO();

        // setDatos keeps the reference, so both objects share the same list of records.
        resp.setDatos(responseDTO.getDatos());
        resp.setNroPaginas(responseDTO.getNroPaginas());
        resp.setPagina(responseDTO.getPagina());
        resp.setTotalRegistros(responseDTO.getTotalRegistros());
        resp.setTotalServer(responseDTO.getTotalServer());

        return resp;
    }

    @Override
    public void deletestoreList(List list, Context context) {

        // Derives the store name the same way as updatestoreList, so deletes reach the same store
        // that inserts wrote to.
        String namecanonical = Obra.class.getName();
        int lastcharacter = namecanonical.lastIndexOf(".");
        String name = namecanonical.substring(lastcharacter, namecanonical.length());

        DatabaseHandlerSyncronized helperStoresinc;
        helperStoresinc= new DatabaseHandlerSyncronized(context,name.replace(".",""));

        for (int i=0; i< list.size();i++){
            Obra obra = (Obra) list.get(i);
            EntitytoStoreSync entitytoStore = new EntitytoStoreSync();
            entitytoStore= helperStoresinc.getEntitytoStoreForServerID(obra.getID());
            // Only rows that exist are deleted; IDs with no stored row are ignored.
            if(entitytoStore.getDatastring()!=null) {
                helperStoresinc.deleteEntitytoStore(entitytoStore);
            }
        }
    }

    public String getFECHA_CREACION() {
        return FECHA_CREACION;
    }

    public void setFECHA_CREACION(String FECHA_CREACION) {
        this.FECHA_CREACION = FECHA_CREACION;
    }
}
