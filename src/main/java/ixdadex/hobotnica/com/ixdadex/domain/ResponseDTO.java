/*
 * Generic page of results holding the page count, the current page number, the total record count,
 * a total reported by the server and the page's data list. Obra.getResponseDTO fills it by copying
 * each field from a ResponseObraDTO.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

import java.io.Serializable;
import java.util.List;

public class ResponseDTO<x extends BaseDomain> implements Serializable {
    private Integer nroPaginas;
    private Integer pagina;
    private Integer totalRegistros;
    /**
     * The type parameter lets one class carry lists of any BaseDomain subclass, chosen by the
     * caller.
     */
    private List<x> datos;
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

    public  List<x> getDatos() {
        return datos;
    }

    public void setDatos( List<x> datos) {
        this.datos = datos;
    }

    public Integer getTotalServer() {
        return totalServer;
    }

    public void setTotalServer(Integer totalServer) {
        this.totalServer = totalServer;
    }
}
