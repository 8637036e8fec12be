/*
 * Wraps a list of user and conversation pairs for a selectable PrimeFaces table, using each pair's
 * conversation id, as a string, as the row key.
 */
package com.ixrodor.utilidades;

import com.ixrodor.clases.Conversacion;
import com.ixrodor.clases.Usuario;

import java.util.List;

import javax.faces.model.ListDataModel;

import org.primefaces.model.SelectableDataModel;

public class ConversacionDataModel extends 
	ListDataModel<Pair<Usuario,Conversacion>> implements SelectableDataModel<Pair<Usuario,Conversacion>> {
	 
    public ConversacionDataModel() {
    }
 
    public ConversacionDataModel(List<Pair<Usuario,Conversacion>> data) {
        super(data);
    }

	/**
	 * Does a linear search comparing rowKey with the same string getRowKey builds. For example, a
	 * conversation with id 7 has key "7". Returns null when no row matches or the list is empty.
	 */
	@Override
	public Pair<Usuario, Conversacion> getRowData(String rowKey) {
		//In a real app, a more efficient way like a query by rowKey should be implemented to deal with huge data
        List<Pair<Usuario,Conversacion>> conversaciones = (List<Pair<Usuario,Conversacion>>) getWrappedData();
        
        for(int i = 0; i < conversaciones.size(); i++) {
        	if(conversaciones.get(i).getRight().getId().toString().equals(rowKey))
                return conversaciones.get(i);
        }
        
		return null;
	}

	@Override
	public Object getRowKey(Pair<Usuario, Conversacion> conversacion) {
		return conversacion.getRight().getId().toString();
	}
}
