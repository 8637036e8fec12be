/*
 * Backs a profile editing form for the user held by the session bean: the login, the languages the
 * user offers and asks for, and an avatar picture. After the user is injected, init builds two
 * PrimeFaces pick lists whose target side holds the user's current languages and whose source side
 * holds every stored language not yet chosen. guardar copies the edited login and both target
 * lists back into that user and saves it through the "dao" bean, while upload writes an image
 * through copyFile and saves the new picture path at once.
 */
package com.ixrodor.managedBeans;

import com.ixrodor.clases.Idioma;
import com.ixrodor.clases.Usuario;
import com.ixrodor.dao.ManagerHibernate;
import com.ixrodor.utilidades.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.context.FacesContext;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DualListModel;

@ManagedBean
public class EditUsuarioBean {

	/**
	 * Injects the same user object the session bean holds, so the setter calls below change the
	 * logged-in session user even before it is saved.
	 */
	@ManagedProperty("#{usuariosBean.usuario}")
	private Usuario us;

	private DualListModel<Idioma> ofrecidos;
	private DualListModel<Idioma> demandados;

	/**
	 * Editable copy of the login, written back to the user only in guardar.
	 */
	private String login;
	
	public DualListModel<Idioma> getOfrecidos() {
		return ofrecidos;
	}

	public void setOfrecidos(DualListModel<Idioma> ofrecidos) {
		this.ofrecidos = ofrecidos;
	}

	public DualListModel<Idioma> getDemandados() {
		return demandados;
	}

	public void setDemandados(DualListModel<Idioma> demandados) {
		this.demandados = demandados;
	}

	public Usuario getUs() {
		return us;
	}

	public void setUs(Usuario us) {
		this.us = us;
	}
	
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}
	
	@PostConstruct
	public void init() {

		login = us.getLogin();
		
		// Shared by both blocks so the language table is normally read once; the second block
		// queries again only if the first got an empty list.
		List<Idioma> disponibles = new ArrayList<Idioma>();
		
		if (ofrecidos == null) {

			List<Idioma> sourceOfe = new ArrayList<Idioma>();
			List<Idioma> targetOfe = us.getOfreceList();

			// cogemos idiomas disponibles
			if (disponibles.isEmpty()) {
				ManagerHibernate mh = (ManagerHibernate) Utils.getBean("dao");
				disponibles = mh.selectAllIdiomas();
			}

			// generamos la lista final c = lista de idiomas - usuario.getOfrece()
			for (int i = 0; i < disponibles.size(); i++) {
				Boolean add = true;
				for (Idioma idioma : targetOfe) {
					// Languages are matched by name, so with stored English, French and German and
					// French already offered, the source side becomes English and German.
					if (idioma.getNombre().equals(disponibles.get(i).getNombre())) {
						add = false;
					}
				}
				if (add)
					sourceOfe.add(disponibles.get(i));
			}
			ofrecidos = new DualListModel<Idioma>(sourceOfe, targetOfe);

		}

		// hacemos lo mismo con demandados
		if (demandados == null) {
			List<Idioma> sourceDem = new ArrayList<Idioma>();
			List<Idioma> targetDem = us.getDemandaList();

			// cogemos idiomas disponibles
			if (disponibles.isEmpty()) {
				ManagerHibernate mh = (ManagerHibernate) Utils.getBean("dao");
				disponibles = mh.selectAllIdiomas();
			}
			

			// generamos la lista final c = lista de idiomas - usuario.getDemanda()
			for (int i = 0; i < disponibles.size(); i++) {
				Boolean add = true;
				for (Idioma idioma : targetDem) {

					if (idioma.getNombre().equals(disponibles.get(i).getNombre())) {
						add = false;
					}
				}
				if (add)
					sourceDem.add(disponibles.get(i));
			}

			// generamos el datamodel
			demandados = new DualListModel<Idioma>(sourceDem, targetDem);
		}

	}

	public void upload(FileUploadEvent event) {

		// solo imágenes, como en la página
		if (!event.getFile().getFileName().toLowerCase().matches(".*\\.(gif|jpe?g|png)")) {
			// The lowercased name must end in .gif, .jpg, .jpeg or .png for matches() to succeed,
			// so "Foto.JPG" passes while "foto.png.txt" gets an error message and nothing is
			// stored.
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error", "Tipo de archivo no válido"));
			return;
		}

		//creación de nombre para foto de perfil (solo el nombre, sin rutas del cliente)
		Random generator = new Random();
		// A random int, possibly negative, is put before the base file name, so "yo.png" with
		// 12345 drawn becomes "images/avatars/12345yo.png"; getName drops any directory part sent
		// with the name.
		String fileName = "images/avatars/"+String.valueOf(generator.nextInt())+ new File(event.getFile().getFileName()).getName();

		//subida de la foto a images/avatars
		try {
			copyFile(fileName, event.getFile().getInputstream());
		} catch (IOException e) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error", "El archivo no ha podido guardarse"));
			// Returning here leaves the user's picture path unchanged when the file could not be
			// written.
			return;
		}

		//gestión de la foto en la BD
		us.setFoto(fileName);
		
		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");
		
		dao.saveOrUpdateUsuario(us);

		FacesContext.getCurrentInstance()
				.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Success", "La imagen se ha guardado correctamente"));
	}

	public String guardar() {

		ManagerHibernate dao = (ManagerHibernate) Utils.getBean("dao");

		us.setLogin(login);
		
		// generamos el hashset para cada lista de idiomas
		Set<Idioma> ofertaSet = new HashSet<Idioma>(ofrecidos.getTarget());
		// Both sets are built from the pick list targets as submitted, replacing the user's
		// previous offered and requested languages entirely.
		us.setOfrece(ofertaSet);

		Set<Idioma> demandaSet = new HashSet<Idioma>(demandados.getTarget());
		us.setDemanda(demandaSet);

		dao.saveOrUpdateUsuario(us);

		
		return "verMensajes.html?faces-redirect=true";

	}
	
	 //funcion cancelar
		public String cancelar() {

			return "verMensajes.html?faces-redirect=true";

		}

	/**
	 * ruta comes from the img_upload_path context parameter and is joined to fileName with no
	 * separator, so it must end with one for the file to land inside that folder. The stream is
	 * copied in 1024-byte chunks until read returns -1, and an IOException is printed and rethrown
	 * so upload can report it.
	 */
	public void copyFile(String fileName, InputStream in) throws IOException {
		try {
			//obtencion de la ruta del fichero desde el web.xml
			String ruta = FacesContext.getCurrentInstance().getExternalContext().getInitParameter("img_upload_path");
			// write the inputStream to a FileOutputStream
			OutputStream out = new FileOutputStream(new File(ruta  + fileName));

			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = in.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}

			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			throw e;
		}
	}

}
