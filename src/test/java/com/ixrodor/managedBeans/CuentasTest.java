/*
 * Exercises the account flows end to end with the mocked Faces context from Prueba, the real
 * database and a GreenMail SMTP server. The flows are sign-up with mail validation, password reset
 * through a mailed token, login with its failure messages and return to a requested page, and the
 * remember-me cookies read back by FiltroLogin. Logins carry System.nanoTime, so runs share the
 * database without clashing. Message checks look in Prueba.mensajes, which gathers the detail of
 * every FacesMessage the beans add during a test.
 */
package com.ixrodor.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit4.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixrodor.Prueba;
import com.ixrodor.clases.Idioma;
import com.ixrodor.clases.Usuario;
import com.ixrodor.utilidades.FiltroLogin;
import com.ixrodor.utilidades.PasswordService;

import java.util.List;

import javax.faces.context.ExternalContext;
import javax.mail.internet.MimeMessage;
import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class CuentasTest {

	/**
	 * A fresh SMTP server per test on localhost port 3026 with authentication off; the port must
	 * match the smtp_port stubbed in setUp.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(3026, "localhost", "smtp"))
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	private ExternalContext ec;

	@Before
	public void setUp() {
		// simular must run first: it resets params and mensajes and installs the context the beans
		// read, and the init parameters are then stubbed on the ExternalContext it returns.
		ec = Prueba.simular();
		when(ec.getInitParameter("smtp_host")).thenReturn("localhost");
		when(ec.getInitParameter("smtp_port")).thenReturn("3026");
		when(ec.getInitParameter("default_avatar")).thenReturn("images/avatars/sinFoto.png");
		when(ec.getInitParameter("url_base")).thenReturn("http://interlanguage.example/");
	}

	/**
	 * init runs before the setters, so the login, password and email given here are not
	 * overwritten by it.
	 */
	private AltaUsuarioBean alta(String login, String email) {
		AltaUsuarioBean alta = new AltaUsuarioBean();
		alta.init();
		alta.setLogin(login);
		alta.setPass("secreto");
		alta.setEmail(email);
		return alta;
	}

	/**
	 * Takes the newest received message, checks its first recipient and returns its body; with no
	 * mail received the array index fails.
	 */
	private String ultimoCorreo(String para) throws Exception {
		MimeMessage[] recibidos = greenMail.getReceivedMessages();
		MimeMessage ultimo = recibidos[recibidos.length - 1];
		assertEquals(para, ultimo.getAllRecipients()[0].toString());
		return GreenMailUtil.getBody(ultimo);
	}

	@Test
	public void altaYValidacionPorCorreo() throws Exception {
		String login = "alta" + System.nanoTime();
		// si el correo no sale, la cuenta no se queda a medias
		when(ec.getInitParameter("smtp_port")).thenReturn("1");
		assertNull(alta(login, login + "@ejemplo.test").guardarAlta());
		assertNull(Prueba.dao.selectUsuarioByLogin(login));
		when(ec.getInitParameter("smtp_port")).thenReturn("3026");

		AltaUsuarioBean alta = alta(login, login + "@ejemplo.test");
		// Moving source items 0 and 1 to the offered target and item 2 to the wanted target gives
		// the saved user two offered languages and one wanted language.
		List<Idioma> idiomas = alta.getOfrecidos().getSource();
		alta.getOfrecidos().getTarget().add(idiomas.get(0));
		alta.getOfrecidos().getTarget().add(idiomas.get(1));
		alta.getDemandados().getTarget().add(idiomas.get(2));
		assertEquals("inicio.html", alta.guardarAlta());

		Usuario u = Prueba.dao.selectUsuarioByLogin(login);
		assertTrue(u.getActivo());
		// A new account is active but stays unvalidated until the mailed link is followed.
		assertFalse(u.getValidado());
		assertEquals(PasswordService.getInstance().encrypt("secreto"), u.getPassword());
		assertEquals("images/avatars/sinFoto.png", u.getFoto());
		assertEquals(2, u.getOfrece().size());
		assertEquals(idiomas.get(2).getId(), u.getDemandaList().get(0).getId());
		// The body is HTML, so the ampersand appears as &amp; and the same link is both the href
		// and the anchor text.
		String enlace = "http://interlanguage.example/validacion.html?usuario=" + u.getId() + "&amp;token=" + u.getToken();
		assertTrue(ultimoCorreo(u.getEmail()).contains("<a href=\"" + enlace + "\">" + enlace + "</a>"));

		// el mismo login no se da de alta dos veces
		assertNull(alta(login, "otro" + login + "@ejemplo.test").guardarAlta());
		assertTrue(Prueba.mensajes.contains("Ya existe un usuario con ese login"));
		// The second email was never stored, so the rejection happens before anything is saved.
		assertNull(Prueba.dao.selectUsuarioByEmail("otro" + login + "@ejemplo.test"));

		// sin el token del correo no se valida
		Prueba.params.put("usuario", u.getId().toString());
		// With only "usuario" in the request and no token, validar reports a missing account and
		// leaves the flag false.
		alta.validar();
		assertFalse(Prueba.dao.getUsuario(u.getId()).getValidado());
		assertTrue(Prueba.mensajes.contains("La cuenta no existe."));
		Prueba.params.put("token", u.getToken());
		alta.validar();
		assertTrue(Prueba.dao.getUsuario(u.getId()).getValidado());
		// A third call after a successful one only adds the already-validated message.
		alta.validar();
		assertTrue(Prueba.mensajes.contains("Su cuenta ya estaba validada."));
	}

	// el paso final del cambio de password, desde el enlace del correo
	private String cambiar(String token, String pass) {
		Prueba.params.put("token", token);
		AltaUsuarioBean fin = new AltaUsuarioBean();
		// A new bean per call means pickUser finds the user from the request token each time, with
		// nothing cached from an earlier step.
		fin.pickUser();
		fin.setPass(pass);
		return fin.resetPassFin();
	}

	@Test
	public void recuperarPassword() throws Exception {
		Usuario u = Prueba.usuario("reset", "viejo");
		AltaUsuarioBean alta = alta(null, u.getEmail());
		// With no login set, resetPass finds the user by email, stores a new token and mails the
		// reset link; the token is then read back from the database.
		assertEquals("inicio.html", alta.resetPass());
		String token = Prueba.dao.getUsuario(u.getId()).getToken();
		assertTrue(ultimoCorreo(u.getEmail()).contains("http://interlanguage.example/resetPasswordFin.html?usuario="
				+ u.getId() + "&amp;token=" + token + "\""));

		// sin el token del correo no se cambia; con él, una sola vez
		Prueba.params.put("usuario", u.getId().toString());
		// A null token finds no user, so the password stays "viejo" and the bean returns null.
		assertNull(cambiar(null, "robado"));
		assertTrue(Prueba.mensajes.contains("No se ha recuperado ningun usuario"));
		assertEquals("inicio", cambiar(token, "nuevo"));
		assertEquals(u, Prueba.dao.validar(u.getLogin(), PasswordService.getInstance().encrypt("nuevo")));
		// Reusing the same token fails, so a reset link works only once.
		assertNull(cambiar(token, "otro"));

		assertNull(alta(null, "nadie@ejemplo.test").resetPass());
		assertTrue(Prueba.mensajes.contains("No existe ningun usuario con ese email"));
	}

	/**
	 * pass is the plain text while the stored value is its hash, so validarUsuario has to hash it
	 * for "secreto" to pass and "mal" to fail.
	 */
	private String entrar(UsuariosBean bean, Usuario u, String pass) {
		bean.init();
		bean.getUsuario().setLogin(u.getLogin());
		bean.getUsuario().setPassword(pass);
		return bean.validarUsuario();
	}

	@Test
	public void validarUsuario() throws Exception {
		HttpSession ses = mock(HttpSession.class);
		// The bean stores the logged-in user in this session, which the verify below checks.
		when(ec.getSession(false)).thenReturn(ses);
		Usuario u = Prueba.usuario("login", "secreto");

		assertNull(entrar(new UsuariosBean(), u, "mal"));
		assertTrue(Prueba.mensajes.contains("El login o el password son incorrectos"));

		UsuariosBean bean = new UsuariosBean();
		assertEquals("verMensajes?faces-redirect=true", entrar(bean, u, "secreto"));
		assertEquals(u, bean.getUsuario());
		verify(ses).setAttribute("user", bean.getUsuario());

		// tras pedir una página sin sesión, vuelve a ella
		bean = new UsuariosBean();
		Prueba.params.put("uri", "contactos.html");
		// guardarUri keeps the "uri" parameter, and the next successful login redirects there
		// instead of verMensajes.
		bean.guardarUri();
		assertEquals("contactos.html?faces-redirect=true", entrar(bean, u, "secreto"));

		// Each flag is saved before logging in again so validarUsuario sees it in the database.
		u.setValidado(false);
		Prueba.dao.saveOrUpdateUsuario(u);
		assertNull(entrar(new UsuariosBean(), u, "secreto"));
		assertTrue(Prueba.mensajes.contains("El usuario no ha sido validado. Verifica tu correo"));
		u.setActivo(false);
		Prueba.dao.saveOrUpdateUsuario(u);
		// Now both flags are false and the message is the inactive one, so the active check comes
		// before the validated check.
		assertNull(entrar(new UsuariosBean(), u, "secreto"));
		assertTrue(Prueba.mensajes.contains("El usuario no esta activado. Contacta con el administrador"));
	}

	@Test
	public void recordarYFiltro() throws Exception {
		when(ec.getSession(false)).thenReturn(mock(HttpSession.class));
		HttpServletResponse respuesta = mock(HttpServletResponse.class);
		// Mocking the response lets the cookies added on login be captured: two of them, user and
		// pass, both HttpOnly and Secure.
		when(ec.getResponse()).thenReturn(respuesta);
		Usuario u = Prueba.usuario("recordar", "secreto");
		UsuariosBean bean = new UsuariosBean();
		bean.setRecordar(true);
		entrar(bean, u, "secreto");
		ArgumentCaptor<Cookie> cookies = ArgumentCaptor.forClass(Cookie.class);
		verify(respuesta, times(2)).addCookie(cookies.capture());
		assertTrue(cookies.getAllValues().stream().allMatch(c -> c.isHttpOnly() && c.getSecure()));

		// sin sesión, y sin cookies o con el hash del password o caducadas: al inicio recordando la página
		HttpServletRequest req = mock(HttpServletRequest.class);
		// The mocked session returns null for "user", so the filter always goes down the cookie
		// path.
		HttpSession ses = mock(HttpSession.class);
		when(req.getSession()).thenReturn(ses);
		when(req.getContextPath()).thenReturn("/InterLanguage");
		when(req.getServletPath()).thenReturn("/verMensajes.html");
		FilterChain cadena = mock(FilterChain.class);
		Cookie user = new Cookie("user", u.getLogin());
		// Three bad cases: no cookies at all, a pass cookie holding the raw password hash, and one
		// built by recordatorio with expiry 1000 ms, long past. Each redirects with
		// uri=verMensajes.html, the servlet path without its leading slash.
		Cookie[][] malas = { null, { user, new Cookie("pass", u.getPassword()) },
				{ user, new Cookie("pass", FiltroLogin.recordatorio(u, "1000")) } };
		for (Cookie[] c : malas) {
			when(req.getCookies()).thenReturn(c);
			new FiltroLogin().doFilter(req, respuesta, cadena);
		}
		verify(respuesta, times(3)).sendRedirect("/InterLanguage/inicio.html?uri=verMensajes.html");
		verify(cadena, never()).doFilter(any(), any());

		// con las cookies de "recordar", entra identificado
		when(req.getCookies()).thenReturn(cookies.getAllValues().toArray(new Cookie[2]));
		// Replaying the captured cookies rebuilds the user, puts it and a UsuariosBean holding it
		// in the session, and lets the chain go on.
		new FiltroLogin().doFilter(req, respuesta, cadena);
		verify(cadena).doFilter(req, respuesta);
		verify(ses).setAttribute("user", u);
		verify(ses).setAttribute(eq("usuariosBean"), argThat(b -> u.equals(((UsuariosBean) b).getUsuario())));
	}
}
