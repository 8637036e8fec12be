-- Esquema de InterLanguage: mariadb < src/main/sql/schema.sql
SET NAMES utf8mb4;
CREATE DATABASE IF NOT EXISTS interlanguage DEFAULT CHARACTER SET utf8mb4;
USE interlanguage;

CREATE TABLE IF NOT EXISTS idiomas (
	id INT AUTO_INCREMENT PRIMARY KEY,
	nombre VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS usuarios (
	id INT AUTO_INCREMENT PRIMARY KEY,
	login VARCHAR(50),
	password VARCHAR(100),
	email VARCHAR(100),
	foto VARCHAR(255),
	activo BOOLEAN,
	validado BOOLEAN,
	tipo INT,
	token VARCHAR(36)
);
-- bases creadas antes de que existiera la columna token
ALTER TABLE usuarios ADD COLUMN IF NOT EXISTS token VARCHAR(36);

CREATE TABLE IF NOT EXISTS usuario_ofrece (
	usuario INT NOT NULL,
	idioma INT NOT NULL,
	PRIMARY KEY (usuario, idioma)
);

CREATE TABLE IF NOT EXISTS usuario_demanda (
	usuario INT NOT NULL,
	idioma INT NOT NULL,
	PRIMARY KEY (usuario, idioma)
);

CREATE TABLE IF NOT EXISTS contactos (
	usuario INT NOT NULL,
	contacto INT NOT NULL,
	PRIMARY KEY (usuario, contacto)
);

CREATE TABLE IF NOT EXISTS conversaciones (
	id INT AUTO_INCREMENT PRIMARY KEY,
	usuario1 INT,
	usuario2 INT,
	numero INT,
	ultimo DATETIME(3)
);

CREATE TABLE IF NOT EXISTS mensajes (
	id INT AUTO_INCREMENT PRIMARY KEY,
	remitente INT,
	destinatario INT,
	conversacion INT,
	texto TEXT,
	fecha DATETIME(3),
	leido BOOLEAN
);

INSERT IGNORE INTO idiomas (id, nombre) VALUES
	(1, 'Alemán'), (2, 'Español'), (3, 'Francés'), (4, 'Inglés'), (5, 'Italiano'), (6, 'Portugués');
