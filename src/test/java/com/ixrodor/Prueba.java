package com.ixrodor;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.PasswordService;
import com.ixrodor.utilidades.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.Flash;

/**
 * Ayudas de las pruebas: el FacesContext y el ExternalContext que daría el servidor,
 * y usuarios de prueba guardados en la base de datos.
 */
public abstract class Prueba extends FacesContext {

	public static final ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
	// parámetros de la request y mensajes (su detalle) que los beans dan
	public static Map<String, String> params;
	public static List<String> mensajes;

	public static ExternalContext simular() {
		FacesContext ctx = mock(FacesContext.class);
		ExternalContext ec = mock(ExternalContext.class);
		// Fresh collections on each call, so every test starts empty. The mock hands back this
		// same map, so puts made later are seen.
		params = new HashMap<String, String>();
		mensajes = new ArrayList<String>();
		when(ctx.getExternalContext()).thenReturn(ec);
		when(ec.getRequestParameterMap()).thenReturn(params);
		when(ec.getFlash()).thenReturn(mock(Flash.class));
		// The second argument of addMessage is the FacesMessage. Only its detail is kept, and
		// tests look for that text.
		doAnswer(i -> mensajes.add(((FacesMessage) i.getArgument(1)).getDetail())).when(ctx).addMessage(any(), any());
		// setCurrentInstance is protected in FacesContext, which is why this class extends it.
		// FacesContext.getCurrentInstance() on this thread then returns the mock.
		setCurrentInstance(ctx);
		return ec;
	}

	// un usuario activo y validado con login unico
	public static Usuario usuario(String prefijo, String pass) throws Exception {
		Usuario u = new Usuario();
		// nanoTime keeps logins unique when tests run again against the same database.
		u.setLogin(prefijo + System.nanoTime());
		u.setEmail(u.getLogin() + "@ejemplo.test");
		u.setPassword(PasswordService.getInstance().encrypt(pass));
		u.setActivo(true);
		u.setValidado(true);
		u.setTipo(1);
		dao.saveOrUpdateUsuario(u);
		// Read back so the user returned carries the id assigned on save.
		return dao.selectUsuarioByLogin(u.getLogin());
	}
}
