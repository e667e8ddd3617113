package tools;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import wsa.annotation.Operation;

/**
 * An annotation found by AnnotationFinder, with the class carrying it and, for an
 * {@link Operation}, the annotated method. method is null for a class-level annotation, and
 * namespace stays null unless set.
 */
public class AnnotationInfo {

	private Class<?> clasz;

	private Method method;

	private Annotation annotation;

	private String namespace;

	/**
	 * A class-level annotation.
	 */
	public AnnotationInfo(Class<?> clasz, Annotation annotation) {
		this.clasz = clasz;
		this.annotation = annotation;
	}

	/**
	 * An operation annotation on a method of clasz.
	 */
	public AnnotationInfo(Class<?> clasz, Method method, Operation annotation) {
		this.clasz = clasz;
		this.method = method;
		this.annotation = annotation;
	}

	public Class<?> getClasz() {
		return clasz;
	}

	public Method getMethod() {
		return method;
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

}
