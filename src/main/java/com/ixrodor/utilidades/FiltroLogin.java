package com.ixrodor.utilidades;

import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.managedBeans.UsuariosBean;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Deja pasar a las páginas privadas solo al usuario identificado: el de la sesión,
 *  o el de las cookies "user" y "pass" de "recordar". Al resto lo manda al inicio.
 */
public class FiltroLogin implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		// getSession() creates a session if there is none, so ses is never null here.
		HttpSession ses = req.getSession();
		if (ses.getAttribute("user") == null) {
			String login = null;
			String pass = null;
			if (req.getCookies() != null) {
				for (Cookie cookie : req.getCookies()) {
					if (cookie.getName().equals("user")) {
						login = cookie.getValue();
					} else if (cookie.getName().equals("pass")) {
						pass = cookie.getValue();
					}
				}
			}
			Usuario us = null;
			if (login != null && pass != null) {
				ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
				us = dao.selectUsuarioByLogin(login);
				// The "pass" value is "caducidad:hash". A value without ':' is taken whole as the
				// expiry and then fails the comparison.
				String caduca = pass.split(":")[0];
				// The comparison runs first. parseLong therefore only sees an expiry taken from a
				// value that matched in full.
				if (us != null && (!pass.equals(recordatorio(us, caduca)) || Long.parseLong(caduca) < System.currentTimeMillis())) {
					us = null;
				}
			}
			// Unknown login, bad or expired cookie, inactive user and unvalidated user all end
			// here.
			if (us == null || !us.getActivo() || !us.getValidado()) {
				// tras identificarse, validarUsuario lleva a la página pedida
				((HttpServletResponse) response).sendRedirect(req.getContextPath()
						+ "/inicio.html?uri=" + req.getServletPath().substring(1));
				return;
			}
			// With "user" set, later requests skip the cookie check entirely.
			ses.setAttribute("user", us);
			UsuariosBean usuariosBean = new UsuariosBean();
			usuariosBean.setUsuario(us);
			ses.setAttribute("usuariosBean", usuariosBean);
		}
		chain.doFilter(request, response);
	}

	/**
	 * Valor de la cookie "pass": la caducidad (en ms) y un hash de ella con el login y el hash del password,
	 *  que no sale del servidor. Deja de valer al caducar o al cambiar el password.
	 */
	public static String recordatorio(Usuario us, String caduca) {
		try {
			// Example: caduca "1000" gives "1000:" plus the hash of "login:1000:" and the password
			// hash. 1000 ms after the epoch is long past, so such a value is already expired.
			return caduca + ":" + PasswordService.getInstance().encrypt(us.getLogin() + ":" + caduca + ":" + us.getPassword());
		} catch (Exception e) {
			// Turns the checked exception of encrypt into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void destroy() {
	}
}
