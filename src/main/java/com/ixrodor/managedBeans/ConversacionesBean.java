package com.ixrodor.managedBeans;

import com.ixrodor.clases.Conversacion;
import com.ixrodor.clases.Mensaje;
import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.ConversacionDataModel;
import com.ixrodor.utilidades.Pair;
import com.ixrodor.utilidades.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.context.FacesContext;

import org.primefaces.event.SelectEvent;

/**
 * No scope annotation, so JSF creates this bean for each request and init runs again every time.
 */
@ManagedBean
public class ConversacionesBean {

	// Lista de conversaciones que se muestran en la tabla
	private List<Pair<Usuario, Conversacion>> lista;
	// Usuario con sesion activa
	@ManagedProperty("#{usuariosBean.usuario}")
	private Usuario usuario;
	// Conversacion seleccionada
	private Conversacion selectedConversacion;
	
	private List<Mensaje> nuevos;

	// Modelo que muestra la tabla de conversaciones
	private ConversacionDataModel conversacionDataModel;

	@PostConstruct
	public void init() {

		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");

		// When the user has no conversations, lista stays null and the data model below is built
		// from null.
		if (lista == null) {
			// Obtenemos todas las conversaciones relacionadas con el usuario
			List<Conversacion> list = dao.selectAllConversacionesByUsuario(usuario);

			// Rellenamos la lista que devolveremos con los usuarios con los que
			// mantenemos conversacion
			if (!list.isEmpty()) {
				lista = new ArrayList<Pair<Usuario, Conversacion>>();
				for (Conversacion conversacion : list) {
					// Compared by id rather than by reference. Each pair keeps the other
					// participant on the left, so the table shows who the user is talking to.
					if (conversacion.getUsuario1().getId().equals(usuario.getId())) {
						lista.add(new Pair<Usuario, Conversacion>(conversacion.getUsuario2(),conversacion ));
					} else {
						lista.add(new Pair<Usuario, Conversacion>(conversacion.getUsuario1(), conversacion));
					}
				}
				//Ordenamos de mayor a menor por la fecha del ultimo mensaje
				Collections.sort(lista, new Comparator<Pair<Usuario, Conversacion>>() {
				    @Override
				    public int compare(Pair<Usuario, Conversacion>  p1, Pair<Usuario, Conversacion>  p2) {
				        // Negating reverses the natural order, so the conversation with the most
				        // recent last message comes first.
				        return -p1.getRight().getUltimo().compareTo(p2.getRight().getUltimo());
				    }
				});
			}
		}
		if (conversacionDataModel == null) {
			conversacionDataModel = new ConversacionDataModel(lista);
		}
		if(nuevos == null){
			nuevos = dao.selectAllMensajesRecibidosNuevos(usuario);
		}
	}

	public void onRowSelect(SelectEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		
		ConfigurableNavigationHandler handler = (ConfigurableNavigationHandler) context.getApplication()
				.getNavigationHandler();

		Pair<Usuario, Conversacion> entry = (Pair<Usuario, Conversacion>) event.getObject();
		// The conversation id travels in the query string that the conversation page reads.
		String id = entry.getRight().getId().toString();
		
		//Nos vamos a la lista de mensajes de la conversacion
		handler.performNavigation("verConversacion.html?id="+id+"&faces-redirect=true");
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public List<Pair<Usuario, Conversacion>> getLista() {
		return lista;
	}

	public void setLista(List<Pair<Usuario, Conversacion>> lista) {
		this.lista = lista;
	}

	public Conversacion getSelectedConversacion() {
		return selectedConversacion;
	}

	public void setSelectedConversacion(Conversacion selectedConversacion) {
		this.selectedConversacion = selectedConversacion;
	}

	public ConversacionDataModel getConversacionDataModel() {
		return conversacionDataModel;
	}

	public void setConversacionDataModel(ConversacionDataModel conversacionDataModel) {
		this.conversacionDataModel = conversacionDataModel;
	}
	
	public List<Mensaje> getNuevos() {
		return nuevos;
	}

	public void setNuevos(List<Mensaje> nuevos) {
		this.nuevos = nuevos;
	}
	
	/**
	 * True as soon as one unread received message belongs to conversation id. False when nuevos is
	 * null or empty.
	 */
	public Boolean hasNewMensages(Integer id) {
		
		if(nuevos == null)
			return false;
		
		Boolean res = false;
		for (Mensaje nuevo : nuevos) {
			if(nuevo.getConversacion().getId().equals(id)){
				res = true;
				break;
			}
		}
		return res;
	}
}
