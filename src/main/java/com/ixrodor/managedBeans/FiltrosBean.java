/*
 * Lets a user list and filter their current contacts and the users they could add, and add or
 * remove contacts. init fills the current list from the injected session user and the candidate
 * list through buscarNuevos, which keeps every stored user except the user and those already among
 * the contacts, compared by id. filtrar rebuilds one of the two lists by a login or language-name
 * prefix taken from the three cadena fields, clearing the other two so at most one filter is in
 * force. borrarContacto and addContacto change the contacts, save the user, and reapply whichever
 * filter string is still set.
 */
package com.ixrodor.managedBeans;

import com.ixrodor.clases.Idioma;
import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;

@ManagedBean
@ViewScoped
public class FiltrosBean {

	@ManagedProperty("#{usuariosBean.usuario}")
	private Usuario usuario;
	
	private String cadenaIdiomaO;
	private String cadenaIdiomaD;
	private String cadenaLogin;
	
	private List<Usuario> listaContactos; 
	private List<Usuario> listaPosiblesContactos;
	private List<Idioma> idiomasDisponibles;
	
	public List<Usuario> getListaPosiblesContactos() {
		return listaPosiblesContactos;
	}

	public void setListaPosiblesContactos(List<Usuario> listaPosiblesContactos) {
		this.listaPosiblesContactos = listaPosiblesContactos;
	}

	public List<Idioma> getIdiomasDisponibles() {
		return idiomasDisponibles;
	}

	public void setIdiomasDisponibles(List<Idioma> idiomasDisponibles) {
		this.idiomasDisponibles = idiomasDisponibles;
	}

	public String getCadenaIdiomaO() {
		return cadenaIdiomaO;
	}
	
	public void setCadenaIdiomaO(String cadenaIdiomaO) {
		this.cadenaIdiomaO = cadenaIdiomaO;
	}

	public String getCadenaIdiomaD() {
		return cadenaIdiomaD;
	}

	public void setCadenaIdiomaD(String cadenaIdiomaD) {
		this.cadenaIdiomaD = cadenaIdiomaD;
	}

	public String getCadenaLogin() {
		return cadenaLogin;
	}

