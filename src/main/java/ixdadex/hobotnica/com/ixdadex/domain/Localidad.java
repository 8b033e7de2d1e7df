/*
 * Models one locality record, with coordinates and a MUNICIPIO value, and implements the shared
 * sync steps for it. Server objects are written to the local store as Gson JSON with a millisecond
 * timestamp from created_at. Checksums are built from sorted IDs: from decoded store rows on the
 * client side and from the objects themselves on the server side. getResponseDTO converts a
 * locality response into the common ResponseDTO.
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

public class Localidad extends BaseDomain {
	private Long ID;
	private String NOMBRE;
	/**
	 * LATITUD and LONGITUD are primitive doubles, so JSON that lacks them decodes to 0.0 rather
	 * than null. Every field is stored under its exact name in the JSON.
	 */
	private double LATITUD;
	private double LONGITUD;
	private String created_at;
	private Boolean BORRADO;
	private Long MUNICIPIO;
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

	public Long getMUNICIPIO() {
		return MUNICIPIO;
	}

	public void setMUNICIPIO(Long MUNICIPIO) {
		this.MUNICIPIO = MUNICIPIO;
	}

	/**
	 * Each element must be an EntitytoStoreSync holding Localidad JSON, and only the decoded ID
	 * counts. Coordinates and other fields do not affect the checksum.
	 */
	@Override
	public String clientCheckSum(List lista) {

		String checksumcliente="";

		Vector<Long> arreglocliente  = new Vector<Long>();

		Gson gson = new Gson();

		try{

			for (int i = 0; i < lista.size(); i++) {

				EntitytoStoreSync e = (EntitytoStoreSync)lista.get(i);


				Localidad entidad = gson.fromJson(e.getDatastring(),Localidad.class);

				arreglocliente.addElement(entidad.getID());
			}

			// Sorting lets a store list and a server list with the same IDs, in any order, produce
			// the same sequence for CheckSumBuffer. An empty list appends nothing.
			Collections.sort(arreglocliente);

			CheckSumBuffer dcsb = new CheckSumBuffer();

			for(int i=0;i<arreglocliente.size();i++){
				dcsb.append(arreglocliente.get(i));
			}

			checksumcliente=dcsb.getCheckSum();

			//Close the stream
			dcsb.close();

		}catch(IOException e){
			e.printStackTrace();
		}


		return checksumcliente;
	}

	/**
	 * Works on Localidad objects as received from the server. The cast fails with
	 * ClassCastException for any other element type.
	 */
	@Override
	public String checkSumServer(List listdto) {

		String checksumserver="";

		Vector<Long> arregloserver  = new Vector<Long>();

		try{

			for (int i = 0; i < listdto.size(); i++) {

				Localidad entidad = (Localidad)listdto.get(i);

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

	@Override
	public  void updatestoreList(List list, Context context){

		String namecanonical = Localidad.class.getName();
		int lastcharacter = namecanonical.lastIndexOf(".");
		// For "ixdadex.hobotnica.com.ixdadex.domain.Localidad" this yields ".Localidad", and the
		// replace below drops the dot, so the store is "Localidad".
		String name = namecanonical.substring(lastcharacter,namecanonical.length());

		DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(context, name.replace(".", ""));

		Gson gson = new Gson();

		for (int i = 0; i < list.size(); i++) {

			Localidad entidad = (Localidad)list.get(i);

			EntitytoStoreSync entitytoStore = new EntitytoStoreSync();

			// Looks up the stored row for this server ID. Whether it already has data decides
			// between update and add below.
			entitytoStore=helperStoresinc.getEntitytoStoreForServerID(entidad.getID());

			boolean update=false;
			if(entitytoStore.getDatastring()!=null){
				update=true;
			}

			// Serializing the whole object keeps coordinates and MUNICIPIO in the stored row, not
			// just the ID used for checksums.
			entitytoStore.setDatastring(gson.toJson(entidad));

			// Parsing uses the device's default time zone, so identical created_at strings can map
			// to different milliseconds across zones.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {
				// A created_at not in yyyy-MM-dd HH:mm:ss form raises ParseException, and this
				// locality is then skipped without being written.
				Date datedesdestring = formatter.parse(entidad.getCreated_at());


				double milliseconds = datedesdestring.getTime();//converting the string date into milliseconds.

				Long milisegundos = Math.round(milliseconds);/// Almacenamos los milisegundos en la entidad de la localidad a sincronizar

				entitytoStore.setTimelocation(milisegundos + "");

				// Set on both paths, so an added row carries the same server ID that the lookup
				// above was given.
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
	 * The argument must be a ResponseLocalidadDTO, or the cast throws. Only the data, page count,
	 * page, total records and server total are copied.
	 */
	@Override
	public ResponseDTO getResponseDTO(Object o) {
		ResponseLocalidadDTO responseDTO = (ResponseLocalidadDTO) o;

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
