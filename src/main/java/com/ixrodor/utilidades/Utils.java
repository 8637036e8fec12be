package com.ixrodor.utilidades;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Utils {

	// un solo contexto de Spring (y una SessionFactory) para toda la aplicación
	private static final BeanFactory ctx = new ClassPathXmlApplicationContext("applicationContext.xml");

	/**
	 * The shared context is built when this class is first used; if loading fails, every call
	 * fails.
	 */
	public static Object getBean(String nombre){
		return ctx.getBean(nombre);
	}
}
