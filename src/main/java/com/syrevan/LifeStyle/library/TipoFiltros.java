/*
 * One filter type with an id, a description and a table name. A new filter starts inactive with an
 * empty result, and callers change both directly through the public fields.
 */
package com.syrevan.LifeStyle.library;

public class TipoFiltros {

    public int idTiposFiltro;
    public String descricao;
    public String tableName;
    public Boolean active = false;
    public String filterResult = "";

    public TipoFiltros (int idTiposFiltro, String descricao, String tableName){
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
    }
}
