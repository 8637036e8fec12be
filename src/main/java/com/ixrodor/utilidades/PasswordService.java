package com.ixrodor.utilidades;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public final class PasswordService {

	private static final PasswordService instancia = new PasswordService();

	private PasswordService() {
	}

	public static PasswordService getInstance() {
		return instancia;
	}

	// hash SHA-256 del password en Base64: el mismo password da siempre el mismo hash
	public String encrypt(String plaintext) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return Base64.getEncoder().encodeToString(md.digest(plaintext.getBytes(StandardCharsets.UTF_8)));
	}
}
