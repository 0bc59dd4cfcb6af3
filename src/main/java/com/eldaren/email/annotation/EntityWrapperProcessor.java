/*
 * Registers a compile-time annotation processor for the EntityWrapper annotation at source level
 * 7, whose single round hook does no work.
 */
package com.eldaren.email.annotation;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("com.eldaren.email.annotation.EntityWrapper")
@SupportedSourceVersion (SourceVersion.RELEASE_7)
public class EntityWrapperProcessor extends AbstractProcessor {

	// Returning false leaves the annotations unclaimed, so other processors can still handle them.
	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
		return false;
	}
}
