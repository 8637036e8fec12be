/*
 * Covers profile editing, photo upload and contact filtering against the real database. Languages
 * are picked by index from the full table, so it needs at least six of them. The helper saves each
 * user with one offered and one wanted language and reloads it, so the beans work on stored
 * collections.
 */
package com.ixrodor.managedBeans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixrodor.Prueba;
import com.ixrodor.clases.Idioma;
import com.ixrodor.clases.Usuario;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.faces.component.UIOutput;
import javax.faces.context.ExternalContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

public class PerfilTest {

	@Rule
	public final TemporaryFolder carpeta = new TemporaryFolder();

	private ExternalContext ec;
	private List<Idioma> idiomas;

	@Before
	public void setUp() {
		ec = Prueba.simular();
		idiomas = Prueba.dao.selectAllIdiomas();
	}

	/**
	 * The sets are replaced, saved, then the user is read again with getUsuario so its collections
	 * come from the database.
	 */
	private Usuario usuario(String prefijo, int ofrece, int demanda) throws Exception {
		Usuario u = Prueba.usuario(prefijo, "x");
		u.setOfrece(new HashSet<Idioma>(Arrays.asList(idiomas.get(ofrece))));
		u.setDemanda(new HashSet<Idioma>(Arrays.asList(idiomas.get(demanda))));
		Prueba.dao.saveOrUpdateUsuario(u);
		return Prueba.dao.getUsuario(u.getId());
	}

	@Test
	public void editarPerfilYSubirFoto() throws Exception {
		Usuario u = usuario("perfil", 0, 1);
		EditUsuarioBean bean = new EditUsuarioBean();
		bean.setUs(u);
		bean.init();
		// init puts the user's offered language in the target and the rest in the source: with N
		// languages the source holds N - 1.
		assertEquals(idiomas.get(0).getId(), bean.getOfrecidos().getTarget().get(0).getId());
		assertEquals(idiomas.size() - 1, bean.getOfrecidos().getSource().size());

		String login = u.getLogin() + "b";
		bean.setLogin(login);
		bean.getOfrecidos().getTarget().add(idiomas.get(2));
		// The wanted list is replaced rather than extended: cleared, then language 3 added.
		bean.getDemandados().getTarget().clear();
		bean.getDemandados().getTarget().add(idiomas.get(3));
		// guardar stores the new login and both lists: offered now holds languages 0 and 2, so two
		// of them.
		assertEquals("verMensajes.html?faces-redirect=true", bean.guardar());
		Usuario guardado = Prueba.dao.getUsuario(u.getId());
		assertEquals(login, guardado.getLogin());
		assertEquals(2, guardado.getOfrece().size());
		assertEquals(idiomas.get(3).getId(), guardado.getDemandaList().get(0).getId());

		// The avatars folder is created under the temporary root, and img_upload_path points at
		// that root with a trailing slash.
		new File(carpeta.getRoot(), "images/avatars").mkdirs();
		when(ec.getInitParameter("img_upload_path")).thenReturn(carpeta.getRoot() + "/");
		UploadedFile archivo = mock(UploadedFile.class);
		when(archivo.getFileName()).thenReturn("fotos/yo.png");
		when(archivo.getInputstream()).thenReturn(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		bean.upload(new FileUploadEvent(new UIOutput(), archivo));
		String foto = Prueba.dao.getUsuario(u.getId()).getFoto();
		// The stored path is relative, under images/avatars/, ends in the file name and drops the
		// "fotos/" folder from the uploaded name.
		assertTrue(foto.startsWith("images/avatars/") && foto.endsWith("yo.png") && !foto.contains("fotos"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(carpeta.getRoot(), foto).toPath()));

		// ni otros archivos ni una foto que no se ha podido escribir
		when(archivo.getFileName()).thenReturn("pagina.xhtml");
		// An .xhtml name is rejected with "Tipo de archivo no válido" and nothing is written.
		bean.upload(new FileUploadEvent(new UIOutput(), archivo));
		when(archivo.getFileName()).thenReturn("yo.png");
		when(ec.getInitParameter("img_upload_path")).thenReturn(carpeta.getRoot() + "/falta/");
		// The "falta" folder does not exist, so writing fails, the bean reports it, and the saved
		// photo stays the earlier one.
		bean.upload(new FileUploadEvent(new UIOutput(), archivo));
		assertEquals(foto, Prueba.dao.getUsuario(u.getId()).getFoto());
		assertTrue(Prueba.mensajes.containsAll(Arrays.asList("Tipo de archivo no válido", "El archivo no ha podido guardarse")));
	}

	@Test
	public void filtrarAnadirYBorrarContactos() throws Exception {
		// The nanoTime prefix makes the login filter match only x and y; u offers 0 and wants 1, x
		// offers 2 and wants 3, y offers 4 and wants 5.
		Usuario u = usuario("yo", 0, 1);
		String prefijo = "filtro" + System.nanoTime();
		Usuario x = usuario(prefijo + "x", 2, 3);
		Usuario y = usuario(prefijo + "y", 4, 5);
		FiltrosBean bean = new FiltrosBean();
		bean.setUsuario(u);
		bean.init();
		// The candidate list leaves out the user himself.
		assertTrue(bean.getListaPosiblesContactos().containsAll(Arrays.asList(x, y)));
		assertFalse(bean.getListaPosiblesContactos().contains(u));

		bean.setCadenaLogin(prefijo + "x");
		// The second argument picks the list: "nuevos" filters candidates, "viejos" filters
		// existing contacts; here only x matches the login.
		bean.filtrar("login", "nuevos");
		assertEquals(Arrays.asList(x), bean.getListaPosiblesContactos());
		// addContacto saves x as a contact and takes it out of the candidates, leaving the
		// filtered list empty.
		bean.addContacto(x);
		assertTrue(bean.getListaPosiblesContactos().isEmpty());
		assertEquals(Arrays.asList(x), Prueba.dao.getUsuario(u.getId()).getContactosList());

		bean.setCadenaIdiomaD(idiomas.get(5).getNombre());
		// Filtering candidates by y's wanted language keeps y and leaves out x, which is already a
		// contact.
		bean.filtrar("idiomaD", "nuevos");
		assertTrue(bean.getListaPosiblesContactos().contains(y));
		assertFalse(bean.getListaPosiblesContactos().contains(x));

		bean.setCadenaIdiomaO(idiomas.get(2).getNombre());
		// Language 2 is offered by x, a contact; language 4 belongs to y, which is not a contact,
		// so that filter leaves the list empty.
		bean.filtrar("idiomaO", "viejos");
		assertEquals(Arrays.asList(x), bean.getListaContactos());
		bean.setCadenaIdiomaO(idiomas.get(4).getNombre());
		bean.filtrar("idiomaO", "viejos");
		assertTrue(bean.getListaContactos().isEmpty());
		bean.setCadenaLogin(prefijo + "x");
		bean.filtrar("login", "viejos");
		assertEquals(Arrays.asList(x), bean.getListaContactos());

		// borrarContacto empties both the bean's list and the stored contact set.
		bean.borrarContacto(x);
		assertTrue(bean.getListaContactos().isEmpty());
		assertTrue(Prueba.dao.getUsuario(u.getId()).getContactos().isEmpty());
	}
}
