/*
 * Gives the web beans one point of access to Hibernate: lookups by id through get, named queries
 * for lists and for single users, and save helpers that pick merge or saveOrUpdate by whether an
 * id is set. The single-user finders return a match only when exactly one row comes back, so
 * callers must handle null. The query names and parameter names used here must match the named
 * queries defined for the mapped classes, or the call fails at runtime.
 */
package com.ixrodor.dao;

import com.ixrodor.clases.Conversacion;
import com.ixrodor.clases.Idioma;
import com.ixrodor.clases.Mensaje;
import com.ixrodor.clases.Usuario;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ManagerHibernate extends HibernateDaoSupport {
	
	@SuppressWarnings("unchecked")
	public List<Mensaje> selectAllMensajesRecibidos(int id) {
		// The named query takes the entity rather than the id as its parameter, so the user is
		// loaded first; if no user has this id, null is passed as the parameter.
		Usuario u = getUsuario(id);
		return getHibernateTemplate().findByNamedQueryAndNamedParam("selectMensajesByDestinatario", "destinatario", u);
	}
	
	@SuppressWarnings("unchecked")
	public List<Conversacion> selectAllConversacionesByUsuario(Usuario user){
		return getHibernateTemplate().findByNamedQueryAndNamedParam("selectAllConversacionesByUsuario", "usuario", user);
	}

	public Usuario getUsuario(int id) {
		// Hibernate's get returns null when no row has this id rather than throwing.
		return (Usuario) getHibernateTemplate().get(Usuario.class, id);
	}
	
	@SuppressWarnings("unchecked")
	public List<Usuario> selectAllUsuarios() {
		return getHibernateTemplate().findByNamedQuery("selectAllUsuarios");
	}
	
	@SuppressWarnings("unchecked")
	public Usuario validar(String l, String p){
		List<Usuario> lu = getHibernateTemplate().
				findByNamedQueryAndNamedParam("selectByLoginPassword", 
				new String[]{"login", "password"}, 
				new Object[]{l, p});
		// Zero matches and more than one match both yield null, so callers cannot tell these two
		// cases apart.
		if(lu.size()==1){
			return lu.get(0);		
		} else{
			return null;
		}
	}
	
	public void update(Object o){
		getHibernateTemplate().update(o);
	}

	@SuppressWarnings("unchecked")
	public Usuario selectUsuarioByLogin(String l) {
		List<Usuario> lu = getHibernateTemplate().
				findByNamedQueryAndNamedParam("selectUsuariosByLogin", 
				"login", l);
		if(lu.size()==1){
			return lu.get(0);		
		} else{
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public Usuario selectUsuarioByEmail(String e) {
		List<Usuario> lu = getHibernateTemplate().
				findByNamedQueryAndNamedParam("selectUsuariosByEmail", 
				"email", e);
		if(lu.size()==1){
			return lu.get(0);		
		} else{
			return null;
		}
	}
	
	public void saveOrUpdateUsuario(Usuario usu) {
		// A set id means the row exists, so merge copies this object's state onto the persistent
		// instance; the returned copy is discarded and the argument itself stays detached. A null
		// id goes to saveOrUpdate, which inserts and assigns the generated id to this same object.
		if (usu.getId() != null) {
			getHibernateTemplate().merge(usu);
		} else {
			getHibernateTemplate().saveOrUpdate(usu);
		}
	}
	
	public Conversacion getConversacion(int id){
		return (Conversacion) getHibernateTemplate().get(Conversacion.class, id);
	}

	@SuppressWarnings("unchecked")
	public List<Idioma> selectAllIdiomas() {
		return getHibernateTemplate().findByNamedQuery("selectAllIdiomas");
	}

	public void saveOrUpdateMensaje(Mensaje men) {
		if (men.getId() != null) {
			getHibernateTemplate().merge(men);
		} else {
			getHibernateTemplate().saveOrUpdate(men);
		}
		
	}

	public void saveOrUpdateConversacion(Conversacion con) {
		if (con.getId() != null) {
			getHibernateTemplate().merge(con);
		} else {
			getHibernateTemplate().saveOrUpdate(con);
		}
		
	}

	public List<Mensaje> selectAllMensajesRecibidosNuevos(Usuario user) {
		@SuppressWarnings("unchecked")
		List<Mensaje> lm = getHibernateTemplate().findByNamedQueryAndNamedParam("selectMensajesNuevosByUsuario", "user", user);
		
		// An empty result becomes null, so callers must check for null rather than for an empty
		// list.
		if (!lm.isEmpty()){
			return lm;
		} else {
			return null;
		}
	}

}
