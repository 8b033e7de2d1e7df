/*
 * Keeps local copies of works, ministries, departments, localities and municipalities in step with
 * a server by paging through each list on a repeating timer. onCreate reads the stored user to set
 * isLogin and starts the timer. Each tick starts one request chain per entity through domainlist,
 * which hands the request to BusquedaGenericaService on a new thread with this service as the
 * listener. Replies come back through resultado, which routes them by their responselistener tag
 * to objectlistresponse or deleteobralist. Those methods store or delete rows, then ask for the
 * next page, restart at page 1, or finish the entity. The static running flags, instance, timer
 * and the shared Constants.pagesize link the timer thread and the worker threads, and the service
 * stops itself once every entity has finished.
 */
package ixdadex.hobotnica.com.ixdadex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ixdadex.hobotnica.com.ixdadex.IxdaDexMainActivity;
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
import ixdadex.hobotnica.com.ixdadex.domain.ResponseDTO;
import ixdadex.hobotnica.com.ixdadex.domain.ResponseDepartamentoDTO;
import ixdadex.hobotnica.com.ixdadex.domain.ResponseLocalidadDTO;
import ixdadex.hobotnica.com.ixdadex.domain.ResponseMinisterioDTO;
import ixdadex.hobotnica.com.ixdadex.domain.ResponseMunicipioDTO;
import ixdadex.hobotnica.com.ixdadex.domain.ResponseObraDTO;
import ixdadex.hobotnica.com.ixdadex.domain.Usuario;
import ixdadex.hobotnica.com.ixdadex.util.BusquedaGenericaService;
import ixdadex.hobotnica.com.ixdadex.util.Constants;
import ixdadex.hobotnica.com.ixdadex.util.Listener;

/**
 * Serves as the Listener for every request it starts, because domainlist and Error pass instance
 * to BusquedaGenericaService. Replies return through resultado and Error as maps that echo the
 * request keys and add serverresponse.
 */
public class DatabaseService<x extends BaseDomain> extends ServiceManager implements Listener {
	private long currentPageLitener = 0;
	/**
	 * Set in onCreate and cleared in stopService. It is passed as the callback for every request,
	 * and the finishing branches check it for null before stopping the service.
	 */
	public static DatabaseService instance;
	/**
	 * Action of the broadcasts sent by passMessageToActivity, whose "message" extra reads "finish
	 * " followed by the entity's simple class name, for example "finish Obra".
	 */
	public static final String SENDMESAGGE = "passMessage";

	public static final String BUNDLED_LISTENER = "receiver";
	private HandlerThread thread;
	private ResultReceiver receiver;
	/**
	 * Shared across instances and replaced on each call to sincronizacion, so stopService always
	 * cancels the most recently scheduled timer.
	 */
	private static Timer timer = new Timer();
	/**
	 * The period in seconds, multiplied by 1000 when scheduling. 3600 gives 3,600,000 ms between
	 * ticks, which is one hour.
	 */
	public static int INTERVAL = 3600;
	
	/**
	 * True when the stored user record holds non-empty data. It decides whether a tick starts the
	 * full works sync or the public-deletions sync, and which works URL is chosen.
	 */
	private static Boolean isLogin = false;


	/**
	 * Each sync method sets its flag to true when it starts a walk, and objectlistresponse sets it
	 * to false when that entity finishes. stopService is called only once all five flags are
	 * false.
	 */
	private static Boolean isrunninsincronizationDepartamento = false;
	private static Boolean isrunninsincronizationLocalidad = false;
	private static Boolean isrunninsincronizationMunicipio = false;
	private static Boolean isrunninsincronizationMinisterio = false;
	private static Boolean isrunninObra = false;

