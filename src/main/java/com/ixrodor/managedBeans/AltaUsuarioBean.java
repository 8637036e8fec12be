/*
 * Backs the sign-up, account validation and password reset pages. guardarAlta hashes the password
 * and rejects taken logins and emails. It then saves a new unvalidated user with a random token
 * and mails a link carrying the user id and that token; if the mail cannot be built or sent, the
 * saved user is deleted again. validar and pickUser read the id and token back from the request
 * and act only when the token matches the stored one. resetPass mails a reset link with the
 * account's token, and pickUser must fill user in the same view before resetPassFin stores the new
 * hash.
 */
package com.ixrodor.managedBeans;

import com.ixrodor.clases.Idioma;
import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.PasswordService;
import com.ixrodor.utilidades.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.primefaces.model.DualListModel;

@ManagedBean
@ViewScoped
public class AltaUsuarioBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String login;
	private String pass;
	private String email;
	
	/**
	 * Language pickers for what the user offers and what they want; only each target list is read
	 * when saving.
	 */
	private DualListModel<Idioma> ofrecidos;  
	private DualListModel<Idioma> demandados;  
	/**
	 * Set by pickUser only when the request token matches; resetPassFin refuses to run while it is
	 * null.
	 */
	private Usuario user;
	
	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Usuario getUser() {
		return user;
	}

	public void setUser(Usuario user) {
		this.user = user;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public DualListModel<Idioma> getOfrecidos() {
		return ofrecidos;
	}

	public void setOfrecidos(DualListModel<Idioma> ofrecidos) {
		this.ofrecidos = ofrecidos;
	}

	public DualListModel<Idioma> getDemandados() {
		return demandados;
	}

	public void setDemandados(DualListModel<Idioma> demandados) {
		this.demandados = demandados;
	}

	@PostConstruct
	public void init() {
		// Both pickers start with every language as the source and an empty target, and they are
		// built on the same source list object.
		ManagerHibernate mh = (ManagerHibernate) Utils.getBean("dao");
		List<Idioma> disponibles = mh.selectAllIdiomas();
		if (ofrecidos == null) {
			List<Idioma> targetOfe = new ArrayList<Idioma>();
			ofrecidos = new DualListModel<Idioma>(disponibles, targetOfe);
		} 
		if (demandados == null) {
			List<Idioma> targetDem = new ArrayList<Idioma>();
			demandados = new DualListModel<Idioma>(disponibles, targetDem);
		}

	}
	
	/**
	 * Returns null to stay on the page with an error message, or the start page once the
	 * validation mail has been sent.
	 */
	public String guardarAlta(){
		//encriptar password
		PasswordService pws = PasswordService.getInstance();
		String hash = null;
		try {
			// A failed hash stops the sign-up before anything touches the database.
			hash = pws.encrypt(this.pass);
		} catch (Exception e) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"Error de encriptación",
							"Error de encriptación"));
			return null;
		}
		
		Usuario usuario = new Usuario();
		
		//y comprobar además que no existe
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		// Login is checked before email, so when both are taken only the login error is shown.
		if (dao.selectUsuarioByLogin(login) != null) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"Ya existe un usuario con ese login",
							"Ya existe un usuario con ese login"));
			return null;
		}
		
		usuario.setLogin(login);
		usuario.setPassword(hash);
		
		if (dao.selectUsuarioByEmail(email) != null) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"Ya existe un usuario con ese email",
							"Ya existe un usuario con ese email"));
			return null;
		}
				
		usuario.setEmail(email);
		
		//Le asignamos la ruta de la foto por defecto;
		FacesContext ctx = FacesContext.getCurrentInstance();
		// The avatar path comes from the web application's context init parameters, as do the base
		// URL and the SMTP host and port used below.
		String ruta = ctx.getExternalContext().getInitParameter("default_avatar");
		usuario.setFoto(ruta);
		
		Set<Idioma> oferta = new HashSet<Idioma>(ofrecidos.getTarget());
		usuario.setOfrece(oferta);
		
		Set<Idioma> demanda = new HashSet<Idioma>(demandados.getTarget());
		usuario.setDemanda(demanda);
		
		usuario.setActivo(true);
		usuario.setValidado(false);
		usuario.setTipo(1);
		// validar accepts a link only when its token equals this value.
		usuario.setToken(UUID.randomUUID().toString());
		
		// Saving must come before the link is built, because the link embeds usuario.getId(),
		// which the insert assigns.
		dao.saveOrUpdateUsuario(usuario);
		
		Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", "true"); 
		Session session = Session.getDefaultInstance(props);
		session.setDebug(true);
		// The ampersand is written as an HTML entity because the link is placed inside HTML
		// content; a mail client decodes it back to a plain ampersand in both the href and the
		// visible text.
		String enlace = ctx.getExternalContext().getInitParameter("url_base") + "validacion.html?usuario="
				+ usuario.getId() + "&amp;token=" + usuario.getToken();
		MimeMessage message = new MimeMessage(session);
		try {
			message.setFrom(new InternetAddress("cuenta@mensajeria.example"));
			message.addRecipient(Message.RecipientType.TO, 
			new InternetAddress(usuario.getEmail()));
			message.setSubject("Validacion de cuenta en InterLanguage");
			// setContent below replaces this plain text, so the message goes out as HTML only.
			message.setText("Texto del mensaje");
			message.setContent("<html>"
					+ "<head>"
					+ "</head>"
					+ "<body>"
					
					+ "Para completar tu registro en InterLanguage pincha el siguiente enlace:<br/>"
					+ "<a href=\"" + enlace + "\">" + enlace + "</a>"
					
					+ "</body></html>", "text/html");
		} catch (AddressException e) {
			// The user was already saved, so each failure path deletes it again and leaves no
			// unvalidated account that never got its link.
			dao.getHibernateTemplate().delete(usuario);
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		} catch (MessagingException e) {
			dao.getHibernateTemplate().delete(usuario);
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		}
		try {
			Transport trans = session.getTransport("smtp");
			// smtp_port is parsed with Integer.parseInt, so a missing or non-numeric init
			// parameter throws NumberFormatException out of this method.
			trans.connect(ctx.getExternalContext().getInitParameter("smtp_host"),
					Integer.parseInt(ctx.getExternalContext().getInitParameter("smtp_port")), "cuenta@mensajeria.example", "SMTP_PASSWORD");
			trans.sendMessage(message, message.getAllRecipients());
			trans.close();
			FacesContext.getCurrentInstance().addMessage(null, 
					new FacesMessage("Te hemos enviado un mensaje. "
							+ "Por favor, revisa tu correo para completar el registro"));
			// The info message is queued for the page this outcome navigates to.
			return "inicio.html";
		} catch (NoSuchProviderException e) {
			dao.getHibernateTemplate().delete(usuario);
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		} catch (MessagingException e) {
			dao.getHibernateTemplate().delete(usuario);
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		}
	}

	public String cancelar(){
		return "inicio.html?faces-redirect=true";
	}
	
	/**
	 * Toma los parámetros de la request y valida la cuenta
	 *  del usuario indicado.
	 */
	public void validar(){
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		if (params.containsKey("usuario")){
			// A non-numeric usuario parameter throws NumberFormatException here; a missing one
			// ends the method without any message.
			Integer idU = new Integer(params.get("usuario"));
			Usuario us = dao.getUsuario(idU);
			// sin el token del correo, como si la cuenta no existiera
			if (us != null && !String.valueOf(params.get("token")).equals(us.getToken())) us = null;
			// Active and not yet validated is the only case that changes data; an already
			// validated account just gets a warning, so opening the link twice does no harm.
			if (us != null && us.getActivo() && !us.getValidado()){
				us.setValidado(true);
				dao.saveOrUpdateUsuario(us);
				FacesContext.getCurrentInstance().addMessage(null,
						new FacesMessage(FacesMessage.SEVERITY_INFO,
								"Se ha completado el registro con éxito. Vaya al inicio para identificarse.",
								"Se ha completado el registro con éxito. Vaya al inicio para identificarse."));
			} else if (us != null && us.getActivo() && us.getValidado()){
				FacesContext.getCurrentInstance().addMessage(null,
						new FacesMessage(FacesMessage.SEVERITY_WARN,
								"Su cuenta ya estaba validada.",
								"Su cuenta ya estaba validada."));
			} else if (us != null && !us.getActivo()){
				FacesContext.getCurrentInstance().addMessage(null,
						new FacesMessage(FacesMessage.SEVERITY_ERROR,
								"Su cuenta está inactiva. Contácte con el administrador.",
								"Su cuenta está inactiva. Contácte con el administrador."));
			} else if (us == null){
				// Reached for an unknown id and for a wrong token alike, since a token mismatch
				// has already set us to null.
				FacesContext.getCurrentInstance().addMessage(null,
						new FacesMessage(FacesMessage.SEVERITY_ERROR,
								"",
								"La cuenta no existe."));
			}	
		}
	}
	
	/**
	 * Looks the account up by the email field and mails a reset link; the password itself is
	 * changed only later, in resetPassFin.
	 */
	public String resetPass(){
		//comprobar que existe un usuario con ese email
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		Usuario usuario = dao.selectUsuarioByEmail(email);
		FacesContext ctx = FacesContext.getCurrentInstance();
		if (usuario == null) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No existe ningun usuario con ese email",
							"No existe ningun usuario con ese email"));
			return null;
		}
		// el enlace lleva el token de la cuenta; si ya se usó, uno nuevo
		if (usuario.getToken() == null) {
			// Saved before the mail is built, so the link carries the stored token that pickUser
			// will compare.
			usuario.setToken(UUID.randomUUID().toString());
			dao.saveOrUpdateUsuario(usuario);
		}
		
		Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", "true"); 
		Session session = Session.getDefaultInstance(props);
		session.setDebug(true);
		String enlace = ctx.getExternalContext().getInitParameter("url_base") + "resetPasswordFin.html?usuario="
				+ usuario.getId() + "&amp;token=" + usuario.getToken();
		MimeMessage message = new MimeMessage(session);
		try {
			message.setFrom(new InternetAddress("cuenta@mensajeria.example"));
			message.addRecipient(Message.RecipientType.TO, 
			new InternetAddress(email));
			message.setSubject("Recuperar password de InterLanguage");
			message.setText("Texto del mensaje");
			message.setContent("<html>"
					+ "<head>"
					+ "</head>"
					+ "<body>"
					
					+ "Para recuperar tu password de InterLanguage pincha el siguiente enlace:<br/>"
					+ "<a href=\"" + enlace + "\">" + enlace + "</a>"
					
					+ "</body></html>", "text/html");
		} catch (AddressException e) {
			// Unlike guardarAlta, no failure path here deletes anything, because the account
			// existed before this call.
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		} catch (MessagingException e) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		}
		try {
			Transport trans = session.getTransport("smtp");
			trans.connect(ctx.getExternalContext().getInitParameter("smtp_host"),
					Integer.parseInt(ctx.getExternalContext().getInitParameter("smtp_port")), "cuenta@mensajeria.example", "SMTP_PASSWORD");
			trans.sendMessage(message, message.getAllRecipients());
			trans.close();
			FacesContext.getCurrentInstance().addMessage(null, 
					new FacesMessage("Te hemos enviado un mensaje. "
							+ "Por favor, revisa tu correo."));
			return "inicio.html";
		} catch (NoSuchProviderException e) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		} catch (MessagingException e) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha podido verificar su correo",
							"No se ha podido verificar su correo"));
			return null;
		}
	}

	/**
	 * Toma los parámetros de la request y recoge al usuario,
	 *  dejándolo en el atributo "user".
	 */
	public void pickUser(){
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		if (params.containsKey("usuario")){
			Integer idU = new Integer(params.get("usuario"));
			Usuario us = dao.getUsuario(idU);
			// String.valueOf turns a missing token parameter into a non-null string so equals
			// cannot throw, and a stored null token never matches.
			if (us != null && String.valueOf(params.get("token")).equals(us.getToken())){
				// On a mismatch user keeps its previous value, which stays null unless an earlier
				// call in this same view set it.
				this.user = us;
			}
		}
	}


	/**
	 * Depends on pickUser having filled user earlier in this view; the new password comes from the
	 * pass field bound on that page.
	 */
	public String resetPassFin() {
		if (this.user==null){
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"No se ha recuperado ningun usuario",
							"No se ha recuperado ningun usuario"));
			return null;
		}
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		//encriptar password
		PasswordService pws = PasswordService.getInstance();
		String hash = null;
		try {
			hash = pws.encrypt(pass);
		} catch (Exception e) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"Error de encriptación",
							"Error de encriptación"));
			return null;
		}
		
		user.setPassword(hash);
		// el enlace sirve una vez; sin validar la cuenta, el token es aún el del correo de validación
		if (user.getValidado()) user.setToken(null);
		// The new hash and any cleared token are written in one save, which takes the merge path
		// because user already has an id.
		dao.saveOrUpdateUsuario(user);
		FacesContext.getCurrentInstance().addMessage(null, 
				new FacesMessage(FacesMessage.SEVERITY_INFO, 
						"La clave se ha modificado con exito", 
						"La clave se ha modificado con exito"));
		return "inicio";
	}
		
}
