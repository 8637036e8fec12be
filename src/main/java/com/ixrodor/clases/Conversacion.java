/*
 * Serializable bean for a conversation between two Usuario objects, holding a count, the date of
 * the last message and a set of Mensaje. The set starts empty, so getMensajes returns null only
 * after setMensajes(null).
 */
package com.ixrodor.clases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Conversacion implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Usuario usuario1;
	private Usuario usuario2;
	private Integer numero;
	// fecha del ultimo mensaje
	private Date ultimo;
	/**
	 * Mensaje does not override equals or hashCode, so this set tells messages apart by object
	 * identity, not by id.
	 */
	private Set<Mensaje> mensajes = new HashSet<Mensaje>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Usuario getUsuario1() {
		return usuario1;
	}

	public void setUsuario1(Usuario usuario1) {
		this.usuario1 = usuario1;
	}

	public Usuario getUsuario2() {
		return usuario2;
	}

	public void setUsuario2(Usuario usuario2) {
		this.usuario2 = usuario2;
	}

	public Integer getNumero() {
		return numero;
	}

	public void setNumero(Integer numero) {
		this.numero = numero;
	}

	public Date getUltimo() {
		return ultimo;
	}

	public void setUltimo(Date ultimo) {
		this.ultimo = ultimo;
	}

	public Set<Mensaje> getMensajes() {
		return mensajes;
	}

	/**
	 * Stores the given set itself, not a copy; passing null makes getMensajesList throw.
	 */
	public void setMensajes(Set<Mensaje> mensajes) {
		this.mensajes = mensajes;
	}

	// copia de los mensajes, para poder ordenarla
	public List<Mensaje> getMensajesList() {
		// The list follows the set's iteration order, which is unspecified, so callers must sort
		// it themselves.
		return new ArrayList<Mensaje>(mensajes);
	}
}
