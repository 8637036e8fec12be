package com.ixrodor.utilidades;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Utils {

	public static Object getBean(String nombre){
		BeanFactory ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		return (Object) ctx.getBean(nombre);
	}
}
