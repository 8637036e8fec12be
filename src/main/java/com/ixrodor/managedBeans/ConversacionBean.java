/*
 * Shows one conversation between two users and lets the signed-in user read and reply. init loads
 * the conversation named by the id request parameter, rejects viewers who are neither participant,
 * sorts its messages newest first and prepares an empty reply. leer marks the viewer's unread
 * received messages in this conversation as read. enviar fills in sender, recipient and timestamp,
 * saves the reply, then increments the conversation's message count and sets its last-message
 * time.
 */
package com.ixrodor.managedBeans;

import com.ixrodor.clases.Conversacion;
import com.ixrodor.clases.Mensaje;
import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

@ManagedBean
@ViewScoped
public class ConversacionBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private List<Mensaje> mensajes;
	/**
	 * Injected from the usuariosBean managed bean; init's participant check and every action
	 * method read it.
	 */
	@ManagedProperty("#{usuariosBean.usuario}")
	private Usuario usuario;
	private Conversacion conversacion;
	/**
	 * Reply bound to the form; init creates it empty so the page has an object to bind the text
	 * to.
	 */
	private Mensaje nuevo;
	
	public Mensaje getNuevo() {
		return nuevo;
	}

	public void setNuevo(Mensaje nuevo) {
		this.nuevo = nuevo;
	}

	public Conversacion getConversacion() {
		return conversacion;
	}

	public void setConversacion(Conversacion conversacion) {
		this.conversacion = conversacion;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public List<Mensaje> getMensajes() {
		return mensajes;
	}

	public void setMensajes(List<Mensaje> mensajes) {
		this.mensajes = mensajes;
	}

	@PostConstruct
	public void init(){		
		if (conversacion == null){
			//inicializar conversacion
			Map<String, String> params = FacesContext.getCurrentInstance()
					.getExternalContext().getRequestParameterMap();
			if (params.containsKey("id")){
				Integer id = new Integer(params.get("id"));
				ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
				conversacion = dao.getConversacion(id);
				// solo la abren los dos que participan en ella
				if (!usuario.equals(conversacion.getUsuario1()) && !usuario.equals(conversacion.getUsuario2()))
					throw new FacesException("No participas en esta conversación");
			}
		}
		if (mensajes == null){
			// Collections.sort reorders the returned list itself; mensajes stays null when the
			// conversation has no messages, so the page must cope with null.
			List<Mensaje> lista = conversacion.getMensajesList();
			if (!lista.isEmpty()){
				Collections.sort(lista,new Comparator<Mensaje>() {
					@Override
					public int compare(Mensaje m1, Mensaje m2) {
						// Negating compareTo puts the later fecha first, so a message sent at
						// 10:05 is listed before one sent at 09:30.
						return -(m1.getFecha().compareTo(m2.getFecha())); //para que sea descendente
					}
				});
				mensajes = lista;
			}
		}
		if (nuevo == null){
			nuevo = new Mensaje();
		}
	}
	
	/**
	 * Returns mine when the given id equals the signed-in user's id, otherwise other; id must not
	 * be null because equals is called on it.
	 */
	public String getColumnaClase(Integer id){
		if (id.equals(usuario.getId()))
			return "mine";
		else
			return "other";
	}
	
	public void leer(){
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		// Scans every message the user has received, keeps only those in this conversation and
		// saves each newly read one on its own.
		for (Mensaje mensaje : dao.selectAllMensajesRecibidos(usuario.getId())) {
			if (mensaje.getConversacion().getId().equals(conversacion.getId()) && !mensaje.getLeido()){
				mensaje.setLeido(true);
				dao.saveOrUpdateMensaje(mensaje);
			}
		}
	}
	
	public String enviar(){
		// si nuevo no tiene texto no hace nada
		if (nuevo.getTexto() == null){
			FacesContext.getCurrentInstance().addMessage(null, 
					new FacesMessage(FacesMessage.SEVERITY_ERROR, 
							"Error", "No has escrito ningun mensaje"));
			return null;
		}
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		// controlar quien creó la conversacion
		if (conversacion.getUsuario1().getId().equals(usuario.getId()))
		{
			// When the sender is usuario1 the reply goes to usuario2; any other sender, usuario2
			// included, writes to usuario1.
			nuevo.setDestinatario(conversacion.getUsuario2());
		}
		else 
		{
			nuevo.setDestinatario(conversacion.getUsuario1());
		}
		nuevo.setConversacion(conversacion);
		nuevo.setRemitente(usuario);
		nuevo.setLeido(false);
		//añade fecha al mensaje
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		nuevo.setFecha(currentTimestamp);
		dao.saveOrUpdateMensaje(nuevo);
		
		// actualiza con el nuevo mensaje la conversacion
		Integer numero = conversacion.getNumero()+1;
		conversacion.setNumero(numero);
		conversacion.setUltimo(currentTimestamp);
		dao.saveOrUpdateConversacion(conversacion);
		
		FacesContext.getCurrentInstance().addMessage(null, 
				new FacesMessage(FacesMessage.SEVERITY_INFO, 
						"Success", "Tu mensaje ha sido enviado"));
		
		// Keeps the queued info message in the flash so it survives the redirect to verMensajes.
		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		return "verMensajes?faces-redirect=true";
	}
}
