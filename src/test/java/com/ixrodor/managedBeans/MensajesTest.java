/*
 * Runs a messaging scenario between three fresh users over the real database. It covers starting
 * conversations from a contact link or a contact picker, listing a user's conversations newest
 * first with an unread flag, replying and reading, and rejecting outsiders and empty messages.
 * Beans are built by hand and given their user before init, standing in for the session user the
 * pages would supply.
 */
package com.ixrodor.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixrodor.Prueba;
import com.ixrodor.clases.Conversacion;
import com.ixrodor.clases.Mensaje;
import com.ixrodor.clases.Usuario;
import com.ixrodor.utilidades.Pair;
import com.ixrodor.utilidades.converters.SelectConverter;

import java.util.List;

import javax.faces.FacesException;

import org.junit.Before;
import org.junit.Test;

public class MensajesTest {

	@Before
	public void setUp() {
		Prueba.simular();
	}

	/**
	 * The user is set before init because init builds the list for that user; each pair holds the
	 * other participant and the conversation.
	 */
	private List<Pair<Usuario, Conversacion>> conversaciones(ConversacionesBean bean, Usuario de) {
		bean.setUsuario(de);
		bean.init();
		return bean.getLista();
	}

	private ConversacionBean abrir(Usuario como, Conversacion conversacion) {
		// The "id" request parameter names the conversation that init loads.
		Prueba.params.put("id", conversacion.getId().toString());
		ConversacionBean bean = new ConversacionBean();
		// el usuario de la sesión, cargado antes de que llegaran los mensajes
		bean.setUsuario(como);
		bean.init();
		return bean;
	}

	@Test
	public void conversacionesEntreContactos() throws Exception {
		Usuario a = Prueba.usuario("a", "x");
		Usuario b = Prueba.usuario("b", "x");
		Usuario c = Prueba.usuario("c", "x");
		// C is saved with B as contact so the picker can offer B; A has no contacts and reaches B
		// through the idc parameter instead.
		c.getContactos().add(b);
		Prueba.dao.saveOrUpdateUsuario(c);

		// A escribe a B desde la página de contactos (?idc=)
		Prueba.params.put("idc", b.getId().toString());
		nuevaConversacionBean nueva = new nuevaConversacionBean();
		nueva.setUsuario(a);
		nueva.init();
		nueva.getNuevo().setTexto("Hola");
		assertEquals("verMensajes?faces-redirect=true", nueva.enviar());

		// C elige a B entre sus contactos
		Prueba.params.clear();
		nueva = new nuevaConversacionBean();
		// C is reloaded so the bean sees the saved contact set.
		nueva.setUsuario(Prueba.dao.getUsuario(c.getId()));
		nueva.init();
		assertEquals(b, nueva.getContactos().get(0));
		SelectConverter conversor = new SelectConverter();
		// The converter maps "" to null and null to "", and b survives the round trip through its
		// string form.
		assertNull(conversor.getAsObject(null, null, ""));
		assertEquals("", conversor.getAsString(null, null, null));
		nueva.setSelectedContacto((Usuario) conversor.getAsObject(null, null, conversor.getAsString(null, null, b)));
		nueva.getNuevo().setTexto("Buenas");
		nueva.enviar();

		ConversacionesBean deB = new ConversacionesBean();
		List<Pair<Usuario, Conversacion>> lista = conversaciones(deB, b);
		// C wrote to B after A did, so C's conversation comes first and A's second.
		assertEquals(c, lista.get(0).getLeft());
		assertEquals(a, lista.get(1).getLeft());
		Conversacion conAyB = lista.get(1).getRight();
		// The conversation count goes 1 after "Hola", 2 after A's reply and 3 after B's answer.
		assertEquals(Integer.valueOf(1), conAyB.getNumero());
		assertTrue(deB.hasNewMensages(conAyB.getId()));

		// A responde en la conversación: pasa a ser la más reciente
		ConversacionBean deA = abrir(a, conAyB);
		deA.getNuevo().setTexto("¿Qué tal?");
		deA.enviar();
		assertEquals(Integer.valueOf(2), Prueba.dao.getConversacion(conAyB.getId()).getNumero());
		assertEquals(a, conversaciones(new ConversacionesBean(), b).get(0).getLeft());

		// B la lee, el mensaje más reciente primero
		ConversacionBean leida = abrir(b, conAyB);
		List<Mensaje> mensajes = leida.getMensajes();
		assertEquals("¿Qué tal?", mensajes.get(0).getTexto());
		assertEquals("Hola", mensajes.get(1).getTexto());
		// Messages from the other user get the class "other", the viewer's own get "mine".
		assertEquals("other", leida.getColumnaClase(a.getId()));
		assertEquals("mine", leida.getColumnaClase(b.getId()));
		// quien no participa no la abre
		assertThrows(FacesException.class, () -> abrir(c, conAyB));
		// After leer, a new bean shows A's conversation as read, while C's one, now second after
		// A's reply moved A first, stays unread.
		leida.leer();
		deB = new ConversacionesBean();
		lista = conversaciones(deB, b);
		assertFalse(deB.hasNewMensages(conAyB.getId()));
		assertTrue(deB.hasNewMensages(lista.get(1).getRight().getId()));

		// sin texto no se envía; con texto llega a A
		assertNull(leida.enviar());
		// leida was never given text, so enviar adds the message and returns null.
		assertTrue(Prueba.mensajes.contains("No has escrito ningun mensaje"));
		leida.getNuevo().setTexto("Bien");
		leida.enviar();
		ConversacionesBean deA2 = new ConversacionesBean();
		// B's answer makes the count 3 and leaves the conversation unread for A.
		assertEquals(Integer.valueOf(3), conversaciones(deA2, a).get(0).getRight().getNumero());
		assertTrue(deA2.hasNewMensages(conAyB.getId()));
	}
}
