/*
 * Holds the process-wide web service endpoints, a session token and lookup tables as mutable
 * static state shared by every caller. Each endpoint URL is built once, at class initialization,
 * by appending a path to a base read from the system property ixdadex.urlBase, and each can then
 * be replaced on its own through its setter. The status and funding-type maps are created lazily
 * on the first getter call and can be swapped out whole.
 */
package ixdadex.hobotnica.com.ixdadex.util;

import java.util.HashMap;

import ixdadex.hobotnica.com.ixdadex.IxdaDexMainActivity;

public class Constants {
    /**
     * Declared before the other URL fields because static initializers run in textual order, so
     * the concatenations below already see this value.
     */
    private static String urlBaseproduction = System.getProperty("ixdadex.urlBase", "https://server.example/obras/web/index.php/");

    /**
     * Concatenated only once, so a later setUrlBaseproduction call leaves this and every other
     * derived URL on the old base.
     */
    private static String urlLogin = Constants.urlBaseproduction + "wsusuarios/login";


    /**
     * Starts empty until setTocken stores a value, which then stays shared by all callers.
     */
    private static String tocken = "";

    private static String urlTodasLasObras = urlBaseproduction + "wsobras/obrasnr";

    private static String urlMinisterio = urlBaseproduction + "wsministerios/obtener";

    private static String urlTodasLasObrasPublicas =urlBaseproduction + "wsobras/publicasnr";
    private static String urlTodasLasObrasPublicasEliminadas = urlBaseproduction +"wsobras/nopublicados";
    private static String urlDepartamentos = urlBaseproduction + "wsdepartamento/obtener";
    private static String urlLocalidad = urlBaseproduction + "wslocalidades/obtener";
    private static String urlMunicipio = urlBaseproduction + "wsmunicipio/obtener";

    public static String getUrlTodasLasObras() {
        return urlTodasLasObras;
    }

    public static void setUrlTodasLasObras(String urlTodasLasObras) {
        Constants.urlTodasLasObras = urlTodasLasObras;
    }

    public static String getUrlBaseproduction() {
        return urlBaseproduction;
    }

    /**
     * Changes only the base itself; each derived URL must be reset through its own setter to
     * follow it.
     */
    public static void setUrlBaseproduction(String urlBaseproduction) {
        Constants.urlBaseproduction = urlBaseproduction;
    }

    public static String getUrlLogin() {
        return urlLogin;
    }

    public static void setUrlLogin(String urlLogin) {
        Constants.urlLogin = urlLogin;
    }

    public static String getTocken() {
        return tocken;
    }

    public static void setTocken(String tocken) {
        Constants.tocken = tocken;
    }

    public static String getUrlDepartamentos() {
        return urlDepartamentos;
    }

    public static void setUrlDepartamentos(String urlDepartamentos) {
        Constants.urlDepartamentos = urlDepartamentos;
    }

    public static String getUrlLocalidad() {
        return urlLocalidad;
    }

    public static void setUrlLocalidad(String urlLocalidad) {
        Constants.urlLocalidad = urlLocalidad;
    }

    public static String getUrlMunicipio() {
        return urlMunicipio;
    }

    public static void setUrlMunicipio(String urlMunicipio) {
        Constants.urlMunicipio = urlMunicipio;
    }

    public static String getUrlTodasLasObrasPublicas() {
        return urlTodasLasObrasPublicas;
    }

    public static void setUrlTodasLasObrasPublicas(String urlTodasLasObrasPublicas) {
        Constants.urlTodasLasObrasPublicas = urlTodasLasObrasPublicas;
    }

    public static String getUrlMinisterio() {
        return urlMinisterio;
    }

    public static void setUrlMinisterio(String urlMinisterio) {
        Constants.urlMinisterio = urlMinisterio;
    }

    public static HashMap<Long, String> ESTADO;


    /**
     * Key 0 takes IxdaDexMainActivity.defaultSelectionEstado as it is at the first call, and later
     * changes to that field are not reflected; for example, getESTADO().get(3L) returns "En
     * Tramite".
     */
    public static HashMap<Long, String> getESTADO() {
        if (ESTADO == null) {
            ESTADO = new HashMap<>();
            ESTADO.put(new Long(0), IxdaDexMainActivity.defaultSelectionEstado);
            ESTADO.put(new Long(1), "Finalizado");
            ESTADO.put(new Long(2), "Pendiente");
            ESTADO.put(new Long(3), "En Tramite");
            ESTADO.put(new Long(4), "En Ejecucion");
        }
        return ESTADO;
    }

    /**
     * Passing null makes the next getESTADO call rebuild the default entries.
     */
    public static void setESTADO(HashMap<Long, String> ESTADO) {
        Constants.ESTADO = ESTADO;
    }

    public static HashMap<Long, String> TIPO_FINANCIACION;

    /**
     * Keys run from 1 to 3 with no entry for 0, so get(0L) returns null here, unlike ESTADO.
     */
    public static HashMap<Long, String> getTipoFinanciacion() {
        if (TIPO_FINANCIACION == null) {
            TIPO_FINANCIACION = new HashMap<>();
            TIPO_FINANCIACION.put(new Long(1), "Provincial");
            TIPO_FINANCIACION.put(new Long(2), "Nacional");
            TIPO_FINANCIACION.put(new Long(3), "Compartida");
        }
        return TIPO_FINANCIACION;
    }

    public static void setTipoFinanciacion(HashMap<Long, String> tipoFinanciacion) {
        TIPO_FINANCIACION = tipoFinanciacion;
    }

    /**
     * Public and mutable, so any caller can change this page size of 50.
     */
    public static int pagesize =50;

    public static String getUrlTodasLasObrasPublicasEliminadas() {
        return urlTodasLasObrasPublicasEliminadas;
    }

    public static void setUrlTodasLasObrasPublicasEliminadas(String urlTodasLasObrasPublicasEliminadas) {
        Constants.urlTodasLasObrasPublicasEliminadas = urlTodasLasObrasPublicasEliminadas;
    }
}
