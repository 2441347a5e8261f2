/*
 * Builds an ImmutableFieldModel for every field of a JDK class and prints each one. It sets only
 * the required attributes, so name, the flags, customCodecName and idModel take their FieldModel
 * defaults or stay null.
 */
package ch.jalneza.bsoncodec.example;

import ch.jalneza.bsoncodec.codegen.CodeGen;
import ch.jalneza.bsoncodec.model.ImmutableFieldModel;

import com.sun.source.util.JavacTask;

import java.util.List;

import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.ToolProvider;

/**
 * Example: prints a FieldModel for each field of the class named by the first argument, e.g.
 * {@code java.awt.Point}. The fields come from the JDK's own compiler API.
 */
public final class PrintFieldModels {
  /**
   * The example's own code generator; it only names the field's type.
   */
  record TypeCodeGen(String type) implements CodeGen {
  }

  public static void main(String[] args) {
    // A compiler task with no compilation units and no options still gives element utilities,
    // which look up classes that are already compiled.
    JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler()
        .getTask(null, null, null, List.of(), null, null);
    TypeElement type = task.getElements().getTypeElement(args[0]);
    int order = 0;
    // order counts 0, 1, 2 in the order the fields are declared, so for java.awt.Point x gets 0, y
    // gets 1 and serialVersionUID gets 2.
    for (VariableElement field : ElementFilter.fieldsIn(type.getEnclosedElements())) {
      String simpleName = field.getSimpleName().toString();
      // Only the first character is upper-cased, so x gives getX and setX, and serialVersionUID
      // gives getSerialVersionUID.
      String capitalized = Character.toUpperCase(simpleName.charAt(0)) + simpleName.substring(1);
      ImmutableFieldModel model = ImmutableFieldModel.builder()
          .varEl(field)
          .order(order++)
          .codeGen(new TypeCodeGen(field.asType().toString()))
          .methodNameGet("get" + capitalized)
          .methodNameSet("set" + capitalized)
          .build();
      System.out.println(model);
    }
  }
}
