/*
 * Converts Idioma objects to and from their id strings for a PrimeFaces PickList. getAsString
 * writes the id. getAsObject parses the id and looks it up in the pick list's current
 * DualListModel, checking the source list first and then the target list.
 */
package com.ixrodor.utilidades.converters;

import com.ixrodor.clases.Idioma;

import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

import org.primefaces.component.picklist.PickList;
import org.primefaces.model.DualListModel;

@FacesConverter("PrimeFacesPickListConverter")
public class PrimeFacesPickListConverter implements Converter {
 
	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		return getObjectFromUIPickListComponent(component, value);
	}
 
	@Override
	public String getAsString(FacesContext context, UIComponent component, Object object) {
		String string;
		// A null value becomes an empty string, and any object that is not an Idioma is reported
		// as a ConverterException.
		if (object == null) {
			string = "";
		} else {
			try {
				string = String.valueOf(((Idioma) object).getId());
			} catch (ClassCastException cce) {
				throw new ConverterException();
			}
		}
		return string;
	}
 
	/**
	 * Requires the component to be a PickList whose value is a DualListModel of Idioma. A wrong
	 * component or element type, or a value that is not an integer, becomes a ConverterException.
	 * Returns null if neither list holds the id.
	 */
	private Idioma getObjectFromUIPickListComponent(UIComponent component, String value) {
		try {
			@SuppressWarnings("unchecked")
			DualListModel<Idioma> dualList = (DualListModel<Idioma>) ((PickList) component)
					.getValue();
			Idioma idioma = getObjectFromList(dualList.getSource(), Integer.valueOf(value));
			if (idioma == null) {
				idioma = getObjectFromList(dualList.getTarget(), Integer.valueOf(value));
			}
			return idioma;
		} catch (ClassCastException cce) {
			throw new ConverterException();
		} catch (NumberFormatException nfe) {
			throw new ConverterException();
		}
	}
 
	private Idioma getObjectFromList(List<?> list, Integer identifier) {
		Iterator<?> iterator = list.iterator();
		while (iterator.hasNext()) {
			// A matching element is found only when its id equals the parsed Integer. A non-Idioma
			// element throws ClassCastException, which the caller turns into a ConverterException.
			Idioma idioma = (Idioma) iterator.next();
			if (idioma.getId().equals(identifier)) {
				return idioma;
			}
		}
		return null;
	}
 
}
