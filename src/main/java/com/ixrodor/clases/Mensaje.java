/*
 * Serializable bean for one message: sender, recipient, text, date, a read flag and its
 * Conversacion. Setting the conversation does not add the message to that conversation's set, so
 * callers link both sides.
 */
package com.ixrodor.clases;

import java.io.Serializable;
import java.util.Date;

public class Mensaje implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Usuario remitente;
	private Usuario destinatario;
	private String texto;
	private Date fecha;
	/**
	 * Boxed Boolean, so it is null until set, and unboxing getLeido() in a condition would then
	 * throw.
	 */
	private Boolean leido;
	private Conversacion conversacion;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Usuario getRemitente() {
		return remitente;
	}

	public void setRemitente(Usuario remitente) {
		this.remitente = remitente;
	}

	public Usuario getDestinatario() {
		return destinatario;
	}

	public void setDestinatario(Usuario destinatario) {
		this.destinatario = destinatario;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public Boolean getLeido() {
		return leido;
	}

	public void setLeido(Boolean leido) {
		this.leido = leido;
	}

	public Conversacion getConversacion() {
		return conversacion;
	}

	public void setConversacion(Conversacion conversacion) {
		this.conversacion = conversacion;
	}
}
