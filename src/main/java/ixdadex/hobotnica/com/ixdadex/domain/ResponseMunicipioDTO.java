/*
 * Page of results whose data list holds only Municipio elements, together with the page count, the
 * current page number, the total record count and a total reported by the server.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

import java.io.Serializable;
import java.util.List;

public class ResponseMunicipioDTO<x extends BaseDomain> implements Serializable {
    private Integer nroPaginas;
    private Integer pagina;
    private Integer totalRegistros;
    /**
     * The element type is fixed to Municipio, whatever type argument is supplied for x.
     */
    private List<Municipio> datos;
    private Integer totalServer;

    public Integer getNroPaginas() {
        return nroPaginas;
    }

    public void setNroPaginas(Integer nroPaginas) {
        this.nroPaginas = nroPaginas;
    }

    public Integer getPagina() {
        return pagina;
    }

    public void setPagina(Integer pagina) {
        this.pagina = pagina;
    }

    public Integer getTotalRegistros() {
        return totalRegistros;
    }

    public void setTotalRegistros(Integer totalRegistros) {
        this.totalRegistros = totalRegistros;
    }

    public  List<Municipio> getDatos() {
        return datos;
    }

    public void setDatos( List<Municipio> datos) {
        this.datos = datos;
    }

    public Integer getTotalServer() {
        return totalServer;
    }

    public void setTotalServer(Integer totalServer) {
        this.totalServer = totalServer;
    }
}
