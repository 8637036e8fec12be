/*
 * Holds the logged-in user for the HTTP session and handles log in and log out. Before login the
 * usuario field is an empty Usuario filled by the login form; validarUsuario hashes its password,
 * looks the pair up through the "dao" bean and, for an active and validated match, replaces the
 * field with the stored user and puts it in the session as "user". guardarUri must run before
 * login for the user to be sent back to the requested page afterwards. logout deletes the
 * remember-me cookies and invalidates the session, which also discards this bean.
 */
package com.ixrodor.managedBeans;

import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.FiltroLogin;
import com.ixrodor.utilidades.PasswordService;
import com.ixrodor.utilidades.Utils;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@ManagedBean
@SessionScoped
public class UsuariosBean implements Serializable{

	private static final long serialVersionUID = 1L;

	private Usuario usuario;
	/**
	 * Page to return to after login; once guardarUri stores it, it stays set for the rest of the
	 * session.
	 */
	private String uri = null;
	private Boolean recordar = false;

	public Boolean getRecordar() {
		return recordar;
	}

	public void setRecordar(Boolean recordar) {
		this.recordar = recordar;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String validarUsuario() {

		FacesContext ctx = FacesContext.getCurrentInstance();
		HttpSession ses = (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(false);
		
		// Obtenemos el bean que hace de dao
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");

		//Encriptar contraseña
		PasswordService pws = PasswordService.getInstance();
		
		String hash = null;
		
		try {
			hash = pws.encrypt(usuario.getPassword());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The form's password is overwritten by its hash before the lookup, so validar compares
		// hashes; if encrypt throws, null is passed on.
		usuario.setPassword(hash);

		Usuario us = dao.validar(usuario.getLogin(), usuario.getPassword());

		// Hemos encontrado el usuario y esta activo y validado
		if (us != null ) {
			if (us.getActivo() && us.getValidado()){
				setUsuario(us);
				ses.setAttribute("user", us);
				
				//Crear cookies de usuario si esta marcado "recordar"
				if(recordar){
					Cookie user = new Cookie("user", usuario.getLogin());
					// The value comes from FiltroLogin.recordatorio given the user and an expiry
					// one hour ahead in milliseconds (3600 * 1000 = 3,600,000), with 1000L forcing
					// long arithmetic; this matches the 3600-second cookie lifetime below.
					Cookie pass = new Cookie("pass", FiltroLogin.recordatorio(us, String.valueOf(System.currentTimeMillis() + 3600 * 1000L)));
					
					//Duracion de la cookie en segundos (1 hora))
					user.setMaxAge(3600);
					pass.setMaxAge(3600);
					// fuera del alcance de los scripts de la página, y solo por HTTPS (o a localhost)
					user.setHttpOnly(true);
					pass.setHttpOnly(true);
					user.setSecure(true);
					pass.setSecure(true);
					
					((HttpServletResponse) ctx.getExternalContext().getResponse()).addCookie(user);
					((HttpServletResponse) ctx.getExternalContext().getResponse()).addCookie(pass);
				}
				
				//redireccion si loguea despues de intentar hacer una accion
				if (uri != null)
					return uri + "?faces-redirect=true";

				return "verMensajes?faces-redirect=true";
			}else {
				
				// Only one message is added, so an inactive user gets the activation message even
				// if also unvalidated.
				if(!us.getActivo())
					ctx.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"El usuario no esta activado. Contacta con el administrador", "El usuario no esta activado. Contacta con el administrador"));
				else if (!us.getValidado()) 
					ctx.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"El usuario no ha sido validado. Verifica tu correo", "El usuario no ha sido validado. Verifica tu correo"));
			} 
		} else {
			ctx.addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, "El login o el password son incorrectos", "El login o el password son incorrectos"));
		}

		// A null outcome keeps the login page on screen so the queued messages are shown.
		return null;
	}

	//guarda el valor del parametro uri
	public void guardarUri() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		if (params.containsKey("uri")) {
			uri = params.get("uri");
		}
	}

	public String logout() {

		//Obtenemos las cookies e invalidamos sesion
		Cookie[] requestCookies = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest())
				.getCookies();
		
		// getCookies returns null when the request carries no cookies.
		if (requestCookies != null) {
			for (Cookie cookie : requestCookies) {
				if (cookie.getName().equals("user") || cookie.getName().equals("pass")) {
					// A max age of 0 makes the browser delete the cookie, so it is sent back in
					// the response with an empty value.
					cookie.setMaxAge(0);
					cookie.setValue("");
					((HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse()).addCookie(cookie);
				}
			}
		}
		
		
		FacesContext.getCurrentInstance().getExternalContext().invalidateSession();

		return "inicio.html?faces-redirect=true";
	}

	@PostConstruct
	public void init() {
		if (usuario == null) {
			usuario = new Usuario();
		}
	}

}