	/**
	 * The entities whose walk has started over at page 1 in this run. A walk starts over once;
	 * the next time it reaches the last page it asks for the page after it, whose empty list ends
	 * the walk.
	 */
	private final Set<String> restarted = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs the service in the foreground with notification id 1. START_STICKY asks the system
		// to recreate the service if it is killed.
		startForeground(1,new Notification());
		return START_STICKY;
	}

	@SuppressLint("NewApi") @Override
	public void onCreate() {
		super.onCreate();
		// Assigned before sincronizacion because the first tick runs immediately, and its requests
		// pass instance as their listener.
		instance = this;

		Usuario usuario = new Usuario();
		// The user record lives in a DatabaseHandler named after the Usuario class name with its
		// dots removed, and is looked up by the full class name. Every sync method reads the same
		// pair again to get the token.
		DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),usuario.getClass().getName().replace(".", ""));
		EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(usuario.getClass().getName());

		// A null or empty data string counts as logged out.
		if(entity.getDatastring() != null && !entity.getDatastring().equalsIgnoreCase("")){
			isLogin = true;
		}else{
			isLogin = false;
		}


		sincronizacion();
	}

	/**
	 * Cancels any running timer and schedules a new one. Every later tick repeats the full set of
	 * syncs.
	 */
	public void sincronizacion(){

		// A new Timer replaces the static one, which is cancelled first; stopService cancels the
		// one held at that moment.
		timer.cancel();
		timer = new Timer(); 
		// With a delay of 0 the first run starts at once. The runs execute on the Timer's own
		// thread, so every sync method below starts there.
		timer.scheduleAtFixedRate(new TimerTask() {
	         @Override
	         public void run() {
	        	 // Cleared at the start of each run, so that each entity's walk may restart at
	        	 // page 1 once per run.
	        	 restarted.clear();
	        	 // Logged in: the full works list is walked. Logged out: deletions of public works
	        	 // are walked first, and deleteobralist starts completeSincronizationObra when
	        	 // they are done.
	        	 if(isLogin){
	        		 completeSincronizationObra();
	        	 }else{
	        		 completeSincronizationDeleteObra();
	        	 }

				 // Each call only builds a request and starts a thread in domainlist, so all four
				 // catalog walks run at the same time as the works walk.
				 sincronizationMinisterio();
	        	 sincronizationDepartamento();
				 sincronizationLocalidad();
				 sincronizationMunicipio();



	        	        
	         }
	 }, 0, INTERVAL*1000);
		
	}
    
    public void sincronizationDepartamento(){
		
		// Marked as running before any request goes out, so a department page that finishes early
		// cannot let the service stop while this walk is pending.
		isrunninsincronizationDepartamento = true;
		 String url = Constants.getUrlDepartamentos();
		 Departamento dto = new Departamento();
		 String desde = "0";
		 // "lastupdatesdatabase" holds one watermark per entity, keyed by the full class name.
		 // objectlistresponse writes it as epoch milliseconds when a page matches the server.
		 DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase"); 
	     EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName()); 
		 if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
	    	    desde = entity.getDatastring();
	     }
		 
		 
		 
		 
	     String hasta =""+new Date().getTime();
	     String currentPage = "1";
	     String sortDirection = "DESC";
	     String cantidadregistros = ""+Constants.pagesize;
	     long currentPagenumber = 1;
	     String sortField = "ID";
	     
	     HashMap<String, Object> data = new HashMap<String, Object>();
	     data.put("url", url);
	     long desdeLong =0;
	     Date date=null;
	     
	     // departments are always requested from the epoch
	     desdeLong =0;
	     date = new Date(desdeLong);
	     
	     // The pattern is formatted in the device's default time zone. objectlistresponse parses
	     // it back with the same pattern, so the two millisecond values survive the round trip.
	     SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     
	    
	     desde = df2.format(date);
	     hasta = df2.format(new Date().getTime());
	     
	     
	     // desde and hasta travel as formatted text. hasta is the current time, so each request
	     // covers everything from desde up to now.
	     data.put("desde", desde);
	     data.put("hasta", hasta);     
	     data.put("page", currentPage);
	     data.put("sortField", sortField);
	     data.put("sortDirection", sortDirection);
	     data.put("recordsbyPage", cantidadregistros);
	     // Overwrites the text "1" stored under "page" with a long. nextPage casts this value to
	     // Long, so the key must end up holding a long.
	     data.put("page", currentPagenumber);
	     data.put("dto", dto);
	     // The tag "obralist" makes resultado send this reply to objectlistresponse, the same
	     // handler the works use.
	     data.put("responselistener","obralist" );
	     // Only the class of this object matters: objectlistresponse uses it as the Gson target
	     // type for the raw server reply.
	     ResponseDepartamentoDTO responsedto = new ResponseDepartamentoDTO();
	     data.put("responsedto", responsedto);
	     
	     Gson gson =	new Gson();
	     Usuario usuario =	new Usuario();
	     DatabaseHandler helperStoresincdatUser = new DatabaseHandler(getApplicationContext(),usuario.getClass().getName().replace(".", ""));
	     EntitytoStore entityuser = helperStoresincdatUser.getEntitytoStorefortime(usuario.getClass().getName());
	     
	     
	     // When a user is stored, the request carries a credentials map with the user's token
	     // under both keys. Without a stored user the request goes out without credentials.
	     if(entityuser.getDatastring() != null && !entityuser.getDatastring().equalsIgnoreCase("")){
	    	
	    	     Usuario usuario1 = gson.fromJson(entityuser.getDatastring(), Usuario.class);
	    	     HashMap<String, Object> authenticateCredentials = new HashMap<String, Object>();
	    	     authenticateCredentials.put("usuario", usuario1.getToken());
	    	     authenticateCredentials.put("password", usuario1.getToken());
	  			 data.put("url", url);
	  		     data.put("authenticateCredentials", authenticateCredentials);
	     
	     }
	     
	     // Returns as soon as the worker thread has started. Paging goes on later from resultado.
	     domainlist(data);
		
	}

