/*
 * Holds one user account as a serializable bean: login, password hash, email, photo path, active
 * and validated flags, type, the token for mailed links, and sets of offered and wanted languages,
 * contacts and received messages. The four sets start as empty HashSets, so their getters return
 * an empty set until a setter replaces it. Identity rests on id alone, so a user loaded twice from
 * the database is equal to itself and works as one set element.
 */
package com.ixrodor.clases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Usuario implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String login;
	// hash del password
	private String password;
	private String email;
	// ruta de la foto de perfil
	private String foto;
	private Boolean activo;
	private Boolean validado;
	private Integer tipo;
	// secreto de los enlaces de validación y de cambio de password que se mandan por correo
	private String token;
	private Set<Idioma> ofrece = new HashSet<Idioma>();
	private Set<Idioma> demanda = new HashSet<Idioma>();
	private Set<Usuario> contactos = new HashSet<Usuario>();
	private Set<Mensaje> mensajesRecibidos = new HashSet<Mensaje>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}

	public Boolean getActivo() {
		return activo;
	}

	public void setActivo(Boolean activo) {
		this.activo = activo;
	}

	public Boolean getValidado() {
		return validado;
	}

	public void setValidado(Boolean validado) {
		this.validado = validado;
	}

	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Set<Idioma> getOfrece() {
		return ofrece;
	}

	public void setOfrece(Set<Idioma> ofrece) {
		this.ofrece = ofrece;
	}

	public Set<Idioma> getDemanda() {
		return demanda;
	}

	public void setDemanda(Set<Idioma> demanda) {
		this.demanda = demanda;
	}

	public Set<Usuario> getContactos() {
		return contactos;
	}

	public void setContactos(Set<Usuario> contactos) {
		this.contactos = contactos;
	}

	public Set<Mensaje> getMensajesRecibidos() {
		return mensajesRecibidos;
	}

	public void setMensajesRecibidos(Set<Mensaje> mensajesRecibidos) {
		this.mensajesRecibidos = mensajesRecibidos;
	}

	/**
	 * Each call copies the set into a new ArrayList, so the order is the set's iteration order,
	 * and adding to or removing from the list leaves the set unchanged.
	 */
	public List<Usuario> getContactosList() {
		return new ArrayList<Usuario>(contactos);
	}

	public List<Idioma> getOfreceList() {
		return new ArrayList<Idioma>(ofrece);
	}

	public List<Idioma> getDemandaList() {
		return new ArrayList<Idioma>(demanda);
	}

	// dos usuarios son el mismo si tienen el mismo id
	@Override
	public boolean equals(Object o) {
		// The same object is equal to itself even before it has an id.
		if (this == o) {
			return true;
		}
		// A user without an id equals no other object, so two unsaved users with the same login
		// are different.
		if (!(o instanceof Usuario) || id == null) {
			return false;
		}
		return id.equals(((Usuario) o).getId());
	}

	@Override
	public int hashCode() {
		// Every unsaved user hashes to 0, which matches equals since none of them equal each
		// other.
		return id == null ? 0 : id.hashCode();
	}
}
