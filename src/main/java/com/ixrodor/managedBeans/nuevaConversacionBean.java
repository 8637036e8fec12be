/*
 * Backs a view for starting a conversation with its first message. JSF injects usuario, then init
 * creates an empty Conversacion and Mensaje with that user as first participant and sender. If an
 * idc request parameter is present, init fixes the recipient from it; otherwise it loads the
 * user's contacts for a dropdown. enviar then completes both objects, saves the conversation
 * before the message and redirects to verMensajes.
 */
package com.ixrodor.managedBeans;

import com.ixrodor.clases.Conversacion;
import com.ixrodor.clases.Mensaje;
import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

@ManagedBean
@ViewScoped
public class nuevaConversacionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Conversacion conversacion;
    
    /**
     * Injected by JSF before the PostConstruct method runs, so init can already use it as sender
     * and first participant.
     */
    @ManagedProperty(value="#{usuariosBean.usuario}")
    private Usuario usuario;

    private Mensaje nuevo;
    
    /**
     * Bound to the contact picked in the dropdown; enviar reads it only when no idc parameter has
     * already set a recipient.
     */
    private Usuario selectedContacto;
    
    private List<Usuario> contactos;
    
    public List<Usuario> getContactos() {
		return contactos;
	}

	public void setContactos(List<Usuario> contactos) {
		this.contactos = contactos;
	}

	public Usuario getSelectedContacto() {
		return selectedContacto;
	}

	public void setSelectedContacto(Usuario selectedContacto) {
		this.selectedContacto = selectedContacto;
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

	public Mensaje getNuevo() {
		return nuevo;
	}

	public void setNuevo(Mensaje nuevo) {
		this.nuevo = nuevo;
	}

    @PostConstruct
    public void init() {
        conversacion = new Conversacion();
        conversacion.setUsuario1(usuario);
        nuevo = new Mensaje();
        nuevo.setRemitente(usuario);
        
        // Comprobamos si se ha seleccionado un contacto desde la página de contactos y lo añadimos a la nueva conversación
        Map<String,String> params = 
        		FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // With idc, the recipient is fixed up front: the value is parsed as an integer, and a
        // non-numeric value makes the Integer constructor throw NumberFormatException. The user
        // fetched through the dao bean becomes both the message recipient and the second
        // participant.
        if(params.containsKey("idc")){
        	Integer id = new Integer(params.get("idc"));
        	ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
        	Usuario destinatario = dao.getUsuario(id);
        	nuevo.setDestinatario(destinatario);
        	conversacion.setUsuario2(destinatario);
        }else{
        	// Rellenamos el dropdown con los contactos del usuario
        	if(contactos == null){
        		contactos = usuario.getContactosList();
        	}
        }
    }

    public String enviar(){

    	ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");

    	// A recipient set by init from idc takes priority over selectedContacto.
    	if(nuevo.getDestinatario() == null){
    		nuevo.setDestinatario(selectedContacto);
    	}

    	nuevo.setLeido(false);
    	// One timestamp serves as both the conversation's last activity and the message date, so
    	// the two values match exactly.
    	java.sql.Timestamp currentTimestamp = new java.sql.Timestamp(System.currentTimeMillis());
    	// Crear conversación
    	conversacion.setNumero(1);
    	conversacion.setUltimo(currentTimestamp);
    	conversacion.setUsuario1(usuario);
    	if(conversacion.getUsuario2()==null){
	    	// Si el usuario con el que se quiere empezar la conversación es el destinatario del mensaje se establece
	    	// automaticamente
    		conversacion.setUsuario2(nuevo.getDestinatario());
    	}
    	// The conversation is saved first so that it is already persisted when the message is
    	// linked to it and saved.
    	dao.saveOrUpdateConversacion(conversacion);
    	// Crear mensaje
    	nuevo.setFecha(currentTimestamp);
    	nuevo.setConversacion(conversacion);
    	dao.saveOrUpdateMensaje(nuevo);
    	FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO,
                "Success", "Tu mensaje ha sido enviado"));
		// Keeping flash messages lets the success message survive the redirect returned below;
		// without it the message would be dropped with this request.
		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
    	return "verMensajes?faces-redirect=true";
    }

}