/*------------------------------SINCRONIZACION DE MUNICIPIOS ----------------------------------------------*/

	public void sincronizationMunicipio(){
		// Built the same way as the department request, except desde comes from the stored
		// municipality watermark instead of the epoch.
		isrunninsincronizationMunicipio = true;
		String url = Constants.getUrlMunicipio();
		Municipio dto = new Municipio();
		String desde = "0";
		DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase");
		EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName());
		if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
	    	    desde = entity.getDatastring();
	     }
		 String hasta =""+new Date().getTime();
	     String currentPage = "1";
	     String sortDirection = "DESC";
	     String cantidadregistros = ""+Constants.pagesize;
	     long currentPagenumber = 1;
	     String sortField = "ID";
	     HashMap<String, Object> data = new HashMap<String, Object>();
	     data.put("url", url);
	     long desdeLong =0;
	     Date date=null;
	     // The watermark is saved as epoch milliseconds in text. If the text is not numeric,
	     // desdeLong stays 0, and the range then starts at the epoch, the same as when no
	     // watermark is stored.
	     try {
	    	 desdeLong  =  Long.parseLong(desde);
		} catch (NumberFormatException nfe) {
			System.out.println("NumberFormatException: " + nfe.getMessage());
		} 
		
	     date = new Date(desdeLong);
	     SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     desde = df2.format(date);
	     hasta = df2.format(new Date().getTime());
	     data.put("desde", desde);
	     data.put("hasta", hasta);     
	     data.put("page", currentPage);
	     data.put("sortField", sortField);
	     data.put("sortDirection", sortDirection);
	     data.put("recordsbyPage", cantidadregistros);
	     data.put("page", currentPagenumber);
	     data.put("dto", dto);
	     data.put("responselistener","obralist" );
	     ResponseMunicipioDTO responsedto = new ResponseMunicipioDTO();
	     data.put("responsedto", responsedto);
	     Gson gson =	new Gson();
	     Usuario usuario =	new Usuario();
	     DatabaseHandler helperStoresincdatUser = new DatabaseHandler(getApplicationContext(),usuario.getClass().getName().replace(".", ""));
	     EntitytoStore entityuser = helperStoresincdatUser.getEntitytoStorefortime(usuario.getClass().getName());
	     
	     if(entityuser.getDatastring() != null && !entityuser.getDatastring().equalsIgnoreCase("")){
	  	    	
	    	     Usuario usuario1 = gson.fromJson(entityuser.getDatastring(), Usuario.class);
	    	     HashMap<String, Object> authenticateCredentials = new HashMap<String, Object>();
	    	     authenticateCredentials.put("usuario", usuario1.getToken());
	    	     authenticateCredentials.put("password", usuario1.getToken());
	  			 data.put("url", url);
	  		     data.put("authenticateCredentials", authenticateCredentials);
	     
	     }
	     domainlist(data);
	}
