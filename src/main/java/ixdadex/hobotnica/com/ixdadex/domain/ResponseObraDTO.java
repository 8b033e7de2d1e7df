/*
 * Page of Obra results; Obra.getResponseDTO copies all five fields into a generic ResponseDTO and
 * shares the same data list rather than copying it.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

import java.io.Serializable;
import java.util.List;

public class ResponseObraDTO<x extends BaseDomain> implements Serializable {
    private Integer nroPaginas;
    private Integer pagina;
    private Integer totalRegistros;
    /**
     * The element type is fixed to Obra, so the list can be handed straight to the update and
     * delete methods, which cast each element to Obra.
     */
    private List<Obra> datos;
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

    public  List<Obra> getDatos() {
        return datos;
    }

    public void setDatos( List<Obra> datos) {
        this.datos = datos;
    }

    public Integer getTotalServer() {
        return totalServer;
    }

    public void setTotalServer(Integer totalServer) {
        this.totalServer = totalServer;
    }
}
