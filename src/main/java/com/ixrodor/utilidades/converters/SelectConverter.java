/*
 * Converts Usuario objects to their id strings and back, loading each user by id through the dao
 * bean, with an empty string standing for no selection.
 */
package com.ixrodor.utilidades.converters;

import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.Utils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("SelectConverter")
public class SelectConverter implements Converter{
	
	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if(value.equals("")){
			return null;
		} else {
			// The value is parsed as a decimal int, so "42" becomes 42, and that id is passed to
			// the dao.
			int number = Integer.parseInt(value);
			ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
			return dao.getUsuario(number);
		}
	}
 
	@Override
	public String getAsString(FacesContext context, UIComponent component, Object object) {
		// Both null and an empty string map to ""; any other object is cast to Usuario.
		if(object == null || object.equals("")){
			return "";
		} else {
			return String.valueOf(((Usuario) object).getId());
		}
	}

}
