/*
 * Checks the data layer against the real database reached through the Spring bean "dao". A saved
 * test user must be found by login plus password hash, by email and in the full list, and a wrong
 * hash must give null. The language table must hold at least three known names, and repeated bean
 * lookups must return one instance.
 */
package com.ixrodor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixrodor.Prueba;
import com.ixrodor.clases.Idioma;
import com.ixrodor.clases.Usuario;
import com.ixrodor.utilidades.PasswordService;
import com.ixrodor.utilidades.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ManagerHibernateTest {

	@Test
	public void guardaYEncuentraUsuarios() throws Exception {
		Usuario u = Prueba.usuario("dao", "secreto");
		String hash = PasswordService.getInstance().encrypt("secreto");
		// validar takes the stored hash, not the plain password, so the test hashes "secreto" the
		// same way Prueba.usuario did; the match is by id through Usuario.equals.
		assertEquals(u, Prueba.dao.validar(u.getLogin(), hash));
		assertNull(Prueba.dao.validar(u.getLogin(), PasswordService.getInstance().encrypt("otro")));
		assertEquals(u.getId(), Prueba.dao.selectUsuarioByEmail(u.getEmail()).getId());
		assertTrue(Prueba.dao.selectAllUsuarios().contains(u));

		List<String> nombres = new ArrayList<String>();
		for (Idioma idioma : Prueba.dao.selectAllIdiomas()) {
			nombres.add(idioma.getNombre());
		}
		// containsAll lets the table hold more languages than these three.
		assertTrue(nombres.containsAll(Arrays.asList("Alemán", "Español", "Inglés")));
		// un solo contexto de Spring para toda la aplicación
		assertSame(Utils.getBean("dao"), Utils.getBean("dao"));
	}
}