/*-------------------------------------FIN-------------------------------------------------------------------*/
	/*------------------------------SINCRONIZACION DE MINISTERIO ----------------------------------------------*/

	public void sincronizationMinisterio(){
		// Same request shape as municipalities, using the ministry URL, watermark and response
		// DTO.
		isrunninsincronizationMinisterio = true;
		String url = Constants.getUrlMinisterio();
		Ministerio dto = new Ministerio();
		String desde = "0";
		DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase");
		EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName());
		if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
	    	    desde = entity.getDatastring();
	     }
		 String hasta =""+new Date().getTime();
	     String currentPage = "1";
	     String sortDirection = "DESC";
	     String cantidadregistros = ""+Constants.pagesize;
	     long currentPagenumber = 1;
	     String sortField = "ID";
	     HashMap<String, Object> data = new HashMap<String, Object>();
	     data.put("url", url);
	     long desdeLong =0;
	     Date date=null;
	     try {
	    	 desdeLong  =  Long.parseLong(desde);
		} catch (NumberFormatException nfe) {
			System.out.println("NumberFormatException: " + nfe.getMessage());
		} 
		
	     date = new Date(desdeLong);
	     SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     desde = df2.format(date);
	     hasta = df2.format(new Date().getTime());
	     data.put("desde", desde);
	     data.put("hasta", hasta);     
	     data.put("page", currentPage);
	     data.put("sortField", sortField);
	     data.put("sortDirection", sortDirection);
	     data.put("recordsbyPage", cantidadregistros);
	     data.put("page", currentPagenumber);
	     data.put("dto", dto);
	     data.put("responselistener","obralist" );
	     ResponseMinisterioDTO responsedto = new ResponseMinisterioDTO();
	     data.put("responsedto", responsedto);
	     Gson gson =	new Gson();
	     Usuario usuario =	new Usuario();
	     DatabaseHandler helperStoresincdatUser = new DatabaseHandler(getApplicationContext(),usuario.getClass().getName().replace(".", ""));
	     EntitytoStore entityuser = helperStoresincdatUser.getEntitytoStorefortime(usuario.getClass().getName());
	     
	     if(entityuser.getDatastring() != null && !entityuser.getDatastring().equalsIgnoreCase("")){
	  	    	
	    	     Usuario usuario1 = gson.fromJson(entityuser.getDatastring(), Usuario.class);
	    	     HashMap<String, Object> authenticateCredentials = new HashMap<String, Object>();
	    	     authenticateCredentials.put("usuario", usuario1.getToken());
	    	     authenticateCredentials.put("password", usuario1.getToken());
	  			 data.put("url", url);
	  		     data.put("authenticateCredentials", authenticateCredentials);
	     
	     }
	     domainlist(data);
	}

	public void sincronizationLocalidad(){
		// Same request shape as municipalities, using the locality URL, watermark and response
		// DTO.
		isrunninsincronizationLocalidad = true;
		String url = Constants.getUrlLocalidad();
		Localidad dto = new Localidad();
		String desde = "0";
		DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase");
		EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName());
		if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
			desde = entity.getDatastring();
		}
		String hasta =""+new Date().getTime();
		String currentPage = "1";
		String sortDirection = "DESC";
		String cantidadregistros = ""+Constants.pagesize;
		long currentPagenumber = 1;
		String sortField = "ID";
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("url", url);
		long desdeLong =0;
		Date date=null;
		try {
			desdeLong  =  Long.parseLong(desde);
		} catch (NumberFormatException nfe) {
			System.out.println("NumberFormatException: " + nfe.getMessage());
		}

		date = new Date(desdeLong);
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		desde = df2.format(date);
		hasta = df2.format(new Date().getTime());
		data.put("desde", desde);
		data.put("hasta", hasta);
		data.put("page", currentPage);
		data.put("sortField", sortField);
		data.put("sortDirection", sortDirection);
		data.put("recordsbyPage", cantidadregistros);
		data.put("page", currentPagenumber);
		data.put("dto", dto);
		data.put("responselistener","obralist" );
		ResponseLocalidadDTO responsedto = new ResponseLocalidadDTO();
		data.put("responsedto", responsedto);
		Gson gson =	new Gson();
		Usuario usuario =	new Usuario();
		DatabaseHandler helperStoresincdatUser = new DatabaseHandler(getApplicationContext(),usuario.getClass().getName().replace(".", ""));
		EntitytoStore entityuser = helperStoresincdatUser.getEntitytoStorefortime(usuario.getClass().getName());

		if(entityuser.getDatastring() != null && !entityuser.getDatastring().equalsIgnoreCase("")){

			Usuario usuario1 = gson.fromJson(entityuser.getDatastring(), Usuario.class);
			HashMap<String, Object> authenticateCredentials = new HashMap<String, Object>();
			authenticateCredentials.put("usuario", usuario1.getToken());
			authenticateCredentials.put("password", usuario1.getToken());
			data.put("url", url);
			data.put("authenticateCredentials", authenticateCredentials);

		}
		domainlist(data);
	}



	public void completeSincronizationObra(){
		String url = Constants.getUrlTodasLasObras();

		// When no user is logged in the public works URL is used. If a user record is found below,
		// the URL is replaced with the full works URL either way.
		if(!isLogin){
			url = Constants.getUrlTodasLasObrasPublicas();
		}

		isrunninObra = true;
		Obra dto = new Obra();
		String desde = "0";
		DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase"); 
	    EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName());
	     
	     if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
	    	    desde = entity.getDatastring();
	     }else{
	    	    // With no works watermark (the first full sync), the shared Constants.pagesize is
	    	    // set to 100. The new value stays for later requests of every entity, because
	    	    // nextPage, resetPage and the local page read in objectlistresponse all read it.
	    	    Constants.pagesize = 100;
	     }
		 String hasta =""+new Date().getTime();
	     String currentPage = "1";
	     String sortDirection = "DESC";
	     // Read after the possible change above, so the first request already asks for 100
	     // records.
	     String cantidadregistros = ""+Constants.pagesize;
	     long currentPagenumber = 1;
	     String sortField = "ID";
	     HashMap<String, Object> data = new HashMap<String, Object>();
	     data.put("url", url);
	     long desdeLong =0;
	     Date date=null;
	     try {
	    	 desdeLong  =  Long.parseLong(desde);
		} catch (NumberFormatException nfe) {
			System.out.println("NumberFormatException: " + nfe.getMessage());
		} 
		
	     date = new Date(desdeLong);
	     SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     desde = df2.format(date);
	     hasta = df2.format(new Date().getTime());
	     data.put("desde", desde);
	     data.put("hasta", hasta);     
	     data.put("page", currentPage);
	     data.put("sortField", sortField);
	     data.put("sortDirection", sortDirection);
	     data.put("recordsbyPage", cantidadregistros);
	     data.put("page", currentPagenumber);
	     data.put("dto", dto);
	     data.put("responselistener","obralist" );
	     ResponseObraDTO responsedto = new ResponseObraDTO();
	     data.put("responsedto", responsedto);
	     Gson gson =	new Gson();
	     Usuario usuario =	new Usuario();
	     DatabaseHandler helperStoresincdatUser = new DatabaseHandler(getApplicationContext(),usuario.getClass().getName().replace(".", ""));
	     EntitytoStore entityuser = helperStoresincdatUser.getEntitytoStorefortime(usuario.getClass().getName());
	     if(entityuser.getDatastring() != null && !entityuser.getDatastring().equalsIgnoreCase("")){
	    	    
	    	     Usuario usuario1 = gson.fromJson(entityuser.getDatastring(), Usuario.class);
	    	     HashMap<String, Object> authenticateCredentials = new HashMap<String, Object>();
	    	     authenticateCredentials.put("usuario", usuario1.getToken());
	    	     authenticateCredentials.put("password", usuario1.getToken());
	  			 // A stored user means the full works URL is sent together with the credentials.
	  			 data.put("url", Constants.getUrlTodasLasObras());
	  		     data.put("authenticateCredentials", authenticateCredentials);
	     
	     }
	     domainlist(data);
	}

	public void completeSincronizationDeleteObra(){
		String url = Constants.getUrlTodasLasObrasPublicasEliminadas();

		// Does nothing when a user is logged in. The timer calls this method only when isLogin is
		// false.
		if(!isLogin){
			isrunninObra = true;
			Obra dto = new Obra();
			// desde is never replaced, so deletions are always requested from the epoch. The
			// stored works watermark only decides whether the page size is raised to 100.
			String desde = "0";
			DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase");
			EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName());

			if((entity.getDatastring() == null) || (entity.getDatastring().equalsIgnoreCase(""))){
				Constants.pagesize = 100;
			}

			String hasta =""+new Date().getTime();
			String currentPage = "1";
			String sortDirection = "DESC";
			String cantidadregistros = ""+Constants.pagesize;
			long currentPagenumber = 1;
			String sortField = "ID";
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("url", url);
			long desdeLong =0;
			Date date=null;
			try {
				desdeLong  =  Long.parseLong(desde);
			} catch (NumberFormatException nfe) {
				System.out.println("NumberFormatException: " + nfe.getMessage());
			}

			date = new Date(desdeLong);
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			desde = df2.format(date);
			hasta = df2.format(new Date().getTime());
			data.put("desde", desde);
			data.put("hasta", hasta);
			data.put("page", currentPage);
			data.put("sortField", sortField);
			data.put("sortDirection", sortDirection);
			data.put("recordsbyPage", cantidadregistros);
			data.put("page", currentPagenumber);
			data.put("dto", dto);
			// The tag "deleteobralist" makes resultado send the reply to deleteobralist, and
			// nextPage keeps the tag for the following pages.
			data.put("responselistener","deleteobralist" );
			ResponseObraDTO responsedto = new ResponseObraDTO();
			data.put("responsedto", responsedto);
			Gson gson =	new Gson();
			Usuario usuario =	new Usuario();
			DatabaseHandler helperStoresincdatUser = new DatabaseHandler(getApplicationContext(),usuario.getClass().getName().replace(".", ""));
			EntitytoStore entityuser = helperStoresincdatUser.getEntitytoStorefortime(usuario.getClass().getName());
			if(entityuser.getDatastring() != null && !entityuser.getDatastring().equalsIgnoreCase("")){

				Usuario usuario1 = gson.fromJson(entityuser.getDatastring(), Usuario.class);
				HashMap<String, Object> authenticateCredentials = new HashMap<String, Object>();
				authenticateCredentials.put("usuario", usuario1.getToken());
				authenticateCredentials.put("password", usuario1.getToken());
				// With a stored user the URL becomes the full works URL, but the reply still goes
				// to deleteobralist.
				data.put("url", Constants.getUrlTodasLasObras());
				data.put("authenticateCredentials", authenticateCredentials);

			}
			domainlist(data);
		}

	}

	/**
	 * Turns the flat request map into the shape sent to the search service and runs the request on
	 * a new thread. The resulting map holds url, a datacontentparameter map with range, page, sort
	 * and page size, plus class, responsedto, synchronizeEntity, credentials and responselistener.
	 */
	public void domainlist(HashMap<String,
			Object> datatoserver){
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			HashMap<String, Object> datacontentparameter = new HashMap<String, Object>();
			data.put("url", datatoserver.get("url"));
			// If copying fails part way, the error is printed and the request still goes out with
			// whatever keys were copied, including responselistener.
			try {
				datacontentparameter.put("desde", datatoserver.get("desde"));
				datacontentparameter.put("hasta", datatoserver.get("hasta"));
				datacontentparameter.put("page", datatoserver.get("page"));
				datacontentparameter.put("sortField", datatoserver.get("sortField"));
				datacontentparameter.put("sortDirection", datatoserver.get("sortDirection"));
				datacontentparameter.put("recordsbyPage", datatoserver.get("recordsbyPage"));
				datacontentparameter.put("page", datatoserver.get("page"));
				datacontentparameter.put("hasta", datatoserver.get("hasta"));
				data.put("datacontentparameter", datacontentparameter);
				data.put("class", datatoserver.get("dto"));
				data.put("responsedto", datatoserver.get("responsedto"));
				// A follow-up request map that is sent once an entity finishes. The sync methods
				// here never set it; nextPage and resetPage pass on whatever the reply held.
				data.put("synchronizeEntity", datatoserver.get("synchronizeEntity"));
				if (datatoserver.get("authenticateCredentials") != null) {
					data.put("authenticateCredentials",datatoserver.get("authenticateCredentials"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			data.put("responselistener",datatoserver.get("responselistener"));

			// data is captured by the thread, and each request gets its own thread. Errors thrown
			// while the thread is created or started are printed and not passed on.
			Thread serviceThread = new Thread() {
				@Override
				public void run() {
					new BusquedaGenericaService(instance, data);
				}
			};
			serviceThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
	/**
	 * Handles one page of an entity list. It decodes the reply and compares the local page against
	 * the server page, then stores rows, pages on, restarts once, or finishes the entity.
	 * Finishing broadcasts a message, may save a watermark and a follow-up request, clears the
	 * running flag, and stops the service when nothing is left running.
	 */
	@SuppressWarnings("unchecked")
	public void objectlistresponse(HashMap<String, Object> response){
		// Concatenating with "" turns a missing reply into the text "null" instead of null.
		String resultstring = ""+ response.get("serverresponse");
		BaseDomain classentity = (BaseDomain) response.get("class");
		Object responsedto = response.get("responsedto");
		GsonBuilder gsonbuilder = new GsonBuilder(); 
        // Dates in the reply are read as JSON numbers of epoch milliseconds.
        gsonbuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        // Booleans in the reply arrive as integers: 0 reads as false and 1 as true.
        gsonbuilder.registerTypeAdapter(Boolean.class, new JsonDeserializer<Boolean>() {
            public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{
            	 final int code = json.getAsInt();
                 final boolean constant =  code ==0  ? false: code == 1? true:null ;
                return  constant ;
            }
        });
        // For "ixdadex.hobotnica.com.ixdadex.domain.Obra", name becomes ".Obra" (the dot is kept) and
        // messagetoActivity becomes "Obra".
        String namecanonical = classentity.getClass().getName();
       int lastcharacter = namecanonical.lastIndexOf(".");
       String name = namecanonical.substring(lastcharacter, namecanonical.length());
       String messagetoActivity = name.replace(".", "");
        
		Gson gson	= gsonbuilder.create();
		// Decodes into the response DTO class that came with the request. The entity then wraps it
		// as a ResponseDTO that supplies the rows, the page number, the page count and the
		// server's total count.
		Object map = gson.fromJson(resultstring, responsedto.getClass());
		ResponseDTO da = classentity.getResponseDTO(map);
		List<?> listado =da.getDatos();
		// A null list skips all paging and only broadcasts finish at the end. The running flag is
		// not cleared and no watermark is saved.
		if(listado != null){
			if(listado.size() > 0){
				 HashMap<String, Object> datacontentparameter = (HashMap<String, Object>) response.get("datacontentparameter");
				 // The range comes back as formatted text and is turned into epoch milliseconds to
				 // query the local store.
				 String desdestring = new String(""+datacontentparameter.get("desde"));
				 String hastastring = new String(""+datacontentparameter.get("hasta"));
				 String sortDirection = new String(""+datacontentparameter.get("sortDirection"));
				 
				 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				 
				 // If parsing fails, the strings keep their formatted text, and Long.valueOf below
				 // then throws NumberFormatException.
				 try {
					Date datedesdestring = sdf.parse(desdestring);
					Date datehastastring = sdf.parse(hastastring);
					desdestring = ""+datedesdestring.getTime();
					hastastring = ""+datehastastring.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				 
				 // The local sync store is named after the simple class name, so works are read
				 // from "Obra".
				 DatabaseHandlerSyncronized helperStoresinc = new DatabaseHandlerSyncronized(getApplicationContext(),name.replace(".",""));
				 // Reads the local page with the same page number and Constants.pagesize, ordered
				 // by serverid in the request's sort direction and filtered on timelocation
				 // between the two millisecond values.
				 List<EntitytoStoreSync>entities = helperStoresinc.getPageEntitytoStore(da.getPagina(),Constants.pagesize, "serverid", sortDirection, Long.valueOf(desdestring), Long.valueOf(hastastring), "timelocation");
				 // An empty local page has nothing to compare, so the server rows are stored
				 // directly and paging continues.
				 if(entities.size() > 0){
					 // compare the local page with the server page; equal checksums and counts mean this entity is in sync
					 String clientCheckSum = classentity.clientCheckSum(entities);
					 String serverCheckSum = classentity.checkSumServer(listado);
					 System.out.println("clientCheckSum "+clientCheckSum+"  serverCheckSum   "+serverCheckSum);
					 long size = helperStoresinc.getEntitytoStoreCount();
					 // The server total is narrowed through intValue before widening to long.
					 long serversize = da.getTotalServer().intValue();
					 // Differing checksums store the server page. Unless the restart below fires,
					 // control falls through to the paging step.
					 if(!clientCheckSum.equalsIgnoreCase(serverCheckSum)){
						 classentity.updatestoreList(listado,getApplicationContext());
						 // On the last page, when the server still reports more rows than the
						 // local store holds, the walk starts over at page 1, if it has not yet in
						 // this run, instead of going on to the paging step below.
						 if((serversize > size) && (da.getPagina().intValue() == da.getNroPaginas().intValue()) && restarted.add(messagetoActivity)){
							 resetPage(response);
							 return;
						 }
					 }else{
						 
						 // When the checksums match but the counts differ, nothing is stored and
						 // the walk moves on to the paging step.
						 if(serversize == size){
							 passMessageToActivity("finish "+messagetoActivity);
							 
							 // The follow-up request is sent only after the time under
							 // "alldeleteitems" is saved. That time is stored as the formatted
							 // hasta text, not as milliseconds.
							 if(response.get("synchronizeEntity") != null){
								 DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase"); 
								 EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime("alldeleteitems");
								 boolean update = false;
								 if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
									 update = true;
								 }
							     HashMap<String, Object> datacontentparameter2 = (HashMap<String, Object>) response.get("datacontentparameter");
							     String hastastring2 = new String(""+datacontentparameter2.get("hasta"));
							     entity.setDatastring(hastastring2); 
							     entity.setTimelocation("alldeleteitems");
							     if(update){
							    	     helperStoresincdat.updateEntitytoStore(entity);
							     }else{
							    	 	helperStoresincdat.addEntitytoStore(entity);
							    }
							   domainlist((HashMap<String, Object>)response.get("synchronizeEntity"));
							   
						 }
				
							 // This block runs when the checksums and the counts match, so such a
							 // page ends the walk for this entity.
							 // The watermark saved here becomes the next run's desde.
							 DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase"); 
							 // Keyed by the full class name, the same key the sync methods read
							 // desde from.
							 EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(classentity.getClass().getName());
							 boolean update = false;
							 if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
								 update = true;
							 }
						     HashMap<String, Object> datacontentparameter2 = (HashMap<String, Object>) response.get("datacontentparameter");
						     String hastastring2 = new String(""+datacontentparameter2.get("hasta"));
						     SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
						     try {
						    	  // Turns the formatted hasta back into milliseconds. Math.round
						    	  // on the double gives the same whole value, so 1000.0 is saved
						    	  // as "1000".
						    	  double mills = sdf2.parse(hastastring2).getTime();
						    	  Long millis = Math.round(mills);
						    	  entity.setDatastring(""+millis);  
							} catch (ParseException e) {
								e.printStackTrace();
							}
						     entity.setTimelocation(classentity.getClass().getName());
						     if(update){
						    	     helperStoresincdat.updateEntitytoStore(entity);
						     }else{
						    	 	helperStoresincdat.addEntitytoStore(entity);
						    }
						     
						     
							 // messagetoActivity is a simple name such as "Departamento", and
							 // contains matches it against each entity's full class name to find
							 // which flag to clear.
							 if(Departamento.class.getName().contains(messagetoActivity)){
								 isrunninsincronizationDepartamento = false;
							 }
							 if(Municipio.class.getName().contains(messagetoActivity)){
								 isrunninsincronizationMunicipio = false;
							 }
							 if(Localidad.class.getName().contains(messagetoActivity)){
								 isrunninsincronizationLocalidad = false;
							 }

							 if(Ministerio.class.getName().contains(messagetoActivity)){
								 isrunninsincronizationMinisterio = false;
							 }
							 if(Obra.class.getName().contains(messagetoActivity)){
								 isrunninObra = false;
							 }
							 
							 
							 // Every entity's walk has finished in this run. Stopping the service
							 // cancels the timer, and no further runs are scheduled.
							 if(!isrunninObra &&
									 !isrunninsincronizationMinisterio &&
									 !isrunninsincronizationLocalidad &&
									 !isrunninsincronizationMunicipio &&
									 !isrunninsincronizationDepartamento &&
									    instance != null){
								 instance.stopService();
							 }

							 return;
						 }
					 }
				
					 
				 }else{
					 classentity.updatestoreList(listado,getApplicationContext());
				 }
				 
				// After the last page the walk restarts at page 1, once. It stops when a page's
				// checksums and counts match or the server returns an empty list.
				if(da.getPagina().intValue() == da.getNroPaginas().intValue() && restarted.add(messagetoActivity)){
					 resetPage(response);
			    }else{
					nextPage(response);
			    }

			}else{

				// An empty page ends the entity's walk the same way as a matching page, except
				// that no watermark is written, so the next run's desde stays where it was.
				passMessageToActivity("finish "+messagetoActivity);
				
                
		
			    if(response.get("synchronizeEntity") != null){
					 DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(),"lastupdatesdatabase"); 
					 EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime("alldeleteitems");
					 boolean update = false;
					 if((entity.getDatastring() != null) && !(entity.getDatastring().equalsIgnoreCase(""))){
						 update = true;
					 }
				     HashMap<String, Object> datacontentparameter2 = (HashMap<String, Object>) response.get("datacontentparameter");
				     String hastastring2 = new String(""+datacontentparameter2.get("hasta"));
				     entity.setDatastring(hastastring2); 
				     entity.setTimelocation("alldeleteitems");
				     if(update){
				    	     helperStoresincdat.updateEntitytoStore(entity);
				     }else{
				    	 	helperStoresincdat.addEntitytoStore(entity);
				    }
				   domainlist((HashMap<String, Object>)response.get("synchronizeEntity"));
			   }
			    
			    
				 if(Departamento.class.getName().contains(messagetoActivity)){
					 isrunninsincronizationDepartamento = false;
				 }
				 if(Municipio.class.getName().contains(messagetoActivity)){
					 isrunninsincronizationMunicipio = false;
				 }
				 if(Localidad.class.getName().contains(messagetoActivity)){
					 isrunninsincronizationLocalidad = false;
				 }

				 if(Ministerio.class.getName().contains(messagetoActivity)){
					 isrunninsincronizationMinisterio = false;
				 }
				 if(Obra.class.getName().contains(messagetoActivity)){
					 isrunninObra = false;
				 }
				 
				 
				 if(!isrunninObra &&
						 !isrunninsincronizationMinisterio &&
						 !isrunninsincronizationLocalidad &&
						 !isrunninsincronizationMunicipio &&
						 !isrunninsincronizationDepartamento && 
						    instance != null){
					 instance.stopService();
				 }
				 

				 return;
			}
			
		}else{
			 // With a null list only the finish message is sent. The running flag stays set, so
			 // this entity keeps the service from stopping.
			 passMessageToActivity("finish "+messagetoActivity);
		}
	}
	
	/**
	 * Requests the following page with the same range, sort, credentials, chained entity and
	 * listener, so deletion pages stay with deleteobralist. recordsbyPage is passed here as a
	 * number rather than text.
	 */
	public void nextPage(HashMap<String, Object> response){
		
		
		HashMap<String, Object> datacontentparameter = (HashMap<String, Object>) response.get("datacontentparameter");
		
		// Relies on "page" holding a long, which every request map here stores last. Page 2
		// becomes 3.
		long currentPagenumber = (Long)datacontentparameter.get("page")+1;
		String currentPage =""+currentPagenumber;
		

		HashMap<String, Object> data = new HashMap<String, Object>();
		// The URL is read from the top level of the reply map, where domainlist placed it.
		data.put("url", response.get("url"));
		data.put("desde", datacontentparameter.get("desde"));
		data.put("hasta", datacontentparameter.get("hasta"));     
		data.put("page", currentPage);
		data.put("sortField", datacontentparameter.get("sortField"));
		data.put("sortDirection", datacontentparameter.get("sortDirection"));
		data.put("recordsbyPage", Constants.pagesize);
		data.put("page", currentPagenumber);
		data.put("dto",response.get("class"));
		data.put("responselistener", response.get("responselistener"));
	    data.put("responsedto", response.get("responsedto"));
	    data.put("synchronizeEntity", response.get("synchronizeEntity"));
	    
	    if(response.get("authenticateCredentials") != null){
			 data.put("authenticateCredentials", response.get("authenticateCredentials"));
		}
	    
	   

		domainlist(data);
		
	}
	
	/**
	 * Builds the same request as nextPage but for page 1, and always tags it "obralist". Only
	 * objectlistresponse calls it.
	 */
	public void resetPage(HashMap<String, Object> response){
		
		HashMap<String, Object> datacontentparameter = (HashMap<String, Object>) response.get("datacontentparameter");
		long currentPagenumber = 1;
		String currentPage =""+currentPagenumber;
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("url", response.get("url"));
		data.put("desde", datacontentparameter.get("desde"));
		data.put("hasta", datacontentparameter.get("hasta"));
		data.put("page", currentPage);
		data.put("sortField", datacontentparameter.get("sortField"));
		data.put("sortDirection", datacontentparameter.get("sortDirection"));
		data.put("recordsbyPage", Constants.pagesize);
		data.put("page", currentPagenumber);
		data.put("dto",response.get("class"));
		data.put("responselistener","obralist");
	    data.put("responsedto", response.get("responsedto"));
	    data.put("synchronizeEntity", response.get("synchronizeEntity"));

		if(response.get("authenticateCredentials") != null){
			data.put("authenticateCredentials", response.get("authenticateCredentials"));
		}
		domainlist(data);
	}

	/**
	 * Replies with any other tag are ignored.
	 */
	@Override
	public void resultado(HashMap<String, Object> response) {
		String listener = "" + response.get("responselistener");
		if(listener.equalsIgnoreCase("obralist")){
			objectlistresponse(response);
		}else if(listener.equalsIgnoreCase("deleteobralist")){
			deleteobralist(response);
		}
		
	}

	/**
	 * Retries a failed request by handing the same map to a new BusquedaGenericaService on a new
	 * thread, with this instance as listener again.
	 */
	@Override
	public void Error(final HashMap<String, Object> response, Exception error) {
		Thread serviceThread = new Thread() {
			@Override
			public void run() {
				new BusquedaGenericaService(instance, response);
			}
		};
		serviceThread.start();
	}
	
	
	/**
	 * Broadcast to any receiver registered for SENDMESAGGE. The callers send "finish" followed by
	 * the entity name.
	 */
	private void passMessageToActivity(String message)
    {
        Intent intent = new Intent();
        intent.setAction(SENDMESAGGE);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Stops the service, cancels the timer so no further runs start, and clears instance. It then
     * dismisses the main activity's progress dialog if it is showing. It works through instance,
     * and the shown callers check instance for null first.
     */
    public void stopService()
    {
        instance.stopSelf();
        timer.cancel();
        instance =null; 

    	if(IxdaDexMainActivity.progressDialog != null){
    		if(IxdaDexMainActivity.progressDialog.isShowing()){
    			IxdaDexMainActivity.progressDialog.dismiss();
    		}
    	}
    }
    
    
    /**
     * Walks the deleted public works page by page and removes each listed item from the local
     * store. When the last page has been handled, or a page comes back empty or null, it starts
     * the full works sync. It neither compares checksums nor clears any running flag, so
     * isrunninObra stays set until the works walk finishes.
     */
    @SuppressWarnings("unchecked")
	public void deleteobralist(HashMap<String, Object> response){
		String resultstring = ""+ response.get("serverresponse");
		BaseDomain classentity = (BaseDomain) response.get("class");
		Object responsedto = response.get("responsedto");
		GsonBuilder gsonbuilder = new GsonBuilder(); 
        gsonbuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        gsonbuilder.registerTypeAdapter(Boolean.class, new JsonDeserializer<Boolean>() {
            public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{
            	 final int code = json.getAsInt();
                 final boolean constant =  code ==0  ? false: code == 1? true:null ;
                return  constant ;
            }
        });
        
		Gson gson	= gsonbuilder.create();
		// Decoded with the same Date and Boolean rules as objectlistresponse, into the class of
		// the response DTO that came with the request.
		Object map = gson.fromJson(resultstring, responsedto.getClass());
		ResponseDTO da = classentity.getResponseDTO(map);
		List<?> listado =da.getDatos();
		if(listado != null){
			if(listado.size() > 0){
				 
						classentity.deletestoreList(listado,getApplicationContext());
						
						// Example: page 2 of 5 leads nextPage to request page 3, still tagged
						// "deleteobralist". Page 5 of 5 hands over to completeSincronizationObra.
						if(da.getPagina().intValue() == da.getNroPaginas().intValue()){
							completeSincronizationObra();
						}else{
							nextPage(response);
						}
			  
			}else{
				completeSincronizationObra();
			}
			
		}else{
			completeSincronizationObra();
		}
	}

	
	
	
}