	public void setCadenaLogin(String cadenaLogin) {
		this.cadenaLogin = cadenaLogin;
	}
	
	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}
	
	public List<Usuario> getListaContactos() {
		return listaContactos;
	}

	public void setListaContactos(List<Usuario> listaContactos) {
		this.listaContactos = listaContactos;
	}
	
	@PostConstruct
	public void init() {
		
		if(listaContactos == null){
			// A copy, so filtering this list never changes the user's contact set itself.
			this.listaContactos = new ArrayList<Usuario>(usuario.getContactos());
		}
		
		if(listaPosiblesContactos == null){
			buscarNuevos();
		}
		
		// Empty strings are required because borrarContacto and addContacto call equals on these
		// fields.
		if(cadenaIdiomaO == null){
			cadenaIdiomaO = "";
		}
		
		if(cadenaIdiomaD == null){
			cadenaIdiomaD = "";
		}
		
		if(cadenaLogin== null){
			cadenaLogin= "";
		}
		
		if(idiomasDisponibles == null){
			ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
			this.idiomasDisponibles = dao.selectAllIdiomas();
		}
	}
	
	/**
	 * filtro is "", "login", "idiomaO" or "idiomaD"; any other value leaves both lists untouched,
	 * and a null filtro or tipo throws. tipo "nuevos" works on a freshly built candidate list, any
	 * other value on a fresh copy of the current contacts.
	 */
	public void filtrar(String filtro, String tipo) {
		
		List<Usuario> contactos;
		
		//contactos posibles
		if (tipo.equals("nuevos")){
			buscarNuevos();
			contactos = listaPosiblesContactos;
		}
		//contactos actuales
		else{	
			contactos = new ArrayList<Usuario>(usuario.getContactos());
		}
		
		// The empty filter resets all three strings and shows the unfiltered list.
		if ("".equals(filtro)) {
			
			cadenaLogin = "";
			cadenaIdiomaO = "";
			cadenaIdiomaD = "";
			
			//tipo nuevos o viejos
			if (tipo.equals("nuevos")){
				setListaPosiblesContactos(contactos);
			}else{
				setListaContactos(contactos);
			}
			
		} else if(filtro.equals("login")){
			
			List<Usuario> lista = new ArrayList<Usuario>();
			
			
			for(Usuario us : contactos){
				// Prefix matching is case-sensitive, and an empty cadenaLogin keeps every user.
				if (us.getLogin().startsWith(cadenaLogin)){
					lista.add(us);
				}
			}

			cadenaIdiomaO = "";
			cadenaIdiomaD = "";
			
			//tipo nuevos o viejos
			if (tipo.equals("nuevos")){
				setListaPosiblesContactos(lista);
			}
			else{
				//lista contactos
				setListaContactos(lista);
			}
		}
		//idiomas ofrecidos
		else if(filtro.equals("idiomaO")){
			
			List<Usuario> lista = new ArrayList<Usuario>();
			
			for(Usuario us : contactos){
				
				Boolean add = false;
				List<Idioma> ofrecido = new ArrayList<Idioma>(us.getOfrece());
				
				for (Idioma idioma : ofrecido) {
					// A user is kept if any offered language name starts with the text, so "In"
					// keeps a user offering Inglés and Francés, while a user offering no language
					// is dropped even for an empty string.
					if (idioma.getNombre().startsWith(cadenaIdiomaO))
						add = true;
				}
				
				if(add)
					lista.add(us);
			}
			
			// Clearing the other two strings is what lets borrarContacto and addContacto tell
			// which filter to reapply.
			cadenaLogin = "";
			cadenaIdiomaD = "";
			
			
			//tipo nuevos o viejos
			if (tipo.equals("nuevos")){
				setListaPosiblesContactos(lista);
			}
			else{
				//lista contactos
				setListaContactos(lista);
			}
		}
		//idiomas demandados
		else if(filtro.equals("idiomaD")){
			
			List<Usuario> lista = new ArrayList<Usuario>();
			
			for(Usuario us : contactos){
				
				Boolean add = false;
				List<Idioma> demandado= new ArrayList<Idioma>(us.getDemanda());
				
				for (Idioma idioma : demandado) {
					if (idioma.getNombre().startsWith(cadenaIdiomaD))
						add = true;
				}
				
				if (add)
					lista.add(us);
			}
			
			cadenaLogin = "";
			cadenaIdiomaO = "";
			
			
			//tipo nuevos o viejos
			if (tipo.equals("nuevos")){
				setListaPosiblesContactos(lista);
			}
			else{
				//lista contactos
				setListaContactos(lista);
			}
		}
	}

	public void borrarContacto(Usuario contacto) {
		
		// borrar un contacto de la lista de viejos
		usuario.getContactos().remove(contacto);

		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");

		// actualizamos la lista de contactos de la BD
		dao.saveOrUpdateUsuario(usuario);

		// refrescar datos
		if (!cadenaLogin.equals("")) {
			// The strings are checked in the order login, offered, requested, matching the single
			// one filtrar left set, so the list is rebuilt from the updated contacts under the
			// same filter.
			filtrar("login", "viejos");
		} else if (!cadenaIdiomaO.equals("")) {
			filtrar("idiomaO", "viejos");
		} else if (!cadenaIdiomaD.equals("")) {
			filtrar("idiomaD", "viejos");
		} else {
			filtrar("", "viejos");
		}

	}
	
	public void addContacto(Usuario user) {

		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");

		// añadimos un usuario a la lista de contactos
		usuario.getContactos().add(user);

		// actualizamos la lista de contactos de la BD
		dao.saveOrUpdateUsuario(usuario);

		// refrescar datos
		buscarNuevos();

		// filtrar with "nuevos" calls buscarNuevos again, so the added user leaves the candidate
		// list whichever branch runs.
		if (!cadenaLogin.equals("")) {
			filtrar("login", "nuevos");
		} else if (!cadenaIdiomaO.equals("")) {
			filtrar("idiomaO", "nuevos");
		} else if (!cadenaIdiomaD.equals("")) {
			filtrar("idiomaD", "nuevos");
		} else {
			filtrar("", "nuevos");
		}

	}
	
	public void buscarNuevos(){
		
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");

		List<Usuario> lista = dao.selectAllUsuarios();
		List<Usuario> listaFinal = new ArrayList<Usuario>();
		
		
		for(int i = 0; i< lista.size(); i++) {
			
			Usuario con = lista.get(i);

			Boolean add = true;

			// For example, with stored users of ids 1, 2 and 3, the user's id 1 and one contact of
			// id 2, only user 3 is kept.
			if(!usuario.getId().equals(con.getId())){
				
				for(Usuario contacto :usuario.getContactos()){
					
					if(contacto.getId().equals(con.getId())){
						add = false;
					}
				}
				
			}else{
				add = false;
			}
			
			if(add)
				listaFinal.add(con); 
		}

		this.listaPosiblesContactos = listaFinal;
	}
}
